/*
 * Resets a password with an SMS code. requestToken asks ApiUrls.GETSMS to text a code to the
 * phone, and startCountdown then locks the get-code button for 90 seconds while timerHandler
 * rewrites its label every second. The Next button is enabled only while the code field holds
 * exactly 4 characters. onClick checks the phone, the password length, spaces and the
 * confirmation, then resetPassword posts phone, code and password to ApiUrls.CHANGEPASSWORD. On
 * code 0 the new password is saved in UserPrefs and the screen closes. Pending LOGIN_FAIL messages
 * are the shared state that tells the phone watcher whether a countdown is running.
 */
package com.evtenia.dingdinglaoshi.ui.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.BaseResult;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.TextUtil;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import java.util.HashMap;
import java.util.Map;

/*
修改密码
 */
public class ChangePSWActivity extends BaseActivity implements View.OnClickListener{

    private EditText phoneInput;
    private EditText tokenInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;

    private Button nextButton;
    private Button tokenButton;

    private String phone;

    /**
     * Seconds left on the resend label; startCountdown resets it to 90 and each LOGIN_FAIL tick
     * lowers it by one.
     */
    private int countdown = 90;

    public static void start(Activity act , String phone){
        Intent intent = new Intent(act , ChangePSWActivity.class);
        intent.putExtra("phone" , phone);
        act.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_psw);

        if(getIntent() != null){
            phone = getIntent().getStringExtra("phone");
        }

        initTitleBar();

