/*
 * First step of password recovery: the user asks for an SMS code for a valid phone number, enters
 * the 4-character code, and moves on. The code is not checked here; the phone and code go to
 * ResetPswActivity in a Bundle. The countdown works as in binding: message 11 on the handler ticks
 * every second and a runnable posted for 90000 ms ends it. The phone watcher checks for a pending
 * tick so the get-code button stays disabled while it runs.
 */
package com.evtenia.dingdinglaoshi.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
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
import com.evtenia.dingdinglaoshi.utils.ActivityNavigator;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.TextUtil;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

public class ForgetPSWActivity extends BaseActivity implements View.OnClickListener {
	private EditText phoneEdit,tokenEdit;

	private Button nextButton,getTokenButton;

	public static void start(Activity activity) {
		Intent intent = new Intent(activity, ForgetPSWActivity.class);
		activity.startActivity(intent);
	}
	
	/**
	 * Seconds left on the resend button; reset to 90 by each startCountdown.
	 */
	private int countdown = 90;

	/**
	 * Message 11 decrements the count and reposts itself every 1000 ms until removeMessages(11)
	 * stops it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 11) {
				countdown--;
				getTokenButton.setText("重新获取（"+countdown+"秒）");
				sendEmptyMessageDelayed(11, 1000);
			}
		}

	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_psw);
		initTitleBar();
	}

	private void initTitleBar() {
		setTitleRes(R.string.password_recovery);
		

		phoneEdit = (EditText) findViewById(R.id.phone);
		tokenEdit = (EditText) findViewById(R.id.token);
		tokenEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Next is enabled only when the code has exactly four characters, the only check
				// the code gets on this screen.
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
				// A valid number enables the button only when no tick is pending, so edits during
				// the countdown cannot re-enable it.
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
			if (TextUtil.isMobileNumber(phones))
				requestSmsCode(phones);
			 else {
				ToastUtils.showToast(R.string.input_normal_phone_num);
			}
			break;

		case R.id.next_step:
			
			String phoneNum = phoneEdit.getText().toString().trim();
			String tokenNum = tokenEdit.getText().toString().trim();
			// Only the phone is checked here; the token goes on as typed.
			if (!TextUtil.isMobileNumber(phoneNum)) {
				ToastUtils.showToast(R.string.input_normal_phone_num);
				return;
			}
			Bundle bundle=new Bundle();
			bundle.putString("phone", phoneNum);
			bundle.putString("token", tokenNum);
			ActivityNavigator.startActivity(this, ResetPswActivity.class, bundle);
			break;
		}
	}

	public void requestSmsCode(String phone) {
		// Disabled while the request runs, then re-enabled on any failure or left to the countdown
		// on code 0.
		getTokenButton.setEnabled(false);
		Map<String, String> map = new HashMap<String, String>();
		map.put("phone", phone);
		UploadService.getInstance().sendRequest(ApiUrls.GETSMS, map,
				new ResultCallback() {

					@Override
					public void onSuccess(int requestId, String response) {
						BaseResult result = GsonUtils.fromJson(response,
								BaseResult.class);
						if (result == null) {
							getTokenButton.setEnabled(true);
							ToastUtils.showToast(R.string.get_sms_fail);
						} else if (result != null && result.getCode() == 0) {
							ToastUtils.showToast(R.string.get_sms_success);
							startCountdown();

						}else {
							getTokenButton.setEnabled(true);
							ToastUtils.showToast(getApplicationContext(), result.getError_msg());
						}
					}

					@Override
					public void onFail(int requestId, Exception exp) {
						getTokenButton.setEnabled(true);
						ToastUtils.showToast(R.string.get_sms_fail);
					}
				});

	}

	private void startCountdown() {
		if (handler == null) {
			return;
		}
		// Drops a pending tick so repeated calls cannot run two countdown loops at once.
		handler.removeMessages(11);
		
		countdown = 90;
		getTokenButton.setEnabled(false);
		getTokenButton.setText("重新获取（"+countdown+"秒）");
		handler.sendEmptyMessageDelayed(11, 1000);
		// Ends the countdown after 90000 ms and restores the plain resend label from resources.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				handler.removeMessages(11);
				getTokenButton.setEnabled(true);
				getTokenButton.setText(R.string.get_sms_again);
			}
		}, 90000);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Clearing every callback stops the ticks and the end runnable after destroy; a null
		// handler makes later startCountdown calls return early.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}

}
