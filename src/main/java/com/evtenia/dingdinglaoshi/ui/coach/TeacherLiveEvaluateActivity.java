/*
 * Shows how long a coaching session lasted, collects a score, an optional comment and an optional
 * exception choice, and posts them to the single-lesson score endpoint. The screen closes when the
 * reply has code 0. The session length comes from the launch extras. When that length is 0 and the
 * stored drawing id matches the lesson id, the stored coach length is used instead. onCreate
 * registers an observer for logins from other clients and onDestroy removes it. While registered,
 * a non-empty client list sends the user to SplashActivity with a label for the other device's
 * type.
 */
package com.evtenia.dingdinglaoshi.ui.coach;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.OnlineClient;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.SplashActivity;
import com.evtenia.dingdinglaoshi.bean.BaseResult;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.StatusBarHelper;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.utils.DateUtils;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.view.MyRadioGroup;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeacherLiveEvaluateActivity extends AppCompatActivity {

    private TextView coachLengthText;
    private MyRadioGroup exceptionGroup;
    private TextView scoreText;
    private EditText commentInput;
    private SeekBar scoreSeekBar;
    private Button submitButton;
    private String lessonId;
    private int lessonGroupId;
    /**
     * Multiplied by 1000 before formatting, so a value of 90 is shown as the duration of 90000
     * milliseconds; it stays 0 when neither the extras nor the stored fallback supply a value.
     */
    private int length=0;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarHelper.setTranslucentStatus(getWindow());
        setContentView(R.layout.activity_teacher_live_evaluate);
        // With no extras at all, lessonId stays null and both ints stay 0, so the fallback below
        // is tried.
        if (getIntent().getExtras() != null) {
            lessonId = getIntent().getExtras().getString("lesson_id");
            length = getIntent().getExtras().getInt("length");
            lessonGroupId = getIntent().getExtras().getInt("id");
        }
        // Example: extras give length 0 for lesson "A", and the stored drawing id is also "A", so
        // the stored coach length is shown. TextUtils.equals also counts two nulls as equal, so a
        // missing lessonId matches a missing stored id.
        if (length == 0) {
            String drawingId=UserPrefs.getInstance().getDrawingId();
            if(TextUtils.equals(drawingId,lessonId)) {
                length = UserPrefs.getInstance().getCoachLength();
            }
        }
        // initViews writes the duration text from length, so length must be settled before this
        // call.
        initViews();
        // Registering with true must be matched by the call with false in onDestroy, or the
        // observer keeps a reference to this finished activity.
        NIMClient.getService(AuthServiceObserver.class).observeOtherClients(clientTypeObserver, true);
    }

    private void initViews() {
        coachLengthText = findViewById(R.id.tv_coach_length);
        exceptionGroup = findViewById(R.id.rg_exception);
        scoreText = findViewById(R.id.tv_score);
        scoreSeekBar = findViewById(R.id.seekbar);
        commentInput = findViewById(R.id.et_evaluate);
        submitButton = findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(v);
            }
        });
        loadingDialog = new LoadingDialog(this);
        scoreSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user update the label; changes made in code leave whatever
                // text the layout set.
                if (fromUser && scoreText != null) {
                    scoreText.setText("" + progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        coachLengthText.setText("您本次辅导时长为："+ DateUtils.formatDuration((long) (length * 1000)));
    }

    /**
     * The keys written here are the ones onCreate reads back; renaming one side alone leaves the
     * matching field at its default.
     */
    public static void start(Activity context, String lessonId, int id, int length) {
        Intent intent = new Intent(context, TeacherLiveEvaluateActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("lesson_id", lessonId);
        bundle.putInt("id", id);
        bundle.putInt("length", length);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * The score sent is the seek bar's progress, not the label text. A progress of 0 blocks the
     * request and shows a prompt instead.
     */
    public void submit(View v) {
        String eva = commentInput.getText().toString().trim();
        int score = scoreSeekBar.getProgress();
        if (score <= 0) {
            ToastUtils.showToast(R.string.need_score);
        } else {
            int exceptionType = getExceptionType();
            loadingDialog.show();
            loadingDialog.setLoadingText("正在提交...");
            Map<String, String> map = new HashMap<>();
            // The user id and the stored token from UserPrefs are sent as login credentials on
            // this request.
            map.put("login", UserPrefs.getInstance().getUserId());
            map.put("passwd", UserPrefs.getInstance().getYxToken());
            map.put("single_id", lessonId);
            map.put("lesson_group_id", "" + lessonGroupId);
            map.put("student_score", "" + score);
            // The comment and the exception type are left out of the request entirely when empty
            // or 0, rather than sent as blank values.
            if (!TextUtils.isEmpty(eva)) {
                map.put("student_comment", eva);
            }
            if (exceptionType > 0) {
                map.put("student_exception", "" + exceptionType);
            }
            // On a reply, the dialog is closed and the screen finishes only for code 0; otherwise
            // the server's error text is shown. On a network failure a connection error is shown.
            // In both failure cases the screen stays open, so the user can submit again.
            UploadService.getInstance().sendRequest(ApiUrls.SINGLE_LESSON_SCORE, map, new ResultCallback() {
                @Override
                public void onSuccess(int requestId, String response) {
                    // The null check matters because onDestroy clears loadingDialog, and a reply
                    // can arrive after the screen is gone.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    BaseResult result = GsonUtils.fromJson(response, BaseResult.class);
                    if (result.getCode() == 0) {
                        finish();
                    } else {
                        ToastUtils.showToast(result.getError_msg());
                    }
                }

                @Override
                public void onFail(int requestId, Exception e) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    ToastUtils.showToast(R.string.connect_error);
                }
            });
        }
    }

    /**
     * 获取异常选择状态
     *
     * @return 0:无异常
     * 1:老师异常
     * 2:学生异常
     */
    private int getExceptionType() {
        int type = 0;
        // Any id not listed below gives 0, which includes the case where no button is checked.
        int id = exceptionGroup.getCheckedRadioButtonId();
        switch (id) {
            case R.id.rb_exception_student:
                type = 2;
                break;
            case R.id.rb_exception_teacher:
                type = 1;
                break;
        }
        return type;
    }

    /**
     * Reacts to the login state of other clients on the same account; an empty or null list is
     * ignored.
     */
    private Observer<List<OnlineClient>> clientTypeObserver = new Observer<List<OnlineClient>>() {
        @Override
        public void onEvent(List<OnlineClient> onlineClients) {
            if (onlineClients != null && !onlineClients.isEmpty()) {
                // Only the first client's type is used for the label; a type not listed keeps the
                // generic label.
                OnlineClient client = onlineClients.get(0);
                String text = "其他端";
                switch (client.getClientType()) {
                    case 1:
                        text = "安卓端";
                        break;
                    case 2:
                        text = "苹果端";
                        break;
                    case 4:
                    case 64:
                        text = "电脑端";
                        break;
                    case 16:
                        text = "网页端";
                        break;
                }
                SplashActivity.startWithKickOther(TeacherLiveEvaluateActivity.this, true, text);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so that no event reaches the activity while it is
        // being torn down.
        NIMClient.getService(AuthServiceObserver.class).observeOtherClients(clientTypeObserver, false);
        super.onDestroy();
        // Dismissing here prevents a showing dialog from outliving its window. Setting the field
        // to null makes later network callbacks skip their dismiss.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
