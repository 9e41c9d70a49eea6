/*
 * Lets the user edit a course title and return it to the caller as an activity result. start()
 * passes the current title under "content", onCreate shows it, and the confirm button calls
 * submit(). submit() rejects blank input with a toast; otherwise it writes the trimmed title back
 * under the same key and finishes with RESULT_OK.
 */
package com.evtenia.dingdinglaoshi.ui.live;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;

/**
 * 直播课程标题设置
 */

public class CourseTitleActivity extends BaseActivity {

    private EditText titleEdit;
    private String title;

    public static void start(Activity activity, String content, int requestCode) {
        Intent intent = new Intent(activity, CourseTitleActivity.class);
        intent.putExtra("content", content);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_course_title);

        title = getIntent().getStringExtra("content");

        // titleEdit is only looked up inside initTitleBar, so that call must come before the
        // setText below.
        initTitleBar();

        if(!TextUtils.isEmpty(title)){
            titleEdit.setText(title);
        }
    }

    private void initTitleBar() {
        // 添加标题栏
        setTitleRes(R.string.course_title);
        setRightTitleRes(R.string.confirm);
        showRightTitle();

        setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        titleEdit = (EditText) findViewById(R.id.edit);
        titleEdit.requestFocus();
    }

    private void submit(){
        title = titleEdit.getText().toString().trim();

        if(TextUtils.isEmpty(title)){
            ToastUtils.showToast(R.string.need_course_title);
        } else {
            // The title is returned under "content", the same key start() used, by overwriting the
            // launching intent's extra.
            getIntent().putExtra("content", title);
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }
}
