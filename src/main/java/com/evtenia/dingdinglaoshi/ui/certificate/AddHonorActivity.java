/*
 * Edits a single honor entry, made of a name plus one image. The screen is opened for result, with
 * any existing honor passed in as extras. The id, url and name received are kept beside the
 * editable ones so that submit can tell what changed. Submit validates the name and image,
 * finishes quietly when nothing changed, and returns the values directly when the image is already
 * a remote url with an id. Otherwise it uploads the picked image first and returns the id the
 * upload produces. Image choice goes through the multi-image selector with a limit of one, and the
 * result echoes the caller's index.
 */
package com.evtenia.dingdinglaoshi.ui.certificate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.velmenex.imagesharelib.ImageLoader;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.OtherHonor;
import com.evtenia.dingdinglaoshi.bean.UploadUtils;
import com.evtenia.dingdinglaoshi.multiimageselector.MultiImageSelectorActivity;
import com.evtenia.dingdinglaoshi.network.ContentImageUploadTask;
import com.evtenia.dingdinglaoshi.utils.BitmapUtils;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;

import java.util.ArrayList;

/**
 * @description: 添加荣誉（一张照片，可修改）
 */
public class AddHonorActivity extends BaseActivity implements View.OnClickListener {

    private LoadingDialog loadingDialog;
    private EditText nameEdit;
    private Button addImageButton;

    private ImageView honorImage;  // 照片
    /**
     * imageUrl holds either a url starting with http or, after picking, the path the selector
     * returned. imageId is the image's id, which a successful upload replaces.
     */
    private String imageUrl = "";
    private String imageId = "";
    private String honorName = "";
    /**
     * These are the values as received, compared against in isChanged.
     */
    private String originalUrl, originalName, originalImageId;

    /**
     * The position handed in by startWithIndex and echoed in the result. It stays -1 when the
     * screen is launched through start.
     */
    private int index = -1;

    public static void start(Activity context, OtherHonor otherHonor, int requestCode) {
        Intent intent = new Intent(context, AddHonorActivity.class);
        Bundle bundle = new Bundle();
        // With no honor given, only an empty bundle is attached, so the screen opens for a new
        // entry.
        if (otherHonor != null) {
            bundle.putString("honor_imgid", otherHonor.getImgid());
            bundle.putString("honor_url", otherHonor.getUrl());
            bundle.putString("honor", otherHonor.getName());
        }
        intent.putExtras(bundle);
        context.startActivityForResult(intent, requestCode);
    }

