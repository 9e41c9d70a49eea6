/*
 * Serves as the student home screen, with three entry points: a camera photo search, a book search
 * and book publishing. The camera path runs onClick → methodRequiresPermission, which checks the
 * CAMERA permission through EasyPermissions and requests it with code 1 if it is missing. Because
 * that method carries @AfterPermissionGranted(1), EasyPermissions calls it again once the grant
 * arrives through onRequestPermissionsResult. takePhoto then checks that the camera is actually
 * usable and starts TakePhotoActivity for result code 1. onActivityResult reads the returned
 * "path" extra and opens SearchQuestionResultActivity with it. Both dialogs are dismissed and
 * released in onDestroy.
 */
package com.evtenia.dingdinglaoshi.ui.recommend;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseFragment;
import com.evtenia.dingdinglaoshi.crop.TakePhotoActivity;
import com.evtenia.dingdinglaoshi.ui.book.AllBookActivity;
import com.evtenia.dingdinglaoshi.utils.ActivityNavigator;
import com.evtenia.dingdinglaoshi.utils.CameraUtils;
import com.evtenia.dingdinglaoshi.utils.DialogUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class StudentMainFragment extends BaseFragment implements View.OnClickListener, EasyPermissions.PermissionCallbacks,
        EasyPermissions.RationaleCallbacks {

    private ImageView cameraButton;
    private ImageView searchBookButton;

    /**
     * Built lazily the first time it is needed and reused on later failures; onDestroy releases
     * it.
     */
    private Dialog permissionDialog;

    private LoadingDialog loadingDialog;

    @Override
    public void initData(Bundle savedInstanceState) {

    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_student_main;
    }

    @Override
    public void initView() {
        loadingDialog = new LoadingDialog(getActivity());
        loadingDialog.setCanceledOnTouchOutside(false);

        // contentView is the inflated layout from getLayoutResId, so initView must run after the
        // base fragment inflates it.
        cameraButton = (ImageView) contentView.findViewById(R.id.iv_camera);
        searchBookButton = (ImageView) contentView.findViewById(R.id.iv_search_book);
        View publishButton = contentView.findViewById(R.id.iv_publish_book);

        publishButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        searchBookButton.setOnClickListener(this);
    }

    @Override
    public void loadData() {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_camera) {
            // Taking a photo always goes through the permission check first, never straight to
            // takePhoto.
            methodRequiresPermission();
        } else if (v.getId() == R.id.iv_search_book) {
            AllBookActivity.start(getActivity());
        } else if (v.getId() == R.id.iv_publish_book) {
            ReportBookListActivity.start(getActivity());
        }
    }

    private void takePhoto() {
        // This covers the case where the permission check passed but the camera still cannot be
        // used: a toast plus a dialog that offers the system settings.
        if (!CameraUtils.isCameraAvailable()) {
            ToastUtils.showToast("相机不可用，请检查是否有拍照权限");
            showCameraSettingsDialog();
        } else {
            Bundle b = new Bundle();
            b.putString("path", "");
            // Request code 1 here is the value onActivityResult matches; the permission request
            // also uses 1, but it arrives through a separate callback.
            ActivityNavigator.startActivityForResult(getActivity(), TakePhotoActivity.class, b, 1);
        }
    }

    private void showCameraSettingsDialog() {
        if (permissionDialog == null) {
            permissionDialog = DialogUtils.showConfirmDialog(getActivity(), "当前相机不可用，是否去设置权限", "不用了",
                    "去开启", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only a click on the confirm view opens the settings; any other click
                            // does nothing in this listener.
                            if (v.getId() == R.id.confirm) {
                                CameraUtils.openPermissionSettings(getActivity());
                            }
                        }
                    });
        }
        permissionDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled captures and other request codes are ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // 获取图片路径
            String filePath = null;
            // A null intent, a missing extra or an empty path all end in the failure toast rather
            // than opening the results screen.
            if (data != null) {
                String path = data.getStringExtra("path");
                if (!TextUtils.isEmpty(path)) {
                    filePath = path;
                }
            }
            if (TextUtils.isEmpty(filePath)) {
                ToastUtils.showToast("识别图片失败");
            } else {
                SearchQuestionResultActivity.start(getActivity(), filePath);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both dialogs are dismissed and nulled so they do not outlive the fragment.
        if (permissionDialog != null) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied and re-runs the annotated method once the grant succeeds.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @AfterPermissionGranted(1)
    private void methodRequiresPermission() {
        String[] perms = {Manifest.permission.CAMERA};
        // Once the permission is granted, this same method runs again and now takes the takePhoto
        // branch.
        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
            takePhoto();
        } else {
            // Do not have permissions, request them now
            requestPermissions(perms, 1);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // This only logs; the photo flow resumes through the annotated method, not through this
        // callback.
        Logger.logError("onPermissionsGranted");
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Logger.logError("onPermissionsDenied");
        // This runs after a denial and tells the user that photo search cannot proceed without the
        // camera.
        ToastUtils.showToast("已拒绝拍照权限，无法进行拍照搜题");
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
        Logger.logError("onRationaleAccepted");
    }

    @Override
    public void onRationaleDenied(int requestCode) {
        Logger.logError("onRationaleDenied");
    }
}
