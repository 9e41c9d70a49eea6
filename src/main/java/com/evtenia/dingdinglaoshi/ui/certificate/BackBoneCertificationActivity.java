/*
 * Lets the user set a grade and an image for a certificate, and hands both back to the caller as
 * the activity result. start() packs the image id, image path and grade into extras under the
 * gugan keys. onCreate copies them into the working fields and into the original* snapshots, and
 * initTitleBar() wires the radio group, image view and confirm action. Picking an image changes
 * only imageUrl and the preview. confirm() then compares the working fields with the snapshots and
 * either finishes with no result, returns the fields as they are, or first uploads a local image
 * through ContentImageUploadTask to get its id.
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

public class BackBoneCertificationActivity extends BaseActivity implements
        View.OnClickListener {
    private RadioGroup gradeGroup;
    private ImageView photoView;
    private Button addImageButton;
    /**
     * Working image path: either a remote address starting with "http" or a local path from the
     * selector, and confirm() branches on which it is.
     */
    private String imageUrl = "";
    /**
     * Server id of the image. It changes only when an upload succeeds, so after a new pick it
     * still names the old image until then.
     */
    private String imageId = "";
    /**
     * originalImageId, originalGrade and originalUrl snapshot the incoming extras for isChanged().
     * They stay null when the activity starts without extras.
     */
    private String originalImageId;
    private LoadingDialog progressDialog;

    /**
     * Default grade, kept when no extras arrive. A grade string must equal one of the cases in
     * selectGrade() for the radio buttons to follow it.
     */
    private String gradeName = "区级骨干教师";
    private String originalGrade;
    private String originalUrl;

    /**
     * returnResult() writes back under the same three keys used here, and the caller chooses the
     * request code.
     */
    public static void start(Activity context, String gugan_imgid, String gugan_url, String certificateGrade, int requestCode) {
        Intent intent = new Intent(context, BackBoneCertificationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("gugan_imgid", gugan_imgid);
        bundle.putString("gugan_url", gugan_url);
        bundle.putString("gugan", certificateGrade);
        intent.putExtras(bundle);
        context.startActivityForResult(intent, requestCode);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backbone_certification);
        // One-argument getString gives null for a missing key, so imageId and imageUrl can be
        // null. The two-argument form falls back to the default for a missing or null value, so
        // gradeName is never null when selectGrade() switches on it.
        if (getIntent().getExtras() != null) {
            imageId = getIntent().getExtras().getString("gugan_imgid");
            originalImageId = imageId;
            imageUrl = getIntent().getExtras().getString("gugan_url");
            originalUrl = imageUrl;
            gradeName = getIntent().getExtras().getString("gugan", "区级骨干教师");
            originalGrade = gradeName;
        }
        initTitleBar();
    }

    private void initTitleBar() {
        setTitleRes(R.string.backbone_certificate);
        showRightTitle();
        setRightTitleRes(R.string.confirm);
        setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        gradeGroup = (RadioGroup) findViewById(R.id.rg_grade);
        // This runs before the listener is attached, so it checks the district button without
        // touching gradeName.
        gradeGroup.check(R.id.district_backbone_teacher);
        photoView = (ImageView) findViewById(R.id.iv_bone);
        addImageButton = (Button) findViewById(R.id.btn_add_image);

        photoView.setOnClickListener(this);
        addImageButton.setOnClickListener(this);
        gradeGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup,
                                                 int checkedId) {
                        // Keeps gradeName in step with the checked button; any other id leaves it
                        // unchanged.
                        switch (checkedId) {
                            case R.id.city_backbone_teacher:
                                gradeName = "市级骨干教师";
                                break;
                            case R.id.district_backbone_teacher:
                                gradeName = "区级骨干教师";
                                break;
                        }
                    }
                });
        progressDialog = new LoadingDialog(this, R.style.dialog);
        ImageLoader.getInstance().loadWithDefault(BackBoneCertificationActivity.this, imageUrl, photoView, R.mipmap.icon_book_default);
        // Runs after the listener is attached, so checking a button re-assigns the same grade
        // string. A grade matching neither case leaves the district button checked while gradeName
        // keeps the incoming text.
        selectGrade();
    }

    private void selectGrade() {
        switch (gradeName) {
            case "区级骨干教师":
                gradeGroup.check(R.id.district_backbone_teacher);
                break;
            case "市级骨干教师":
                gradeGroup.check(R.id.city_backbone_teacher);
                break;
        }
    }

    /**
     * Branches are tried in order. Example: the original path starts with http, its id is 5, and
     * the user only switches grade. isChanged() is true, and the path equals originalUrl with a
     * non-empty id, so the result returns without uploading. If a local file was picked instead,
     * the path neither starts with http nor equals originalUrl, so control reaches uploadImage().
     */
    private void confirm() {
        if (TextUtils.isEmpty(imageId) && TextUtils.isEmpty(imageUrl)) {
            ToastUtils.showToast(R.string.must_upload_image);
        } else if (!isChanged()) {
            // Nothing edited: finishing without setResult leaves the caller with RESULT_CANCELED.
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

    /**
     * Reuses the launching intent, so the old extras are overwritten under the same keys before it
     * goes back as the RESULT_OK data.
     */
    private void returnResult() {
        Intent intent = getIntent();
        intent.putExtra("gugan_imgid", imageId);
        intent.putExtra("gugan", gradeName);
        intent.putExtra("gugan_url", imageUrl);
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
                // onDestroy() nulls the dialog, so this guard covers a callback arriving after the
                // activity is gone; the toast still shows then.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // The activity stays open with imageId unchanged, so confirming again retries the
                // upload.
                ToastUtils.showToast(R.string.upload_fail);
            }

            @Override
            public void onSuccess(UploadUtils result, String path) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // A null result counts as a failed upload. Otherwise the new id replaces the old
                // one and is returned with the local path as imageUrl.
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
     * TextUtils.equals treats two nulls as equal but null and "" as different.
     */
    private boolean isChanged() {
        return !TextUtils.equals(imageUrl, originalUrl) ||
                !TextUtils.equals(originalGrade, gradeName) ||
                !TextUtils.equals(imageId, originalImageId);
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_add_image) {
            ArrayList<String> data = new ArrayList<>();
            if (!TextUtils.isEmpty(imageUrl)) {
                data.add(imageUrl);
            }
            // Request code 13 must match the check in onActivityResult(). The list carries the
            // current path, if any, into the selector.
            MultiImageSelectorActivity.start(BackBoneCertificationActivity.this, true, 1, true, data, 13);
        } else if (view.getId() == R.id.iv_bone) {
            // Previews only when a path exists, passing that one path in both arrays at index 0.
            if (!TextUtils.isEmpty(imageUrl)) {
                BitmapUtils.showImagePreview(BackBoneCertificationActivity.this, 0, new String[]{imageUrl}, new String[]{imageUrl}, false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Takes only the first selected path. imageId is left as it was, so confirm() sees a
        // changed path with the old id and uploads a local file.
        if (requestCode == 13 && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> result = data.getStringArrayListExtra("select_result");
            if (result != null && !result.isEmpty()) {
                imageUrl = result.get(0);
                ImageLoader.getInstance().loadWithDefault(BackBoneCertificationActivity.this, imageUrl, photoView, R.mipmap.icon_book_default);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The upload callbacks' null checks test for this cleared dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }
}
