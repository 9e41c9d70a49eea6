/*
 * Collects a post-lesson rating for a coach, made up of a star count from the rating bar and a
 * score mapped from the checked radio option. It posts both with the user id, token and the lesson
 * id taken from the launching intent. While the screen is alive it also watches NIM for other
 * clients of the same account; when one is reported, it starts SplashActivity with a label for
 * that client's platform. The observer is registered in onCreate and removed in onDestroy. submit
 * validates its input before showing the loading dialog and sending the request, and the request's
 * callbacks dismiss the dialog and then either close the screen or show the error.
 */
package com.evtenia.dingdinglaoshi.ui.coach;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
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

public class LiveEvaluateActivity extends AppCompatActivity {
    private SimpleRatingBar ratingBar;
    private MyRadioGroup radioGroup;
    private Button submitButton;
    private LoadingDialog loadingDialog;
    /**
     * Stays null if the intent has no extras, and is still sent as lesson_id in that case.
     */
    private String lessonId;

    private Observer<List<OnlineClient>> clientObserver = new Observer<List<OnlineClient>>() {
        @Override
        public void onEvent(List<OnlineClient> onlineClients) {
            // Only the first reported client decides the label; a null or empty list does nothing.
            if (onlineClients != null && !onlineClients.isEmpty()) {
                OnlineClient onlineClient = onlineClients.get(0);
                String clientName;
                // NIM client type codes
                switch (onlineClient.getClientType()) {
                    // Types 4 and 64 share the same label, and any unlisted type gets the generic
                    // fallback label.
                    case 4:
                        clientName = "电脑端";
                        break;
                    case 16:
                        clientName = "网页端";
                        break;
                    case 2:
                        clientName = "苹果端";
                        break;
                    case 1:
                        clientName = "安卓端";
                        break;
                    case 64:
                        clientName = "电脑端";
                        break;
                    default:
                        clientName = "其他端";
                        break;
                }
                SplashActivity.startWithKickOther(LiveEvaluateActivity.this, true, clientName);
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarHelper.setTranslucentStatus(getWindow());
        setContentView(R.layout.activity_coach_evaluate);
        // getExtras returns null when the intent carries no extras, so the guard avoids a
        // NullPointerException.
        if (getIntent().getExtras() != null) {
            lessonId = getIntent().getExtras().getString("lesson_id");
        }
        ratingBar = (SimpleRatingBar) findViewById(R.id.rating_bar);
        radioGroup = (MyRadioGroup) findViewById(R.id.rg_evaluate);
        submitButton = (Button) findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	submit(v);
            }
        });
        loadingDialog = new LoadingDialog(this);
        // The true argument registers the observer; the matching call with false in onDestroy
        // removes it, and the two must stay paired so the observer does not outlive the activity.
        NIMClient.getService(AuthServiceObserver.class).observeOtherClients(clientObserver, true);
    }

	public void submit(View v) {
		// The rating is truncated, so 3.5 stars sends 3 and anything below 1 becomes 0 and is
		// rejected.
		int star = (int) ratingBar.getRating();
		int score = getEvaluateScore();
		// Stars are checked before the score, so when neither is set only the star message
		// appears.
		if (star <= 0) {
			ToastUtils.showToast(R.string.evaluate_star_error);
		} else if (score <= 0) {
			ToastUtils.showToast(R.string.please_evaluate_coach);
		} else {
			loadingDialog.show();
			loadingDialog.setLoadingText("正在提交...");
			Map<String, String> params = new HashMap<>();
			params.put("login", UserPrefs.getInstance().getUserId());
			params.put("passwd", UserPrefs.getInstance().getYxToken());
			params.put("lesson_id", lessonId);
			// Numbers are concatenated into strings because the parameter map holds only String
			// values.
			params.put("score", score + "");
			params.put("star", star + "");
			UploadService.getInstance().sendRequest(ApiUrls.SCORE_LESSON_URL, params,
					new ResultCallback() {
						@Override
						public void onSuccess(int requestId, String result) {
							// onDestroy sets loadingDialog to null, so a response that arrives
							// after the screen is destroyed skips the dismiss instead of throwing.
							if (loadingDialog != null) {
								loadingDialog.dismiss();
							}
							BaseResult resultObj = GsonUtils.fromJson(result, BaseResult.class);
							// Code 0 closes the screen; any other code shows the server's error
							// message, and code 53 also closes the screen afterwards.
							if (resultObj.getCode() == 0) {
								finish();
							} else {
								ToastUtils.showToast(resultObj.getError_msg());
								if (resultObj.getCode() == 53) {
									finish();
								}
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
	private int getEvaluateScore() {
		// Any checked id not listed below leaves -1, which submit rejects with the
		// please_evaluate_coach message.
		int score = -1;
		switch (radioGroup.getCheckedRadioButtonId()) {
		// Each option maps to a fixed score sent to the server: the three exception options give
		// 10, 11 and 12, ok gives 8, satisfy 9, and the two discontent options 6 and 7; e.g.
		// checking rb_ok sends score 8.
		case R.id.rb_exception1:
			score = 10;
			break;
		case R.id.rb_exception2:
			score = 11;
			break;
		case R.id.rb_exception3:
			score = 12;
			break;
		case R.id.rb_ok:
			score = 8;
			break;
		case R.id.rb_satisfy:
			score = 9;
			break;
		case R.id.rb_discontent1:
			score = 6;
			break;
		case R.id.rb_discontent2:
			score = 7;
			break;
		}
		return score;
	}

	@Override
	protected void onDestroy() {
        // Unregistering before super.onDestroy stops the kick-out handler from starting
        // SplashActivity from a screen that is being torn down.
        NIMClient.getService(AuthServiceObserver.class).observeOtherClients(clientObserver, false);
		super.onDestroy();
		// Dismissing the dialog here avoids leaking its window, and nulling the field is what the
		// callbacks' null checks rely on.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
}
