/*
 * Binds a phone number and a password to the signed-in account. The user asks for an SMS code,
 * types the 4-character code, a password and its confirmation, then submits them together with the
 * stored login parameters. After a code is sent, a 90-second countdown runs on the handler:
 * message 11 ticks once a second and a delayed runnable ends it. The phone watcher checks
 * handler.hasMessages(11), so the get-code button stays disabled while the countdown runs. On
 * server code 0 the phone is saved to UserPrefs and RESULT_OK is returned.
 */
package com.evtenia.dingdinglaoshi.ui.login;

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

public class BindPhoneActivity extends BaseActivity implements View.OnClickListener {
	private EditText phoneEdit,tokenEdit, passwordEdit, confirmPasswordEdit;

	private Button nextButton, getTokenButton;

	private String phone;

	/**
	 * Seconds shown on the get-code button; reset to 90 by startCountdown.
	 */
	private int countdown = 90;
	public static void start(Activity activity, int requestCode) {
		Intent intent = new Intent(activity, BindPhoneActivity.class);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Each message 11 decrements the count and posts another, so the loop runs until something
	 * removes message 11; after three ticks the button shows 87.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 11) {
				countdown--;
				getTokenButton.setText("重新获取（" + countdown + "秒）");
				sendEmptyMessageDelayed(11, 1000);
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_phone);
		// The "phone" extra is optional and start() never sets it, so phone may be null.
		if(getIntent()!=null){
			this.phone=getIntent().getStringExtra("phone");
		}
		initTitleBar();

		// Set after the watchers are attached, so a valid prefilled number enables the get-code
		// button.
		phoneEdit.setText(phone);
	}

	private void initTitleBar() {
		setTitleRes(R.string.bind_phone);

		phoneEdit = (EditText) findViewById(R.id.phone);
		tokenEdit = (EditText) findViewById(R.id.token);
		passwordEdit = (EditText) findViewById(R.id.et_password);
		confirmPasswordEdit = (EditText) findViewById(R.id.et_confirm_password);
		tokenEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Submit is enabled only at exactly four characters.
				if (s.length() == 4)
					nextButton.setEnabled(true);
				else
					nextButton.setEnabled(false);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		phoneEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (TextUtil.isMobileNumber(s.toString()) && !handler.hasMessages(11))
					getTokenButton.setEnabled(true);
				else
					getTokenButton.setEnabled(false);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		getTokenButton = (Button) findViewById(R.id.gettoken);
		getTokenButton.setOnClickListener(this);

		nextButton = (Button) findViewById(R.id.next_step);
		nextButton.setOnClickListener(this);
	}

	public String getText(EditText v) {
		return v.getText().toString().trim();
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gettoken:
			String phones = getText(phoneEdit);
			if (TextUtil.isMobileNumber(phones)) {
				requestSmsCode(phones);

			} else {
				ToastUtils.showToast(R.string.input_normal_phone_num);
			}
			break;

		case R.id.next_step:

			// Checks run in order (phone, length of 6 or more, spaces, match) and stop at the
			// first failure.
			String phoneNum = phoneEdit.getText().toString().trim();
			if (!TextUtil.isMobileNumber(phoneNum)) {
				ToastUtils.showToast(R.string.input_normal_phone_num);
				return;
			}
			String password = passwordEdit.getText().toString().trim();
			if(password.length()<6){
				ToastUtils.showToast(R.string.password_must_greater_six);
				return;
			}
			// Runs after trim, so only spaces inside the password are caught.
			if(password.contains(" ")){
				ToastUtils.showToast(R.string.password_cannot_space);
				return;
			}

			String confirmPsw = confirmPasswordEdit.getText().toString().trim();
			if(!TextUtils.equals(password,confirmPsw)){
				ToastUtils.showToast(R.string.password_not_common);
				return;
			}
			String tokenNum = tokenEdit.getText().toString().trim();

			bindPhone(phoneNum,tokenNum,password);
			
			break;
		}

	}

	private void bindPhone(final String phoneNum, String tokenNum, String password) {
		// Builds on the stored login parameters and adds the new password, phone and SMS token.
		Map<String, String> map = UserPrefs.getInstance().getLoginParams();
		map.put("password","" + password);
		map.put("phone","" + phoneNum);
		map.put("token","" + tokenNum);
		UploadService.getInstance().sendRequest(ApiUrls.PUT_USER_DATA_URL, map,
				new ResultCallback() {

					@Override
					public void onSuccess(int requestId, String response) {
						BaseResult result = GsonUtils.fromJson(response,
								BaseResult.class);
						if (result == null) {
							ToastUtils.showToast(R.string.connect_error);
						} else {
							// The server message is toasted for every parsed reply; only code 0
							// saves the phone and closes the screen.
							ToastUtils.showToast(result.getError_msg());
							if(result.getCode() == 0){
								UserPrefs.getInstance().setPhoneNum(phoneNum);
								BindPhoneActivity.this.setResult(Activity.RESULT_OK);
								BindPhoneActivity.this.finish();
							}
						}
					}

					@Override
					public void onFail(int requestId, Exception exp) {
						ToastUtils.showToast(R.string.connect_error);
					}
				});
	}

	public void requestSmsCode(String phone) {
		// Disabled for the duration of the request; each failure path enables it again, and
		// success hands it to the countdown.
		getTokenButton.setEnabled(false);
		Map<String, String> map = new HashMap<>();
		map.put("phone", phone);
		UploadService.getInstance().sendRequest(ApiUrls.GETSMS, map,
				new ResultCallback() {

					@Override
					public void onSuccess(int requestId, String response) {
						BaseResult result = GsonUtils.fromJson(response,
								BaseResult.class);
						if (result == null) {
							ToastUtils.showToast(R.string.get_sms_fail);
							getTokenButton.setEnabled(true);
						} else if (result != null && result.getCode() == 0) {
							ToastUtils.showToast(R.string.get_sms_success);
							startCountdown();

						} else {
							getTokenButton.setEnabled(true);
							ToastUtils.showToast(result.getError_msg());
						}
					}

					@Override
					public void onFail(int requestId, Exception exp) {
						ToastUtils.showToast(R.string.get_sms_fail);
						getTokenButton.setEnabled(true);
					}
				});

	}

	private void startCountdown() {
		if (handler == null) {
			return;
		}
		// Drops any pending tick so a second call does not make two loops count down together.
		handler.removeMessages(11);

		countdown = 90;
		getTokenButton.setEnabled(false);
		getTokenButton.setText("重新获取（" + countdown + "秒）");
		handler.sendEmptyMessageDelayed(11, 1000);
		// Ends the countdown after 90000 ms, about 90 ticks; removeMessages(11) does not cancel
		// this runnable.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				handler.removeMessages(11);
				getTokenButton.setEnabled(true);
				getTokenButton.setText("重新获取");
			}
		}, 90000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Clearing every callback stops the ticks and the end runnable from touching views after
		// destroy; a null handler makes a late startCountdown return early.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}

}
