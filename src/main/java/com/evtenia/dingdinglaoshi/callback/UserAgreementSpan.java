/*
 * Clickable text span that opens UserAgreementActivity with no extras. It draws in the app's base
 * color and drops the default link underline.
 */
package com.evtenia.dingdinglaoshi.callback;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.evtenia.dingdinglaoshi.MyApplication;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.ui.login.UserAgreementActivity;

public class UserAgreementSpan extends ClickableSpan
{

    /**
     * Performs the click action associated with this span.
     */
    @Override
    public void onClick(@NonNull View widget)
    {
        Intent intent = new Intent(MyApplication.appContext, UserAgreementActivity.class);
        // The activity is launched from the application context, which is not an Activity, so
        // Android requires this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApplication.appContext.startActivity(intent);
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds)
    {
        super.updateDrawState(ds);
        ds.setColor(MyApplication.appContext.getResources().getColor(R.color.base_color));
        ds.setUnderlineText(false);
    }
}
