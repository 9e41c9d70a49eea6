/*
 * Builds the dialog's content from dialog_loading once in the constructor and keeps the message
 * view, so callers can change the text while the dialog shows.
 */
package com.evtenia.dingdinglaoshi.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;

/**
 * A modal spinner with a line of text ("正在加载…", "正在上传中，请稍候..." and so on).
 */
public class LoadingDialog extends Dialog {

    private final TextView messageView;

    public LoadingDialog(Context context) {
        // Uses the app's dialog style unless a theme is given.
        this(context, R.style.dialog);
    }

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_loading);
        // This lookup must follow setContentView, because before that the layout's views don't
        // exist.
        messageView = (TextView) findViewById(R.id.tv_loading_message);
    }

    public void setLoadingText(String text) {
        messageView.setText(text);
    }
}
