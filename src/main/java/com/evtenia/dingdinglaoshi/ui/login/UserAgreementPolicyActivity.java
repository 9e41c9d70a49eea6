/*
 * Menu screen that links to the user agreement, the privacy policy and a third-party services
 * policy. initTitleBar sets the title and makes this activity the click listener for all three
 * entries. onClick picks the target by view id and opens UserAgreementActivity, or
 * UserPolicyActivity with a title and page address.
 */
package com.evtenia.dingdinglaoshi.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;

public class UserAgreementPolicyActivity extends BaseActivity implements View.OnClickListener {

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, UserAgreementPolicyActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actvity_user_agreement_policy);
        initTitleBar();
    }

    private void initTitleBar() {

        setTitleRes(R.string.user_agreement_policy);

        findViewById(R.id.tv_agreement).setOnClickListener(this);
        findViewById(R.id.tv_policy).setOnClickListener(this);
        findViewById(R.id.tv_trilateral).setOnClickListener(this);
    }

    /**
     * Any other view id is ignored. Both policy entries use UserPolicyActivity and differ only in
     * the title and address they pass.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.tv_agreement){
            UserAgreementActivity.start(this);
        }else if(v.getId() == R.id.tv_policy){
            UserPolicyActivity.start(this,"隐私政策","https://app.example/Public/html/user_policy.html");
        }else if(v.getId() == R.id.tv_trilateral){
            UserPolicyActivity.start(this,"第三方服务和隐私政策","https://www.mob.com/about/policy");
        }
    }
}
