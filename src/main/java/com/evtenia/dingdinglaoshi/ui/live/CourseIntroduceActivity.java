/*
 * Lets the user edit a course introduction and return it to the caller as an activity result.
 * start() launches the screen for a result and passes the current text under "content", and
 * onCreate puts that text into the edit box. The confirm button in the title bar calls submit().
 * It rejects blank input with a toast; otherwise it writes the trimmed text back under the same
 * key and finishes with RESULT_OK.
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
 * 直播课程介绍
 */

public class CourseIntroduceActivity extends BaseActivity {

    private EditText contentEdit;
    private String content;

    public static void start(Activity activity, String content, int requestCode) {
        Intent intent = new Intent(activity, CourseIntroduceActivity.class);
        intent.putExtra("content", content);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_course_introduce);

        content = getIntent().getStringExtra("content");

        // initTitleBar is what looks up contentEdit, so it must run before the setText below;
        // otherwise that call would hit a null field.
        initTitleBar();

        if(!TextUtils.isEmpty(content)){
            contentEdit.setText(content);
        }
    }

    private void initTitleBar() {
        // 添加标题栏
        setTitleRes(R.string.course_introduce);
        setRightTitleRes(R.string.confirm);
        showRightTitle();

        setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        contentEdit = (EditText) findViewById(R.id.edit);
        contentEdit.requestFocus();
    }

    private void submit(){
        content = contentEdit.getText().toString().trim();

        if(TextUtils.isEmpty(content)){
            ToastUtils.showToast(R.string.need_course_introduce);
        } else {
            // The launching intent is reused as the result, so the caller reads the edited text
            // from the same "content" key it passed in, now overwritten.
            getIntent().putExtra("content", content);
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }
}
