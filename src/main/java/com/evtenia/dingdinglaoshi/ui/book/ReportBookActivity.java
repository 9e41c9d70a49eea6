/*
 * Lets the user request a new textbook. The user enters a name and an optional publisher, picks a
 * grade and subject, and picks one cover image. The grade screen returns under request code 1 and
 * the image picker under request code 2; onActivityResult stores their results in grade, course
 * and coverPath. nextStepClick checks the inputs and uploads the cover, and only after the upload
 * yields an id does it call submit, which posts the request. The loading dialog spans both network
 * steps and is dismissed on any failure or on the final response.
 */
package com.evtenia.dingdinglaoshi.ui.book;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmenex.imagesharelib.ImageLoader;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.BaseResult;
import com.evtenia.dingdinglaoshi.bean.UploadUtils;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.network.UsageUploadTask;
import com.evtenia.dingdinglaoshi.multiimageselector.MultiImageSelectorActivity;
import com.evtenia.dingdinglaoshi.ui.live.CourseGradeActivity;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;

import java.util.ArrayList;
import java.util.Map;

/**
 * 申报教材
 */
public class ReportBookActivity extends BaseActivity implements View.OnClickListener {

    public static void start(Activity context) {
        Intent intent = new Intent(context, ReportBookActivity.class);
        context.startActivity(intent);
    }

    private EditText  nameEdit;
    private EditText  publisherEdit;
    private ImageView coverView;

    private TextView gradeView;

    /**
     * Both are set together from the grade screen's result. grade holds a grade name and is
     * converted to a level number only in submit.
     */
    private String course;
    private String grade;

    /**
     * Local path of the picked cover, which is the file handed to the upload task. coverImageId is
     * the server id the upload returns; it is filled in just before submit runs.
     */
    private String          coverPath;
    private String          coverImageId;
    /**
     * Made non-cancellable in initTitleBar, so it stays up until a callback dismisses it;
     * onDestroy sets it to null.
     */
    private LoadingDialog   loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_book);

        initTitleBar();
    }


    private void initTitleBar() {
        setTitleRes(R.string.report_book);

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);

        nameEdit = (EditText)   findViewById(R.id.et_title);
        publisherEdit = (EditText)   findViewById(R.id.et_publish);
        coverView     = (ImageView) findViewById(R.id.iv_book_cover);
        gradeView     = (TextView)   findViewById(R.id.grade_content);

        findViewById(R.id.ll_image).setOnClickListener(this);
        findViewById(R.id.ll_course_grade).setOnClickListener(this);
        coverView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_course_grade:
                // Opens the grade and subject picker with the current course. The last argument 1
                // matches the request code that onActivityResult reads for this result.
                CourseGradeActivity.start(this, null, course, 1);
                break;
            case R.id.iv_book_cover:
            case R.id.ll_image:
                // The current cover, if any, is passed as the already-selected list. The final
                // argument 2 is the request code that onActivityResult handles for the picker.
                ArrayList<String> selected = new ArrayList<>();
                if (!TextUtils.isEmpty(coverPath)) {
                    selected.add(coverPath);
                }

                MultiImageSelectorActivity.start(
                        this,
                        true,
                        1,
                        true,
                        selected,
                        2);
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled screens and results without data change nothing, so a previously chosen grade,
        // subject or cover stays.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }

        if (requestCode == 1) {
            // Request code 1 results carry the grade names and the subject name. Both must be set
            // before nextStepClick will go on; the first grade picked is the book's.
            grade = data.getStringArrayListExtra("grades").get(0);
            course = data.getStringExtra("subject");
            gradeView.setText(grade + "、" + course);
        } else if (requestCode == 2) {
            // Only the first returned path is kept; an empty or missing list leaves the previous
            // cover in place.
            ArrayList<String> selectedImg = data.getStringArrayListExtra("select_result");
            if (selectedImg != null && !selectedImg.isEmpty()) {
                coverPath = selectedImg.get(0);
                ImageLoader.getInstance().loadWithDefault(this, coverPath, coverView, R.mipmap.icon_book_default);
            }
        }
    }

    /**
     * Checks run in order: name, then grade and subject, then cover; the first missing item shows
     * its toast and stops. Only when all pass is the dialog shown and the cover uploaded. submit
     * is reached only from the upload's success callback.
     */
    public void nextStepClick(View view) {
        String name = nameEdit.getText().toString().trim();

        if (TextUtils.isEmpty(name)) {
            ToastUtils.showToast(R.string.book_name_not_empty);
            return;
        }

        if (TextUtils.isEmpty(grade) || TextUtils.isEmpty(course)) {
            ToastUtils.showToast(R.string.need_course_grade);
            return;
        }

        if (TextUtils.isEmpty(coverPath)) {
            ToastUtils.showToast(R.string.must_upload_image);
            return;
        }

        loadingDialog.show();

        UsageUploadTask task = new UsageUploadTask(coverPath);

        task.setListener(new UsageUploadTask.UsageUploadListener() {
            @Override
            public void onStart(String originPath) {
                loadingDialog.setLoadingText("正在上传中，请稍候...");
            }

            @Override
            public void onFailure(String originPath) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                ToastUtils.showToast("图片上传失败，请重试");
            }

            @Override
            public void onSuccess(UploadUtils uploadUtils, String originPath) {
                // The dialog is left showing here; submit's callbacks dismiss it once the request
                // ends.
                coverImageId = uploadUtils.getId();
                submit();
            }
        });
        task.execute();
    }

    private void submit() {
        // The text fields are read again at submit time, so edits made while the upload ran are
        // the ones sent.
        String name = nameEdit.getText().toString().trim();
        String publisher = publisherEdit.getText().toString().trim();
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("bookname", name);
        // The stored grade name is turned into its level number and sent as text.
        params.put("grade", "" + GradeUtils.toGradeLevel(grade));
        params.put("course", course);
        params.put("cover_image_id", coverImageId);
        // Publisher is optional and is left out of the request when blank.
        if (!TextUtils.isEmpty(publisher)) {
            params.put("publisher", publisher);
        }

        UploadService.getInstance().sendRequest(ApiUrls.NEW_BOOK_REQUEST, params, new ResultCallback() {
            @Override
            public void onSuccess(int requestType, String response) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                BaseResult result = GsonUtils.fromJson(response, BaseResult.class);
                if (result == null) {
                    ToastUtils.showToast(R.string.connect_error);
                    return;
                }

                // A non-zero code shows the server's message and keeps the screen open for another
                // try. Code 0 shows the success toast and closes the screen.
                if (result.getCode() != 0) {
                    ToastUtils.showToast(result.getError_msg());
                    return;
                }

                ToastUtils.showToast(R.string.report_book_success);
                finish();
            }

            @Override
            public void onFail(int requestType, Exception e) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Setting the field to null makes the network callbacks' null checks skip dismiss if a
        // reply arrives after the activity is gone.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        super.onDestroy();
    }
}
