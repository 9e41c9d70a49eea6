/*
 * Lets the user set a grade and an image for a certificate, keyed by the leader extras, and
 * returns both to the caller as the activity result. onCreate seeds the working fields and the
 * original* snapshots from start()'s extras, and initTitleBar() connects the radio group, image
 * view and confirm action. A pick from the image selector replaces only imageUrl. confirm() then
 * finishes without a result, returns the fields directly, or uploads a local file first to get its
 * id. Unlike the other two activities, the upload callbacks here do nothing at all once
 * onDestroy() has cleared the dialog.
 */
package com.evtenia.dingdinglaoshi.ui.certificate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.velmenex.imagesharelib.ImageLoader;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.UploadUtils;
import com.evtenia.dingdinglaoshi.multiimageselector.MultiImageSelectorActivity;
import com.evtenia.dingdinglaoshi.network.ContentImageUploadTask;
import com.evtenia.dingdinglaoshi.utils.BitmapUtils;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;

import java.util.ArrayList;

public class LeaderCertificationActivity extends BaseActivity implements View.OnClickListener {
    private RadioGroup gradeGroup;
    private ImageView photoView;
    private Button addImageButton;
    /**
     * Either an http address or a local path from the selector; confirm() treats the two
     * differently.
     */
    private String imageUrl = "";
    /**
     * Updated only by a successful upload, so a fresh pick keeps the previous id until then.
     */
    private String imageId = "";
    /**
     * These three snapshots of the incoming extras are what isChanged() compares against; they
     * stay null if no extras arrive.
     */
    private String originalUrl;
    private String originalImageId;
    private String originalGrade;
    private LoadingDialog progressDialog;

    /**
     * Default used when no extras arrive and as the getString fallback in onCreate.
     */
    private String gradeName = "区级学科带头人";

    /**
     * returnResult() writes the same three keys back into the result intent.
     */
    public static void start(Activity context, String headImgId, String headUrl, String headGrade, int requestCode) {
        Intent intent = new Intent(context, LeaderCertificationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("leader_imgid", headImgId);
        bundle.putString("leader_url", headUrl);
        bundle.putString("leader", headGrade);
        intent.putExtras(bundle);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leader_certification);
        // A missing image key reads as null. The grade falls back to the default for a missing or
        // null value, so the switch in selectGrade() always gets a string.
        if (getIntent().getExtras() != null) {
            imageId = getIntent().getExtras().getString("leader_imgid");
            originalImageId = imageId;
            imageUrl = getIntent().getExtras().getString("leader_url");
            originalUrl = imageUrl;
            gradeName = getIntent().getExtras().getString("leader", "区级学科带头人");
            originalGrade = gradeName;
        }
        initTitleBar();
    }

