/*
 * Creates a live lesson from a six-field form. The fields are checked in a fixed order, then
 * posted with the login params to NEW_LESSON_URL. A loading dialog that cannot be cancelled covers
 * the screen while the request runs. A response with code 0 closes the screen; any other outcome
 * leaves the form filled in and shows a toast.
 */
package com.evtenia.dingdinglaoshi.ui.live;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.BaseResult;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;

import java.util.Map;

/**
 * 添加直播课程
 */

public class LessonAddActivity extends BaseActivity {

    private EditText nameEdit;
    private EditText subjectEdit;
    private EditText gradeEdit;
    private EditText dateEdit;
    private EditText lengthEdit;
    private EditText introduceEdit;

    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lesson_add);

        initTitleBar();
    }

    private void initTitleBar() {
        // The dialog is created before any submit can happen. Cancelling and outside touches are
        // disabled, so the user cannot dismiss it while the request is in flight.
        progressDialog = new LoadingDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        // 添加标题栏
        setTitleRes(R.string.create_live_lesson);
        setRightTitle("提交");
        showRightTitle();

        setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        nameEdit = (EditText) findViewById(R.id.name);
        subjectEdit = (EditText) findViewById(R.id.subject);
        gradeEdit = (EditText) findViewById(R.id.grade);
        dateEdit = (EditText) findViewById(R.id.date);
        lengthEdit = (EditText) findViewById(R.id.length);
        introduceEdit = (EditText) findViewById(R.id.introduce);
    }

    private void submit(){
        // Fields are checked in the order name, introduction, subject, grade, date, length, which
        // differs from the field order above. The first empty field gets a toast and focus, and
        // submission stops there.
        String name = nameEdit.getText().toString().trim();
        if(TextUtils.isEmpty(name)){
            ToastUtils.showToast(R.string.need_lesson_name);
            nameEdit.requestFocus();
            return;
        }

        String introduce = introduceEdit.getText().toString().trim();
        if(TextUtils.isEmpty(introduce)){
            ToastUtils.showToast(R.string.need_lesson_introduce);
            introduceEdit.requestFocus();
            return;
        }

        String subject = subjectEdit.getText().toString().trim();
        if(TextUtils.isEmpty(subject)){
            ToastUtils.showToast(R.string.need_lesson_subject);
            subjectEdit.requestFocus();
            return;
        }

        String grade = gradeEdit.getText().toString().trim();
        if(TextUtils.isEmpty(grade)){
            ToastUtils.showToast(R.string.need_lesson_grade);
            gradeEdit.requestFocus();
            return;
        }

        String date = dateEdit.getText().toString().trim();
        if(TextUtils.isEmpty(date)){
            ToastUtils.showToast(R.string.need_lesson_date);
            dateEdit.requestFocus();
            return;
        }

        String length = lengthEdit.getText().toString().trim();
        if(TextUtils.isEmpty(length)){
            ToastUtils.showToast(R.string.need_lesson_length);
            lengthEdit.requestFocus();
            return;
        }

        // The dialog is shown only after every check has passed.
        progressDialog.show();
        progressDialog.setLoadingText("提交中...");

        // All values are sent as the raw trimmed strings; the date and length are not checked for
        // format here.
        Map<String,String> map = UserPrefs.getInstance().getLoginParams();
        map.put("title", name);
        map.put("subject", subject);
        map.put("grade", grade);
        map.put("introduction", introduce);
        map.put("schedule", date);
        map.put("scheduled_length", length);
        UploadService.getInstance().sendRequest(ApiUrls.NEW_LESSON_URL, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                // The null check covers a response that arrives after onDestroy has already
                // cleared the dialog.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                BaseResult result = GsonUtils.fromJson(response, BaseResult.class);
                if (null == result) {
                    ToastUtils.showToast("创建失败");
                } else {
                    // The server's error_msg is shown for every parsed response, including a
                    // successful one with code 0 before the screen closes.
                    ToastUtils.showToast(result.getError_msg());

                    if(result.getCode() == 0){
                        finish();
                    }
                }
            }

            @Override
            public void onFail(int requestId, Exception e) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // A network failure keeps the form contents, so the user can submit again.
                ToastUtils.showToast("创建失败");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The field is set to null after dismissing, so the callbacks' null checks skip the dialog
        // if a response arrives late.
        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
