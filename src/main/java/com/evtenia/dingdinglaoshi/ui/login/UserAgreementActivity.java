/*
 * Shows the user agreement page in a WebView under a fixed title; start is how the registration
 * and policy screens open it.
 */
package com.evtenia.dingdinglaoshi.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;

public class UserAgreementActivity extends BaseActivity {
    private WebView webView;
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, UserAgreementActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agreement);
        setTitle("青禾课堂用户协议");
        webView = (WebView) findViewById(R.id.webview);
        // JavaScript stays off, so the page renders only its static markup.
        webView.getSettings().setJavaScriptEnabled(false);
        webView.loadUrl("https://app.example/Public/html/user_agreement.html");
    }
}