    private void initTitleBar() {
        setTitleRes(R.string.leader_certificate);
        showRightTitle();
        setRightTitleRes(R.string.confirm);
        setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        gradeGroup = (RadioGroup) findViewById(R.id.rg_grade);
        // Attached before the listener, so this check does not change gradeName.
        gradeGroup.check(R.id.district_leader_teacher);
        photoView = (ImageView) findViewById(R.id.iv_leader);
        addImageButton = (Button) findViewById(R.id.btn_add_image);
        photoView.setOnClickListener(this);
        addImageButton.setOnClickListener(this);
        gradeGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup,
                                                 int checkedId) {
                        // Maps the checked button to its grade string; other ids are ignored.
                        switch (checkedId) {
                            case R.id.city_leader_teacher:
                                gradeName = "市级学科带头人";
                                break;
                            case R.id.district_leader_teacher:
                                gradeName = "区级学科带头人";
                                break;
                        }
                    }
                });
        progressDialog = new LoadingDialog(this, R.style.dialog);
        ImageLoader.getInstance().loadWithDefault(LeaderCertificationActivity.this, imageUrl, photoView, R.mipmap.icon_book_default);
        // Syncs the buttons to the incoming grade. An unknown grade string leaves the district
        // button checked but gradeName unchanged.
        selectGrade();
    }

    private void selectGrade() {
        switch (gradeName) {
            case "区级学科带头人":
                gradeGroup.check(R.id.district_leader_teacher);
                break;
            case "市级学科带头人":
                gradeGroup.check(R.id.city_leader_teacher);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_add_image) {
            ArrayList<String> data = new ArrayList<>();
            if (!TextUtils.isEmpty(imageUrl)) {
                data.add(imageUrl);
            }
            // Request code 12 is what onActivityResult() checks. The current path, if any, goes
            // into the selector's list.
            MultiImageSelectorActivity.start(LeaderCertificationActivity.this, true, 1, true, data, 12);
        } else if (view.getId()==R.id.iv_leader){
            // Nothing to preview without a path.
            if (!TextUtils.isEmpty(imageUrl)) {
                BitmapUtils.showImagePreview(LeaderCertificationActivity.this, 0, new String[]{imageUrl}, new String[]{imageUrl}, false);
            }
        }
    }

    /**
     * Checked in order. Example: the original http path has id 7 and the user changes only the
     * grade, so the path is unchanged with an id and the result returns directly. A newly picked
     * local file is neither http nor the original path, so it is uploaded first.
     */
    private void confirm() {
        if (TextUtils.isEmpty(imageId) && TextUtils.isEmpty(imageUrl)) {
            ToastUtils.showToast(R.string.must_upload_image);
        } else if (!isChanged()) {
            // No edits: finishing without setResult gives the caller RESULT_CANCELED.
            finish();
        } else if (imageUrl.startsWith("http") && TextUtils.isEmpty(imageId)) {
            // 网络图片路径，但是没有图片 id
            finish();
        } else if (TextUtils.equals(imageUrl, originalUrl) && !TextUtils.isEmpty(imageId)) {
            // 图片路径不变
            returnResult();
        } else if (imageUrl.startsWith("http")) {
            // 图片不是本地路径
            returnResult();
        } else {
            uploadImage();
        }
    }

    private void returnResult() {
        // The launching intent is reused as the result, with its extras overwritten under the same
        // keys.
        Intent intent = getIntent();
        intent.putExtra("leader_imgid", imageId);
        intent.putExtra("leader", gradeName);
        intent.putExtra("leader_url", imageUrl);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void uploadImage() {
        ContentImageUploadTask task = new ContentImageUploadTask(imageUrl);
        task.setListener(new ContentImageUploadTask.ContentUploadListener() {
            @Override
            public void onStart(String path) {
                progressDialog.show();
                progressDialog.setLoadingText("正在上传图片...");
            }

            @Override
            public void onFailure(String path) {
                // A null dialog means onDestroy() already ran, so the failure toast is skipped
                // along with the dismiss.
                if (progressDialog == null) {
                    return;
                }
                progressDialog.dismiss();
                // The screen stays open with the old imageId, so the user can confirm again.
                ToastUtils.showToast(R.string.upload_fail);
            }

            @Override
            public void onSuccess(UploadUtils result, String path) {
                // After onDestroy() this returns early, so neither imageId nor any result is set.
                if (progressDialog == null) {
                    return;
                }
                progressDialog.dismiss();

                // A null result is treated as a failed upload; otherwise the new id is returned
                // along with the local path.
                if (result == null) {
                    ToastUtils.showToast(R.string.upload_fail);
                } else {
                    imageId = result.getId();
                    returnResult();
                }
            }
        });
        task.execute();
    }

    /**
     * TextUtils.equals counts two nulls as equal, while null and "" differ.
     */
    private boolean isChanged() {
        return !TextUtils.equals(imageUrl, originalUrl) ||
                !TextUtils.equals(originalGrade, gradeName) ||
                !TextUtils.equals(imageId, originalImageId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the first selected path is kept, and imageId is left alone, so confirm() can tell a
        // new local file needs uploading.
        if (requestCode == 12 && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> result = data.getStringArrayListExtra("select_result");
            if (result != null && !result.isEmpty()) {
                imageUrl = result.get(0);
                ImageLoader.getInstance().loadWithDefault(LeaderCertificationActivity.this, imageUrl, photoView, R.mipmap.icon_book_default);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the field is what the upload callbacks check before acting.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }
}
