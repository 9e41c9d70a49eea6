/*
 * Shows a screen where the user rates a finished coaching session, then posts the rating to the
 * server. The user gives a star count and picks one option from a radio group. The post also
 * carries the session's drawing id and length, which come from the extras that start() puts on the
 * intent. A reply with code 0 closes the screen; any other code shows the server's error message.
 * While the screen is open, an observer registered in onCreate and removed in onDestroy watches
 * for the same account online on other clients and, when one appears, hands off to the splash
 * screen with a label for that client.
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
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.StatusBarHelper;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;
import com.evtenia.dingdinglaoshi.view.MyRadioGroup;
import com.evtenia.dingdinglaoshi.view.SimpleRatingBar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CoachEvaluateActivity extends AppCompatActivity  {

    private SimpleRatingBar ratingBar;
    private MyRadioGroup evaluateGroup;
    private Button submitButton;;
    private LoadingDialog loadingDialog;

    /**
     * Both values come from the launch extras. A length of 0 means the caller did not know the
     * session length, and submit() then tries to fill it from stored preferences.
     */
    private String drawingId;
    private int length = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarHelper.setTranslucentStatus(getWindow());
        setContentView(R.layout.activity_coach_evaluate);
        // With no extras at all, drawingId stays null and length stays 0.
        if (getIntent().getExtras() != null) {
            drawingId = getIntent().getExtras().getString("drawing_id");
            length = getIntent().getExtras().getInt("length");
        }

        submitButton = (Button) findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(v);
            }
        });

        ratingBar = (SimpleRatingBar) findViewById(R.id.rating_bar);
        evaluateGroup = (MyRadioGroup) findViewById(R.id.rg_evaluate);

        loadingDialog = new LoadingDialog(this);

        // The observer is registered with true here and must be unregistered with false and the
        // same instance in onDestroy, or it would outlive the screen.
        NIMClient.getService(AuthServiceObserver.class).observeOtherClients(onlineObserver, true);
    }

    /**
     * Extra keys written here must match the ones onCreate reads; passing a length of 0 defers the
     * length to the preference fallback in submit().
     */
    public static void start(Activity context, String drawing_id, int length) {
        Intent intent = new Intent(context, CoachEvaluateActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("drawing_id", drawing_id);
        bundle.putInt("length", length);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public void submit(View v) {
        // The rating is cast to int, so a bar showing 0.5 stars counts as 0 and is rejected below;
        // the star check runs before the evaluation check, so the user sees one error at a time.
        int score = (int) ratingBar.getRating();
        int evaluate = getSelectedEvaluate();
        if (score <= 0) {
            ToastUtils.showToast(R.string.evaluate_star_error);
            return;
        }
        if (evaluate <= 0) {
            ToastUtils.showToast(R.string.please_evaluate_coach);
            return;
        }
        // The stored length is only used when the stored drawing id matches this screen's id, so a
        // length kept from a different session is never sent.
        if (length == 0) {
            String id = UserPrefs.getInstance().getDrawingId();
            if (TextUtils.equals(id, drawingId)) {
                length = UserPrefs.getInstance().getCoachLength();
            }
        }

        // The dialog is shown before the request starts, and both callbacks dismiss it.
        loadingDialog.show();
        loadingDialog.setLoadingText("正在提交...");
        // teacher_score carries the 6 to 12 code from getSelectedEvaluate, while star carries the
        // truncated star count.
        Map<String, String> map = new HashMap<>();
        map.put("login", UserPrefs.getInstance().getUserId());
        map.put("passwd", UserPrefs.getInstance().getYxToken());
        map.put("drawing_id", drawingId);
        map.put("teacher_score", "" + evaluate);
        map.put("length", "" + length);
        map.put("star", "" + score);

        UploadService.getInstance().sendRequest(ApiUrls.FINISH_CONFERENCE_URL, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // A result code of 0 is treated as success and closes the screen; any other code
                // leaves the screen open so the user can resubmit.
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

    /**
     * Maps the checked radio button to a fixed code, for example rb_ok gives 8 and rb_exception3
     * gives 12. It returns -1 when nothing is checked or the id is not listed, which submit()
     * rejects with a toast.
     */
    private int getSelectedEvaluate() {
        int checkedId = evaluateGroup.getCheckedRadioButtonId();
        int teacher_score = -1;
        switch (checkedId) {
            case R.id.rb_discontent1:
                teacher_score = 6;
                break;
            case R.id.rb_discontent2:
                teacher_score = 7;
                break;
            case R.id.rb_ok:
                teacher_score = 8;
                break;
            case R.id.rb_satisfy:
                teacher_score = 9;
                break;
            case R.id.rb_exception1:
                teacher_score = 10;
                break;
            case R.id.rb_exception2:
                teacher_score = 11;
                break;
            case R.id.rb_exception3:
                teacher_score = 12;
                break;
        }

        return teacher_score;
    }

    /**
     * Only the first reported client is inspected. Its type code picks one of the labels in the
     * switch, and unlisted types keep the generic label. Types 4 and 64 share a label, and an
     * empty or null list is ignored.
     */
    private Observer<List<OnlineClient>> onlineObserver = new Observer<List<OnlineClient>>() {
        @Override
        public void onEvent(List<OnlineClient> onlineClients) {
            if (onlineClients != null && !onlineClients.isEmpty()) {
                OnlineClient client = onlineClients.get(0);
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
                }
                SplashActivity.startWithKickOther(CoachEvaluateActivity.this, true, clientName);

            }
        }
    };

    @Override
    protected void onDestroy() {
        // The observer is unregistered before super.onDestroy(); the dialog is then dismissed and
        // nulled, which is why the request callbacks check it for null.
        NIMClient.getService(AuthServiceObserver.class).observeOtherClients(onlineObserver, false);
        super.onDestroy();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
