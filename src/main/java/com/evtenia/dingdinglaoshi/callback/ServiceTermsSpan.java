/*
 * Clickable text span that opens UserPolicyActivity on the third-party services and privacy page,
 * passing a "title" and a "url" extra. It draws in the app's base color without an underline.
 */
package com.evtenia.dingdinglaoshi.callback;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.evtenia.dingdinglaoshi.MyApplication;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.ui.login.UserPolicyActivity;

public class ServiceTermsSpan extends ClickableSpan
{

    /**
     * Performs the click action associated with this span.
     */
    @Override
    public void onClick(@NonNull View widget)
    {
        Intent intent = new Intent(MyApplication.appContext, UserPolicyActivity.class);
        intent.putExtra("title", "第三方服务和隐私政策");
        intent.putExtra("url", "https://www.mob.com/about/policy");
        // The activity is started from the application context rather than from an Activity, so
        // Android needs FLAG_ACTIVITY_NEW_TASK.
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
