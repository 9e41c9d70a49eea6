/*
 * start packs a title and an address into an intent, and onCreate reads them back to set the
 * screen title and load the address in the layout's WebView.
 */
package com.evtenia.dingdinglaoshi.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;

/**
 * Shows a policy page: the title and the remote address come as the extras "title" and "url".
 */
public class UserPolicyActivity extends BaseActivity {

    public static void start(Activity activity, String title, String url) {
        Intent intent = new Intent(activity, UserPolicyActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agreement);
        setTitle(getIntent().getStringExtra("title"));
        WebView webView = (WebView) findViewById(R.id.webview);
        // JavaScript stays off, so the page is shown without running its scripts.
        webView.getSettings().setJavaScriptEnabled(false);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
