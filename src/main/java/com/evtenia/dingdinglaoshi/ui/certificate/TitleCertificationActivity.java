/*
 * Lets the user choose one of five teacher grades and an image for a certificate, and returns both
 * to the caller as the activity result. start() stores the image id, path and grade under the
 * title keys. onCreate copies them into the working fields and the original* snapshots, and
 * initTitleBar() wires the five-button radio group, image view and confirm action. Selecting an
 * image changes only imageUrl. confirm() compares the working fields with the snapshots and
 * finishes, returns them, or uploads a local file first to get its id. It logs each branch it
 * takes through Logger.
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
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;

import java.util.ArrayList;

public class TitleCertificationActivity extends BaseActivity implements View.OnClickListener{

    private RadioGroup gradeGroup;
    private ImageView photoView;
    private Button addImageButton;
    /**
     * Holds an http address or a local path from the selector; confirm() branches on the prefix.
     */
    private String imageUrl = "";
    /**
     * Replaced only on a successful upload, so it lags behind a newly picked image.
     */
    private String imageId = "";
    /**
     * Default grade when no extras arrive; it corresponds to R.id.district_backbone_teacher in
     * selectGrade().
     */
    private String gradeName = "三级教师";
    /**
     * originalUrl, originalImageId and originalGrade snapshot the incoming extras for isChanged();
     * they stay null without extras.
     */
    private String originalUrl;
    private String originalImageId;
    private String originalGrade;
    private LoadingDialog progressDialog;

    /**
     * returnResult() sends back the same three keys.
     */
    public static void start(Activity context, String imgId, String imgUrl, String title, int requestCode) {
        Intent intent = new Intent(context, TitleCertificationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title_imgid", imgId);
        bundle.putString("title_url", imgUrl);
        bundle.putString("title", title);
        intent.putExtras(bundle);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_title_certification);
        // A missing image key yields null, while the grade falls back to the default for a missing
        // or null value, so selectGrade() never switches on null.
        if (getIntent().getExtras() != null) {
            imageId = getIntent().getExtras().getString("title_imgid");
            originalImageId = imageId;
            imageUrl = getIntent().getExtras().getString("title_url");
            originalUrl = imageUrl;
            gradeName = getIntent().getExtras().getString("title", "三级教师");
            originalGrade = gradeName;
        }
        initTitleBar();
    }

    private void initTitleBar() {
        setTitleRes(R.string.title_certificate);
        showRightTitle();
        setRightTitleRes(R.string.confirm);
        setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        gradeGroup = (RadioGroup) findViewById(R.id.rg_grade);
        // Runs before the listener exists, so gradeName is not touched here.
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
                        // Five buttons each map to one grade string; the same pairs appear
                        // reversed in selectGrade(), so the two switches must be changed together.
                        switch (checkedId) {
                            case R.id.super_backbone_teacher:
                                gradeName = "正高级教师";
                                break;
                            case R.id.city_backbone_leader:
                                gradeName = "高级教师";
                                break;
                            case R.id.city_backbone_teacher:
                                gradeName = "一级教师";
                                break;
                            case R.id.district_backbone_leader:
                                gradeName = "二级教师";
                                break;
                            case R.id.district_backbone_teacher:
                                gradeName = "三级教师";
                                break;
                        }
                    }
                });
        progressDialog = new LoadingDialog(this, R.style.dialog);
        // Touches outside the dialog do not dismiss it while an upload runs.
        progressDialog.setCanceledOnTouchOutside(false);
        ImageLoader.getInstance().loadWithDefault(TitleCertificationActivity.this, imageUrl, photoView, R.mipmap.icon_book_default);
        // Checking a button here fires the listener, which reassigns the same string. An unmatched
        // grade leaves the button from the earlier check selected while gradeName keeps the
        // incoming text.
        selectGrade();
    }

    /**
     * Branches are tested in order. Example: the incoming http path has id 9 and the user moves
     * from one grade button to another, so the path is unchanged with an id and the result returns
     * without uploading. After picking a local file the path is neither http nor the original, so
     * the last branch uploads it.
     */
    private void confirm() {
        if (TextUtils.isEmpty(imageId) && TextUtils.isEmpty(imageUrl)) {
            ToastUtils.showToast(getApplicationContext(), R.string.must_upload_image);
        } else if (!isChanged()) {
            // 什么都没改变
            Logger.logError("no change");
            // Finishing without setResult leaves RESULT_CANCELED for the caller.
            finish();
        } else if (imageUrl.startsWith("http") && TextUtils.isEmpty(imageId)) {
            // 网络图片路径，但是没有图片 id
            Logger.logError("http imgid null");
            finish();
        } else if (TextUtils.equals(imageUrl, originalUrl) && !TextUtils.isEmpty(imageId)) {
            // 图片路径不变
            returnResult();
        } else if (imageUrl.startsWith("http")) {
            // 图片不是本地路径
            Logger.logError("http back");
            returnResult();
        } else {
            // 直接上传
            Logger.logError("upload image");
            uploadImage();
        }
    }

    private void returnResult() {
        // The launching intent becomes the result, its extras overwritten under the same keys.
        Intent intent = getIntent();
        intent.putExtra("title_imgid", imageId);
        intent.putExtra("title", gradeName);
        intent.putExtra("title_url", imageUrl);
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
                // onDestroy() nulls the dialog, so a late callback skips dismissing but still
                // shows the toast.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // The activity stays open and imageId is unchanged, so confirming again retries.
                ToastUtils.showToast(R.string.upload_fail);
            }

            @Override
            public void onSuccess(UploadUtils result, String path) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // A null result counts as failure. Otherwise the uploaded id replaces the old one
                // and is returned with the local path.
                if (result == null) {
                    ToastUtils.showToast(R.string.upload_fail);
                } else {
                    Logger.logError("result is " + result);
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

    /**
     * Unknown strings match no case and leave the radio group as it is.
     */
    private void selectGrade() {
        switch (gradeName) {
            case "三级教师":
                gradeGroup.check(R.id.district_backbone_teacher);
                break;
            case "二级教师":
                gradeGroup.check(R.id.district_backbone_leader);
                break;
            case "一级教师":
                gradeGroup.check(R.id.city_backbone_teacher);
                break;
            case "高级教师":
                gradeGroup.check(R.id.city_backbone_leader);
                break;
            case "正高级教师":
                gradeGroup.check(R.id.super_backbone_teacher);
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
            // Request code 11 pairs with the check in onActivityResult(). The current path, if
            // any, is passed in the selector's list.
            MultiImageSelectorActivity.start(TitleCertificationActivity.this, true, 1, true, data, 11);
        } else if (view.getId() == R.id.iv_bone) {
            // Previews only when a path is set, with the same single path in both arrays.
            if (!TextUtils.isEmpty(imageUrl)) {
                BitmapUtils.showImagePreview(TitleCertificationActivity.this, 0, new String[]{imageUrl}, new String[]{imageUrl}, false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Keeps only the first selected path and leaves imageId untouched, which is how confirm()
        // later decides to upload.
        if (requestCode == 11 && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> result = data.getStringArrayListExtra("select_result");
            if (result != null && !result.isEmpty()) {
                imageUrl = result.get(0);
                ImageLoader.getInstance().loadWithDefault(TitleCertificationActivity.this, imageUrl, photoView, R.mipmap.icon_book_default);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The upload callbacks check for this null before dismissing.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }
}
