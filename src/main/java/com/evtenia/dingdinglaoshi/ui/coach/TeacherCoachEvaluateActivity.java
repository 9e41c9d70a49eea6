/*
 * Collects a tutor's evaluation after a coaching session and posts it to the finish-conference
 * endpoint. start() packs the drawing id and session length into extras. onCreate reads them,
 * falling back to the stored length when the extra is zero, then builds the views and subscribes
 * to logins from other clients. submit() validates the score, assembles the form and, on a zero
 * result code, moves on to TeacherCoachActivity. onDestroy unsubscribes, reports conference status
 * 1 and dismisses the loading dialog.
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
import com.evtenia.dingdinglaoshi.utils.DateUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.StatusBarHelper;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;
import com.evtenia.dingdinglaoshi.view.MyRadioGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * 授课老师辅导评价页面
 */

public class TeacherCoachEvaluateActivity extends AppCompatActivity {

    /**
     * Key of the session being rated; it is sent as drawing_id and compared with the stored id to
     * decide whether the saved length applies.
     */
    private String drawingId;
    /**
     * Session length; it is multiplied by 1000 only for display and is sent unchanged as the
     * length field.
     */
    private int length = 0;

    private TextView lengthText;
    private EditText evaluateEdit;
    private EditText knowledgeEdit;
    private SeekBar scoreBar;
    private TextView scoreText;
    private Button submitButton;
    private MyRadioGroup exceptionGroup;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarHelper.setTranslucentStatus(getWindow());
        setContentView(R.layout.activity_teacher_coach_evaluate);
        // Without extras both fields keep their defaults: drawingId stays null and length stays 0.
        if (getIntent().getExtras() != null) {
            drawingId = getIntent().getExtras().getString("drawing_id");
            length = getIntent().getExtras().getInt("length");
        }

        // A zero length, whether passed in or absent, is replaced by the stored coach length only
        // when the stored drawing id equals this one. TextUtils.equals treats two nulls as equal,
        // so a null id against a null stored id also takes the stored value. Example: extras give
        // id A and length 0 and prefs hold id A and 95, so length becomes 95; if prefs hold id B,
        // length stays 0.
        if (length == 0) {
            String last_drawing_id = UserPrefs.getInstance().getDrawingId();
            if (TextUtils.equals(last_drawing_id, drawingId)) {
                length = UserPrefs.getInstance().getCoachLength();
            }
        }