        // The watchers set up in initTitleBar use tokenButton and nextButton, which are only
        // assigned at the end of that method. Text changes must therefore wait until it returns.
        // This setText also runs the phone watcher, which enables the get-code button when the
        // number is valid.
        phoneInput.setText(phone);

    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar() {

        setTitleRes(R.string.change_psw);

        phoneInput = (EditText) findViewById(R.id.phone);
        tokenInput = (EditText)findViewById(R.id.token);
        passwordInput = (EditText) findViewById(R.id.et_password);
        confirmPasswordInput = (EditText)findViewById(R.id.et_confirm_password);

        tokenInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Exactly 4 characters enable Next; "123" or "12345" leave it disabled.
                if(s.length() == 4){
                    nextButton.setEnabled(true);
                }else {
                    nextButton.setEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The get-code button is enabled only for a valid mobile number with no pending
                // LOGIN_FAIL tick. Editing the number during a countdown therefore cannot
                // re-enable it early.
                if(TextUtil.isMobileNumber(s.toString())
                        && !timerHandler.hasMessages(LOGIN_FAIL)){
                    tokenButton.setEnabled(true);
                }else{
                    tokenButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        tokenButton = (Button) findViewById(R.id.gettoken);
        tokenButton.setOnClickListener(this);
        nextButton = (Button) findViewById(R.id.next_step);
        nextButton.setOnClickListener(this);

    }

    /**
     * Returns the trimmed content; here it is used only by the get-code click, while next-step
     * reads its fields inline.
     */
    public String readText(EditText textView) {
        return textView.getText().toString().trim();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gettoken:
                String phones = readText(phoneInput);
                if(TextUtil.isMobileNumber(phones)){
                    requestToken(phones);
                }else {
                    ToastUtils.showToast(R.string.input_normal_phone_num);
                }

                break;
            case R.id.next_step:
                String phoneNum = phoneInput.getText().toString().trim();

                if (!TextUtil.isMobileNumber(phoneNum)) {
                    ToastUtils.showToast(R.string.input_normal_phone_num);
                    break;
                }

                String password = passwordInput.getText().toString().trim();
                // The checks run on trimmed text. "  abc12  " becomes "abc12", which has 5
                // characters and is rejected. "abc 123" passes the length check but fails the
                // inner-space check.
                if (password.length() < 6) {
                    ToastUtils.showToast(R.string.password_must_greater_six);
                    break;
                }
                if (password.contains(" ")) {
                    ToastUtils.showToast(R.string.password_cannot_space);
                    break;
                }
                String confirmPsw = confirmPasswordInput.getText().toString().trim();
                // Both trimmed entries must match character for character, so "abc123" against
                // "abc124" is rejected.
                if (!TextUtils.equals(password, confirmPsw)) {
                    ToastUtils.showToast(R.string.password_not_common);
                    break;
                }

                // The code is not re-checked here, because Next is only enabled while this field
                // has 4 characters.
                String tokenNum = tokenInput.getText().toString().trim();

                resetPassword(phoneNum ,tokenNum , password);

                break;
            default:
                break;
        }
    }

    /*
    重置密码
     */
    private void resetPassword(String phoneNum , String tokenNum , final String password){
        Map<String,String> map = new HashMap<>();
        map.put("password" , ""+password);
        map.put("phone",""+phoneNum);
        map.put("token",""+tokenNum);

        UploadService.getInstance().sendRequest(ApiUrls.CHANGEPASSWORD, map, new ResultCallback() {
            @Override
            public void onSuccess(int i, String s) {

                BaseResult baseResult = GsonUtils.fromJson(s , BaseResult.class);
                if(baseResult == null){
                    ToastUtils.showToast(R.string.connect_error);
                }else {
                    // The server message is shown on both success and failure. Only on code 0 is
                    // the stored password replaced and the screen closed.
                    ToastUtils.showToast(baseResult.getError_msg());
                    if(baseResult.getCode() == 0){
                        UserPrefs.getInstance().setUserPassword(password);
                        finish();
                    }
                }
            }

            @Override
            public void onFail(int i, Exception e) {
                ToastUtils.showToast(R.string.connect_error);
            }
        });

    }

    /*
     重新获取验证码
     */
    public void requestToken(String phone){
        // The button is disabled at once, so repeated taps cannot send duplicate requests. Every
        // failure path re-enables it, while success leaves it to startCountdown.
        tokenButton.setEnabled(false);
        Map<String,String> map = new HashMap<>();
        map.put("phone",phone);

        UploadService.getInstance().sendRequest(ApiUrls.GETSMS, map, new ResultCallback() {
            @Override
            public void onSuccess(int i, String s) {
                BaseResult baseResult = GsonUtils.fromJson(s , BaseResult.class);
                if(baseResult == null){
                    tokenButton.setEnabled(true);
                    ToastUtils.showToast(R.string.get_sms_fail);
                }else if(baseResult !=null && baseResult.getCode() ==0){

                    ToastUtils.showToast(R.string.get_sms_success);

                    startCountdown();
                }else {
                    tokenButton.setEnabled(true);
                    ToastUtils.showToast(baseResult.getError_msg());
                }

            }

            @Override
            public void onFail(int i, Exception e) {
                ToastUtils.showToast(R.string.get_sms_fail);
                tokenButton.setEnabled(true);
            }
        });

    }

    /**
     * 倒计时
     */

    private void startCountdown(){

        // timerHandler becomes null in onDestroy, so a late success callback returns here without
        // touching the views or the timer.
        if (timerHandler == null) {
            return;
        }

        // Dropping any earlier tick chain stops two chains from lowering countdown twice per
        // second.
        timerHandler.removeMessages(LOGIN_FAIL);

        countdown = 90;
        tokenButton.setEnabled(false);
        tokenButton.setText("重新获取（" + countdown + "秒）");
        // The first tick fires after one second. handleMessage reposts itself, so the ticks
        // continue until they are removed.
        timerHandler.sendEmptyMessageDelayed(LOGIN_FAIL, 1000);

        // After 90 seconds this stops the tick chain and restores the button. The label runs 90,
        // 89, and so on down to about 1, then changes to the get-again text.
        timerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                timerHandler.removeMessages(LOGIN_FAIL);

                tokenButton.setEnabled(true);
                tokenButton.setText(R.string.get_sms_again);
            }
        }, 90 * 1000);
    }


    private Handler timerHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == LOGIN_FAIL) {

                // Each tick lowers the count, refreshes the label and schedules the next tick one
                // second later.
                --countdown;
                tokenButton.setText("重新获取（" + countdown + "秒）");

                sendEmptyMessageDelayed(LOGIN_FAIL, 1000);
            }
        }

        ;
    };

    /**
     * The message code for countdown ticks; the phone watcher checks hasMessages with it.
     */
    private static final int LOGIN_FAIL = 11;


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the pending ticks and the 90-second reset runnable, so neither runs against a
        // destroyed screen.
        if (timerHandler != null) {
            timerHandler.removeCallbacksAndMessages(null);
            timerHandler = null;
        }
    }




}
