/*
 * Collects the inputs for a new recording: a grade, a knowledge-point text and a photo of the
 * question. It then hands them to StartRecordActivity and closes itself. The grade comes from a
 * picker and is stored 1-based, with 0 meaning none is chosen. The knowledge list is fetched from
 * the server for the chosen grade and the user's course, and the pick is written into the editable
 * field. The photo path comes back from TakePhotoActivity under request code 17. onDestroy
 * dismisses every dialog and nulls loadingDialog, which the network callbacks check so that a late
 * reply does nothing.
 */
package com.evtenia.dingdinglaoshi.ui.record;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmenex.imagesharelib.ImageLoader;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.Knowledge;
import com.evtenia.dingdinglaoshi.bean.KnowledgeListBean;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.crop.TakePhotoActivity;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.ActivityNavigator;
import com.evtenia.dingdinglaoshi.utils.CameraUtils;
import com.evtenia.dingdinglaoshi.utils.DialogUtils;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;
import com.evtenia.dingdinglaoshi.view.address.GradePickerDialog;
import com.evtenia.dingdinglaoshi.view.address.KnowledgePickerDialog;

import java.util.List;
import java.util.Map;

public class PrepareRecordActivity extends BaseActivity implements OnClickListener {

    private TextView tvGrade, tvChooseGrade, tvChooseKnowledge;

    private EditText etKnowledge;

    private ImageView imageView;

    private Button btnAddImage;

    private Dialog permissionDialog;

    private GradePickerDialog gradePicker;

    private KnowledgePickerDialog knowledgePicker;

    /**
     * Local path returned by TakePhotoActivity; submit refuses to continue while it is empty.
     */
    private String imagePath;

    private LoadingDialog loadingDialog;

    /**
     * 1-based grade number; 0 means no grade has been picked yet, and submit and the knowledge
     * button both reject values of 0 or less.
     */
    private int grade = 0;