        initViews();
        // Registered with true here and removed with false in onDestroy; the observer field is
        // initialised at construction, so it already exists when this line runs.
        NIMClient.getService(AuthServiceObserver.class).observeOtherClients(otherClientObserver, true);

    }

    private void initViews() {
        lengthText = (TextView) findViewById(R.id.tv_coach_length);
        exceptionGroup = (MyRadioGroup) findViewById(R.id.rg_exception);
        scoreText = (TextView) findViewById(R.id.tv_score);
        scoreBar = (SeekBar)findViewById(R.id.seekbar);
        evaluateEdit = (EditText)findViewById(R.id.et_evaluate);
        knowledgeEdit = (EditText) findViewById(R.id.et_knowledge);
        submitButton = (Button)findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(v);
            }
        });
        // A single dialog serves the page and is shown during submit; onDestroy dismisses it and
        // sets the field to null, which is why the request callbacks check it before dismissing.
        loadingDialog = new LoadingDialog(this);

        scoreBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags update the label, so progress changes made from code leave the text
                // as it was; the text is the raw progress, e.g. 7 shows as 7.
                if (fromUser && scoreText != null) {
                    scoreText.setText(""+progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The product is an int, so it stays exact only for lengths up to 2,147,483.
        lengthText.setText("您本次辅导时长为：" + DateUtils.formatDuration(length * 1000));
    }

    /**
     * The extra keys must match the ones read in onCreate; passing a length of 0 lets onCreate
     * fall back to the stored value.
     */
    public static void start(Activity context, String drawing_id, int length) {
        Intent intent = new Intent(context, TeacherCoachEvaluateActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("drawing_id", drawing_id);
        bundle.putInt("length", length);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }


    public void submit(View v) {
        String eva = evaluateEdit.getText().toString().trim();
        String knowledge = knowledgeEdit.getText().toString().trim();
        int score = scoreBar.getProgress();
        // Progress starts at 0, so the teacher has to move the bar to at least 1 before anything
        // is sent.
        if (score <= 0) {
            ToastUtils.showToast(R.string.need_score);
            return;
        }
        int excep = getExceptionType();
        // The dialog is shown before the request so it covers the whole round trip; both callbacks
        // dismiss it.
        loadingDialog.show();
        loadingDialog.setLoadingText("正在提交...");
        Map<String, String> map = new HashMap<>();
        // login and passwd carry the stored user id and the getYxToken() value, not anything typed
        // on this page.
        map.put("login", UserPrefs.getInstance().getUserId());
        map.put("passwd", UserPrefs.getInstance().getYxToken());
        map.put("drawing_id", drawingId);
        map.put("length", ""+length);
        // Optional fields are added only when they are non-empty after trimming, so the server
        // sees them absent rather than blank; the exception field likewise appears only for a
        // value above 0.
        if (!TextUtils.isEmpty(eva)) {
            map.put("comment", eva);
        }
        map.put("student_score", ""+score);
        if (excep > 0) {
            map.put("exception", ""+excep);
        }
        if (!TextUtils.isEmpty(knowledge)) {
            map.put("knowledge_point", knowledge);
        }
        UploadService.getInstance().sendRequest(ApiUrls.FINISH_CONFERENCE_URL, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                BaseResult result = GsonUtils.fromJson(response, BaseResult.class);
                // Code 0 counts as success: the page opens TeacherCoachActivity and finishes
                // itself, which runs onDestroy and its status report. Any other code keeps the
                // page open and shows the server's error message.
                if (result.getCode() == 0) {
                    Intent intent = new Intent(TeacherCoachEvaluateActivity.this, TeacherCoachActivity.class);
                    startActivity(intent);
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
                // A network failure leaves the form filled in, so the teacher can submit again.
                ToastUtils.showToast(R.string.connect_error);
            }
        });

    }

    /**
     * Maps the checked button to an exception code: the teacher button gives 1, the student button
     * gives 2, and nothing checked or any other id gives 0, which submit then omits.
     */
    private int getExceptionType() {
        int id = exceptionGroup.getCheckedRadioButtonId();
        int ex = 0;
        switch (id) {
            case R.id.rb_exception_student:
                ex = 2;
                break;
            case R.id.rb_exception_teacher:
                ex = 1;
                break;
            default:
                break;
        }
        return ex;
    }

    /**
     * Fires when another client of the same account comes online, and uses only the first entry of
     * the list. Client type 1 maps to Android, 2 to Apple, 4 and 64 to desktop, 16 to web, and
     * anything else to the generic other label; the label is passed to
     * SplashActivity.startWithKickOther.
     */
    private Observer<List<OnlineClient>> otherClientObserver = new Observer<List<OnlineClient>>() {
        @Override
        public void onEvent(List<OnlineClient> onlineClients) {
            if (onlineClients == null || onlineClients.isEmpty()) {
                return;
            }
            final OnlineClient client = onlineClients.get(0);
            String clientName = "其他端";
            switch (client.getClientType()) {
                case 1:
                    clientName = "安卓端";
                    break;
                case 2:
                    clientName = "苹果端";
                    break;
                case 4:
                    clientName = "电脑端";
                    break;
                case 16:
                    clientName = "网页端";
                    break;
                case 64:
                    clientName = "电脑端";
                    break;
                default:
                    break;
            }
            SplashActivity.startWithKickOther(TeacherCoachEvaluateActivity.this, true, clientName);
        }
    };


    @Override
    protected void onDestroy() {
        // Unsubscribes first, so no kick-out navigation can start from a page that is being
        // destroyed.
        NIMClient.getService(AuthServiceObserver.class).observeOtherClients(otherClientObserver, false);
        // Every exit from this page reports conference status 1, including the finish after a
        // successful submit.
        reportStatus(1);
        super.onDestroy();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Fire-and-forget: the null callback means neither success nor failure is handled here.
     */
    private void reportStatus(int state) {
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("teacher_id", UserPrefs.getInstance().getUserId());
        map.put("conference_status", ""+state);

        UploadService.getInstance().sendRequest(ApiUrls.TEACHER_ONLINE_URL, map, null);
    }
}