    public static void startWithIndex(Activity context, OtherHonor otherHonor, int index, int requestCode) {
        Intent intent = new Intent(context, AddHonorActivity.class);
        Bundle bundle = new Bundle();
        if (otherHonor != null) {
            bundle.putString("honor_imgid", otherHonor.getImgid());
            bundle.putString("honor_url", otherHonor.getUrl());
            bundle.putString("honor", otherHonor.getName());
        }
        bundle.putInt("index", index);
        intent.putExtras(bundle);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_honor);
        if (getIntent().getExtras() != null) {
            imageId = getIntent().getExtras().getString("honor_imgid");
            originalImageId = imageId;

            imageUrl = getIntent().getExtras().getString("honor_url");
            originalUrl = imageUrl;
            // The name defaults to an empty string when its key is absent.
            honorName = getIntent().getExtras().getString("honor", "");
            originalName = honorName;
            index = getIntent().getExtras().getInt("index", -1);
        }
        initTitleBar();
    }

    private void initTitleBar() {
        setTitleRes(R.string.add_other_honor);
        showRightTitle();
        setRightTitleRes(R.string.confirm);
        setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        nameEdit = (EditText) findViewById(R.id.edit);
        nameEdit.setText(honorName);
        honorImage = (ImageView) findViewById(R.id.iv_honor);
        addImageButton = (Button) findViewById(R.id.btn_add_image);
        honorImage.setOnClickListener(this);
        addImageButton.setOnClickListener(this);
        loadingDialog = new LoadingDialog(this, R.style.dialog);
        loadingDialog.setCanceledOnTouchOutside(false);
        ImageLoader.getInstance().loadWithDefault(this, imageUrl, honorImage, R.mipmap.icon_book_default);
    }

    private void submit() {
        // The order matters: validation comes first, then the no-change exit, then the cases for a
        // changed entry. A remote url with no id finishes without a result. An unchanged url with
        // an id means only the name changed, so the old id is returned as is. A different remote
        // url with an id is returned without uploading. Anything else is treated as a picked path
        // and uploaded, and the result is then sent from the upload callback.
        honorName = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(honorName)) {
            ToastUtils.showToast(R.string.honor_connot_null);
        } else if (TextUtils.isEmpty(imageId) && TextUtils.isEmpty(imageUrl)) {
            ToastUtils.showToast(R.string.commit_related_picture);
        } else if (!isChanged()) {
            finish();
        } else {
            if (imageUrl.startsWith("http") && TextUtils.isEmpty(imageId)) {
                finish();
            } else if (TextUtils.equals(imageUrl, originalUrl) && !TextUtils.isEmpty(imageId)) {
                returnResult();
            } else if (imageUrl.startsWith("http")) {
                returnResult();
            } else {
                uploadImage();
            }
        }
    }

    private void returnResult() {
        // Reusing the launching intent means its original extras go back too, overwritten by the
        // edited id, name, url and index.
        Intent result = getIntent();
        result.putExtra("honor_imgid", imageId);
        result.putExtra("honor", honorName);
        result.putExtra("honor_url", imageUrl);
        result.putExtra("index", index);
        setResult(RESULT_OK, result);
        finish();
    }

    //上传图片
    private void uploadImage() {
        ContentImageUploadTask task = new ContentImageUploadTask(imageUrl);
        task.setListener(new ContentImageUploadTask.ContentUploadListener() {
            @Override
            public void onStart(String imagePath) {
                // The dialog is shown from the task's start callback. Both result callbacks return
                // early once onDestroy has cleared loadingDialog, so nothing further happens for a
                // destroyed screen.
                loadingDialog.show();
                loadingDialog.setLoadingText("正在上传图片...");
            }

            @Override
            public void onFailure(String imagePath) {
                if (loadingDialog == null) return;
                loadingDialog.dismiss();
                ToastUtils.showToast(R.string.upload_fail);
            }

            @Override
            public void onSuccess(UploadUtils uploadResult, String imagePath) {
                if (loadingDialog == null) return;
                loadingDialog.dismiss();
                if (uploadResult == null) {
                    ToastUtils.showToast(R.string.upload_fail);
                } else {
                    // The uploaded image's id replaces the old one before the result is sent,
                    // while imageUrl still holds the picked path.
                    imageId = uploadResult.getId();
                    returnResult();
                }
            }
        });
        task.execute();
    }

    private boolean isChanged() {
        // True when any of url, name or id differs from what was received. TextUtils.equals treats
        // two nulls as equal.
        return !TextUtils.equals(imageUrl, originalUrl)
                || !TextUtils.equals(originalName, honorName)
                || !TextUtils.equals(imageId, originalImageId);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_add_image) {
            // The current image is passed as the preselected one, with a limit of one picture.
            // Request code 11 is matched in onActivityResult.
            ArrayList<String> images = new ArrayList<String>();
            if (!TextUtils.isEmpty(imageUrl)) {
                images.add(imageUrl);
            }
            MultiImageSelectorActivity.start(this, true, 1, true, images, 11);
        } else if (v.getId() == R.id.iv_honor) {
            // The preview opens only when there is an image to show.
            if (!TextUtils.isEmpty(imageUrl)) {
                BitmapUtils.showImagePreview(this, 0, new String[]{imageUrl}, new String[]{imageUrl}, false);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11 && resultCode == RESULT_OK && data != null) {
            ArrayList<String> images = data.getStringArrayListExtra("select_result");
            // Only the first selected path is used, and imageId is kept. A path that differs from
            // the original makes submit see a changed url, and one not starting with http is then
            // uploaded.
            if (images != null && !images.isEmpty()) {
                imageUrl = images.get(0);
                ImageLoader.getInstance().loadWithDefault(this, imageUrl, honorImage, R.mipmap.icon_book_default);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super so that no window outlives the activity. Nulling it
        // makes late upload callbacks return early.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        super.onDestroy();
    }
}