    /**
     * Holds the last knowledge picked in the dialog; requestKnowledge overwrites its grade,
     * subject and text before each fetch.
     */
    private Knowledge knowledge = new Knowledge();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prepare_record);

        initTitleBar();
    }

    /**
     * Besides the title bar, this binds all form views and click listeners, so it must run after
     * setContentView.
     */
    private void initTitleBar() {
        setTitleRes(R.string.prepare_record);
        setRightTitleRes(R.string.confirm);
        setRightClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        showRightTitle();
        loadingDialog = new LoadingDialog(this);
        tvGrade = (TextView) findViewById(R.id.tv_grade);
        tvChooseGrade = (TextView) findViewById(R.id.tv_choose_grade);
        tvChooseKnowledge = (TextView) findViewById(R.id.tv_choose_knowledge);
        etKnowledge = (EditText) findViewById(R.id.et_knowledge);
        imageView = (ImageView) findViewById(R.id.image);
        btnAddImage = (Button) findViewById(R.id.btn_add_image);
        tvGrade.setOnClickListener(this);
        tvChooseGrade.setOnClickListener(this);
        tvChooseKnowledge.setOnClickListener(this);
        btnAddImage.setOnClickListener(this);
    }

    /**
     * Checks the inputs in order grade, knowledge text, image, showing a toast and stopping at the
     * first missing one. The text is read from the field, so typed text is accepted even if
     * nothing was picked from the list. The local variable shadows the knowledge field.
     */
    private void submit() {
        if (grade <= 0) {
            ToastUtils.showToast("请选择年级");
            return;
        }
        String knowledge = etKnowledge.getText().toString().trim();
        if (TextUtils.isEmpty(knowledge)) {
            ToastUtils.showToast("知识点不能为空");
        } else {
            if (TextUtils.isEmpty(imagePath)) {
                ToastUtils.showToast("请选择您的题目");
            } else {
                StartRecordActivity.startRecord(this, imagePath, grade, knowledge);
                // Finishes so that returning from the recording screen does not land back on this
                // form.
                finish();
            }
        }

    }

    @Override
    public void onClick(View v) {
        // The knowledge list depends on the grade, so it is only fetched once a grade exists.
        if (v.getId() == R.id.tv_choose_knowledge) {
            if (grade <= 0) {
                ToastUtils.showToast("请先选择年级");
            } else {
                requestKnowledge();
            }
        } else if (v.getId() == R.id.btn_add_image) {
            if (!CameraUtils.isCameraAvailable()) {
                ToastUtils.showToast("相机不可用，请检查是否有拍照权限");
                showCameraPermissionDialog();
            } else {
                Bundle bundle = new Bundle();
                // Passes an empty "path" to the photo screen; the chosen path comes back in
                // onActivityResult under request code 17.
                bundle.putString("path", "");
                ActivityNavigator.startActivityForResult(this, TakePhotoActivity.class, bundle, 17);
            }
        } else if (v.getId() == R.id.tv_grade || v.getId() == R.id.tv_choose_grade) {
            showGradeDialog();
        }
    }


    /**
     * Sends the login parameters plus grade and course to GET_KNOWLEDGE_DATA while the loading
     * dialog is shown; a reply with code 0 opens the picker, and any other reply or a failure
     * shows a toast.
     */
    private void requestKnowledge() {
        knowledge.setGrade(grade);
        knowledge.setSubject(UserPrefs.getInstance().getCourse());
        knowledge.setKnowledge(etKnowledge.getText().toString().trim());

        loadingDialog.show();
        loadingDialog.setLoadingText("正在处理中...");
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("grade", "" + grade);
        map.put("course", UserPrefs.getInstance().getCourse());
        UploadService.getInstance().sendRequest(ApiUrls.GET_KNOWLEDGE_DATA, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestCode, String response) {
                // loadingDialog is null only after onDestroy, so this stops a reply that arrives
                // after the screen is gone from touching its views.
                if (loadingDialog == null) {
                    return;
                }
                loadingDialog.dismiss();
                KnowledgeListBean bean = GsonUtils.fromJson(response, KnowledgeListBean.class);
                if (bean != null && bean.getCode() == 0) {
                    showKnowledgeDialog(bean.getKnowledge());
                } else {
                    ToastUtils.showToast(R.string.get_data_fail);
                }
            }

            @Override
            public void onFail(int requestCode, Exception e) {
                if (loadingDialog == null) {
                    return;
                }
                loadingDialog.dismiss();
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    /**
     * Rebuilds the picker on each fetch because the list can differ with the grade. The picker
     * gets the Knowledge just built from the current grade, course and typed text, along with the
     * grade.
     */
    private void showKnowledgeDialog(List<Knowledge> data) {
        if (knowledgePicker != null) {
            knowledgePicker.dismiss();
            knowledgePicker = null;
        }
        createKnowledgeDialog(data);
        knowledgePicker.show();
        knowledgePicker.showKnowledge(knowledge, grade);
    }

    private void createKnowledgeDialog(List<Knowledge> data) {
        knowledgePicker = new KnowledgePickerDialog(PrepareRecordActivity.this, data);
        knowledgePicker.setListener(new KnowledgePickerDialog.KnowledgeSelectListener() {
            @Override
            public void onSelected(Knowledge text, int curIndex) {
                // Keeps the picked item and copies its text into the field that submit reads.
                knowledge = text;
                etKnowledge.setText(knowledge.getKnowledge());
            }
        });
    }

    /**
     * Converts the 1-based grade to a 0-based picker index, keeping 0 for no grade; for example
     * grade 3 opens on index 2. The first call creates and shows the picker, and later calls reuse
     * it and move the selection.
     */
    private void showGradeDialog() {
        if (gradePicker == null) {
            createGradeDialog();
            gradePicker.show();
            gradePicker.showGrade(grade == 0 ? grade : grade - 1);
        } else {
            gradePicker.show();
            gradePicker.selectItem(grade == 0 ? grade : grade - 1);
        }
    }

    private void createGradeDialog() {
        gradePicker = new GradePickerDialog(PrepareRecordActivity.this);
        gradePicker.setListener(new GradePickerDialog.GradeSelectListener() {
            @Override
            public void onSelected(String text, int curIndex) {
                // Index 2 becomes grade 3 and the label is rebuilt through GradeUtils; picking the
                // already chosen grade leaves the label as it is.
                if (grade != curIndex + 1) {
                    grade = curIndex + 1;
                    tvGrade.setText(GradeUtils.toChineseGradeNumeral(grade) + "年级");
                }
            }
        });
    }

    /**
     * The dialog is built once and shown again on later camera failures; only the confirm button
     * opens the permission settings.
     */
    private void showCameraPermissionDialog() {
        if (permissionDialog == null) {
            permissionDialog = DialogUtils.showConfirmDialog(this, "当前相机不可用，是否去设置权限", "不用了", "去开启", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.confirm) {
                        CameraUtils.openPermissionSettings(PrepareRecordActivity.this);
                    }
                }
            });
        }
        permissionDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both a null Intent and an empty "path" extra end in the failure toast; only a non-empty
        // path replaces imagePath and the preview.
        if (requestCode == 17 && resultCode == RESULT_OK) {
            String uri = null;
            if (data != null) {
                String path = data.getStringExtra("path");
                if (!TextUtils.isEmpty(path)) {
                    uri = path;
                }
            }
            if (TextUtils.isEmpty(uri)) {
                ToastUtils.showToast("识别图片失败");
            } else {
                imagePath = uri;
                ImageLoader.getInstance().loadWithDefault(this, imagePath, imageView, R.mipmap.icon_velmenex);
            }
        }
    }

    /**
     * Dismissing here keeps any dialog window from outliving the activity. Setting loadingDialog
     * to null is what the request callbacks test to ignore late replies.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (permissionDialog != null) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
        if (gradePicker != null) {
            gradePicker.dismiss();
            gradePicker = null;
        }
        if (knowledgePicker != null) {
            knowledgePicker.dismiss();
            knowledgePicker = null;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
