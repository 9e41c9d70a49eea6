/*
 * SMS verification step of registration: the user enters the code, which is added as token to the
 * incoming bundle before RegisterGradeActivity opens. A 90-second countdown on the resend button
 * starts on creation and again after each successful resend. A repeating handler message drives
 * it, and one delayed runnable ends it. A receiver closes the screen when registration finishes,
 * and onDestroy unregisters it and clears the handler.
 */
package com.evtenia.dingdinglaoshi.ui.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.BaseResult;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import java.util.HashMap;
import java.util.Map;

public class RegisterTokenActivity extends BaseActivity implements View.OnClickListener {
    private TextView resendButton;
    private EditText tokenInput;
    private Bundle extras;
    private TokenReceiver receiver;
    public static void start(Activity activity, Bundle bundle) {
        Intent intent = new Intent(activity, RegisterTokenActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extras = getIntent().getExtras();
        setContentView(R.layout.activity_register_token);
        setTitleRes(R.string.register);
        resendButton = (TextView) findViewById(R.id.getTokenAgain);
        resendButton.setOnClickListener(this);
        tokenInput = (EditText) findViewById(R.id.token);
        receiver = new TokenReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(UserPrefs.finishAction);
        registerReceiver(receiver,filter);
        initTitleBar();
    }
    /**
     * An empty code only shows a toast; the bundle is changed in place, so the same instance
     * carries the token onward.
     */
    public void nextStepClick(View view) {
        String tokens = tokenInput.getText().toString().trim();
        if (TextUtils.isEmpty(tokens)) {
            ToastUtils.showToast(R.string.please_input_token);
        } else {
            if (extras != null) {
                extras.putString("token", tokens);
                RegisterGradeActivity.start(this, extras);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.getTokenAgain:
                if (extras != null) {
                    // The user_name extra is used as the phone number for the resend request.
                    sendVerificationCode(extras.getString("user_name"));
                }
                break;
        }
    }
    // starts the 90 second countdown before a new code can be requested
    private void initTitleBar() {
        // countdownHandler is null only after onDestroy, so a late SMS response can't restart the
        // countdown on a destroyed screen.
        if (countdownHandler == null) {
            return;
        }
        // Removing pending ticks first keeps a restart from running two tick chains at once.
        countdownHandler.removeMessages(12);
        countdown = 90;
        resendButton.setEnabled(false);
        resendButton.setText("重新获取验证码（" + countdown + "秒）");
        // Each tick lowers the count by one and reschedules itself, so after the first second the
        // label reads 89.
        countdownHandler.sendEmptyMessageDelayed(12, 1000);
        // After 90000 ms this runnable stops the ticks and re-enables the button, replacing the
        // countdown label.
        countdownHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                countdownHandler.removeMessages(12);
                resendButton.setEnabled(true);
                resendButton.setText(R.string.get_sms_again);
            }
        }, 90000);
    }
    private int countdown = 90;
    /**
     * Built without an explicit Looper, so it runs on the thread that builds the activity; 12 is
     * the only message code it handles.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 12:
                    countdown--;
                    resendButton.setText("重新获取验证码（" + countdown + "秒）");
                    sendEmptyMessageDelayed(12, 1000);
                    break;
            }
        }
    };
    public void sendVerificationCode(String phone) {
        // Disabled while the request is pending; each failure path re-enables it, and success
        // keeps it disabled through the new countdown.
        resendButton.setEnabled(false);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("phone", "" + phone);
        UploadService.getInstance().sendRequest(ApiUrls.GETSMS, parameters, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String responseResult) {
                BaseResult baseResult = GsonUtils.fromJson(responseResult, BaseResult.class);
                if (baseResult == null) {
                    resendButton.setEnabled(true);
                    ToastUtils.showToast(R.string.get_sms_fail);
                } else {
                    if (baseResult.getCode() == 0) {
                        ToastUtils.showToast(R.string.get_sms_success);
                        initTitleBar();
                    } else {
                        resendButton.setEnabled(true);
                        ToastUtils.showToast(baseResult.getError_msg());
                    }
                }
            }

            @Override
            public void onFail(int requestId, Exception exception) {
                resendButton.setEnabled(true);
                ToastUtils.showToast(R.string.get_sms_fail);
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        extras = null;
        if( receiver!=null){
            unregisterReceiver(receiver);
        }
        if(countdownHandler!=null){
            // Dropping all queued ticks and the ending runnable keeps them from touching views
            // after destruction.
            countdownHandler.removeCallbacksAndMessages(null);
            countdownHandler = null;
        }
    }
    private class TokenReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only action 150, sent by RegisterGradeActivity after a successful registration,
            // finishes this screen.
            if(intent.getIntExtra("action",0) == 150){
                finish();
            }
        }
    }
}
