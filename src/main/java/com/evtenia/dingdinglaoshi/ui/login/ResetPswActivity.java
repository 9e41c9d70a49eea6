/*
 * Sets a new password for a verified phone number, using the phone and token passed in the launch
 * extras. onCreate stores both in fields. The next-step click checks the entered password against
 * the confirmation field and posts password, phone and token to the change-password endpoint. On
 * code 0 the app restarts through SplashActivity for a fresh login and this screen finishes.
 */
package com.evtenia.dingdinglaoshi.ui.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.SplashActivity;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.BaseResult;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

public class ResetPswActivity extends BaseActivity implements View.OnClickListener {

    private EditText phoneInput;//密码
    private EditText confirmPasswordInput;

    private String userPhone;
    private String resetToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_psw);
        setTitleRes(R.string.reset_psw);
        phoneInput = (EditText) findViewById(R.id.phone);
        confirmPasswordInput = (EditText) findViewById(R.id.et_confirm_password);
        findViewById(R.id.next_step).setOnClickListener(this);

        Bundle extras = getIntent().getExtras();
        // Missing keys give null here; the "" + concatenation at send time turns such a value into
        // the text "null".
        userPhone = extras.getString("phone");

        resetToken = extras.getString("token");
    }


    @Override
    public void onClick(View v) {
        // The text of phoneInput is used as the new password, trimmed.
        final String phones = phoneInput.getText().toString().trim();
        // The checks are length, then spaces, then match. For example, "abc12" (5 chars) is
        // rejected, and "abc 123" passes the length check but fails on the space.
        if (phones.length() < 6) {
            ToastUtils.showToast(R.string.password_must_greater_six);
        } else if (phones.contains(" ")) {
            ToastUtils.showToast(R.string.password_cannot_space);
        } else {
            String confirmPsw = confirmPasswordInput.getText().toString().trim();
            // Both sides are trimmed before comparing, so "abc123 " and "abc123" count as equal.
            if (!TextUtils.equals(phones, confirmPsw)) {
                ToastUtils.showToast(R.string.password_not_common);
            } else {
                Map<String, String> map = new HashMap<>();
                map.put("password", "" + phones);//新密码，由用户输入。
                map.put("phone", "" + userPhone);//手机号
                map.put("token", "" + resetToken);//token

                UploadService.getInstance().sendRequest(ApiUrls.CHANGEPASSWORD, map, new ResultCallback() {

                    @Override
                    public void onSuccess(int requestId, String response) {
                        BaseResult result = GsonUtils.fromJson(response, BaseResult.class);
                        if (result == null) {
                            ToastUtils.showToast(R.string.connect_error);
                        } else {
                            // The server's error_msg is shown for every parsed result, including
                            // success.
                            ToastUtils.showToast(getApplicationContext(), result.getError_msg());
                            if (result.getCode() == 0) {
                                SplashActivity.startWithReLogin(ResetPswActivity.this, false, true);
                                // Finishing after the start removes the reset screen from the back
                                // stack.
                                finish();
                            }
                        }

                    }

                    @Override
                    public void onFail(int requestId, Exception e) {
                        ToastUtils.showToast(R.string.connect_error);
                    }
                });
            }
        }
    }

}
