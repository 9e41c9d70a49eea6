/*
 * Settings screen that shows the app version, a new-version marker and the combined size of two
 * cache locations, and routes each row's click through onClick to cache clearing, update checking,
 * password change, the agreement page, account deletion or logout. Logout and cache clearing first
 * open a confirm dialog, and its listener acts only when the tapped view is R.id.confirm. Logout
 * is split in two steps: session state is reset at once, and a Handler moves to the splash screen
 * one second later. onDestroy removes that pending step and dismisses the loading dialog, so
 * neither outlives the activity.
 */
package com.evtenia.dingdinglaoshi.ui.mine;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.SplashActivity;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.service.KeepLiveService;
import com.evtenia.dingdinglaoshi.ui.live.VideoCourseAddActivity;
import com.evtenia.dingdinglaoshi.ui.login.UserAgreementPolicyActivity;
import com.evtenia.dingdinglaoshi.update.UpdateInfo;
import com.evtenia.dingdinglaoshi.update.UpdateManager;
import com.evtenia.dingdinglaoshi.utils.FileUtils;
import com.evtenia.dingdinglaoshi.utils.TextUtil;
import com.evtenia.dingdinglaoshi.utils.DialogUtils;
import com.evtenia.dingdinglaoshi.utils.LoginSessionHelper;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.utils.AppUtils;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;

import java.io.File;
import java.util.Map;

/**
 * 设置
 */

public class SettingActivity extends BaseActivity implements View.OnClickListener {

	private TextView tvExit;
	private TextView tvVersion;
	private TextView tvWipe;
	private View llWipe;
	private View llUpdate;
	private View llChangePassword;
	private ImageView ivNew;
	private View llBindEmos;
	private View llAddCourse;
	private View llAgreement;
	private View llAccountDelete;
	/**
	 * Created lazily on the first logout and reused after that; onDestroy dismisses it and drops
	 * the reference.
	 */
	private LoadingDialog loadingDialog;

	/**
	 * Created during construction, so it is bound to the main looper and the delayed logout step
	 * runs on the UI thread; onDestroy sets it to null after clearing it.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		initViews();

		// The label shows the sum of the directory at FileUtils.cacheDirPath and the context cache
		// dir, formatted once, so the user sees a single total for both locations.
		long fileSize = FileUtils.getFileSize(new File(FileUtils.cacheDirPath));
		long cacheSize = FileUtils.getFileSize(getCacheDir());
		tvWipe.setText(FileUtils.formatFileSize(fileSize + cacheSize));
	}

	private void initViews() {
		setTitleRes(R.string.setting);
		tvExit = (TextView) findViewById(R.id.tv_exit);
		tvWipe = (TextView) findViewById(R.id.tv_wipe);
		ivNew = (ImageView) findViewById(R.id.iv_new);
		llUpdate = findViewById(R.id.ll_update);
		llWipe = findViewById(R.id.ll_wipe);
		llChangePassword = findViewById(R.id.ll_change_password);
		tvVersion = (TextView) findViewById(R.id.tv_version);
		llBindEmos = findViewById(R.id.ll_bind_emos);
		llAddCourse = findViewById(R.id.ll_add_course);
		llAgreement = findViewById(R.id.ll_agreement);
		llAccountDelete = findViewById(R.id.ll_account_delete);

		tvExit.setOnClickListener(this);
		llUpdate.setOnClickListener(this);
		llWipe.setOnClickListener(this);
		llChangePassword.setOnClickListener(this);
		llBindEmos.setOnClickListener(this);
		llAddCourse.setOnClickListener(this);
		llAgreement.setOnClickListener(this);
		llAccountDelete.setOnClickListener(this);

		// The marker is shown only while UserPrefs reports a newer version.
		ivNew.setVisibility(UserPrefs.getInstance().isNewVersion() ?
				View.VISIBLE : View.GONE);
		tvVersion.setText("v" + AppUtils.getVersionName(this));

		// Password change is offered only when either the stored account or the stored phone
		// passes isMobileNumber; the click handler repeats the same choice to pick which number to
		// pass on.
		if(TextUtil.isMobileNumber(UserPrefs.getInstance().getUserAccount())
				|| TextUtil.isMobileNumber(UserPrefs.getInstance().getPhoneNum())) {
			llChangePassword.setVisibility(View.VISIBLE);
		} else {
			llChangePassword.setVisibility(View.GONE);
		}
		// Both rows are hidden here, so their click branches below fire only if something makes
		// these views visible again.
		llBindEmos.setVisibility(View.GONE);
		llAddCourse.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.tv_exit) {
			DialogUtils.showConfirmDialog(this, "您确定要退出当前用户吗？", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(R.id.confirm == v.getId()) {
						logout();
					}
				}
			});
		} else if(v.getId() == R.id.ll_update) {
			checkUpdate();
		} else if(v.getId() == R.id.ll_wipe) {
			DialogUtils.showConfirmDialog(this, "确定要清除缓存吗？", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(v.getId() == R.id.confirm) {
						clearCache();
					}
				}
			});
		} else if(v.getId() == R.id.ll_change_password) {
			// Prefers the account when it is a mobile number and falls back to the phone; if
			// neither qualifies, the tap opens nothing.
			String account = UserPrefs.getInstance().getUserAccount();
			if(!TextUtil.isMobileNumber(account)) {
				account = UserPrefs.getInstance().getPhoneNum();
			}
			if(TextUtil.isMobileNumber(account)) {
				ChangePSWActivity.start(this, account);
			}
		} else if(v.getId() == R.id.ll_bind_emos) {
			BindEmosActivity.start(SettingActivity.this, UserPrefs.getInstance().getPhoneNum());
		} else if(v.getId() == R.id.ll_add_course) {
			openCourseAdd();
		} else if(v.getId() == R.id.ll_agreement) {
			UserAgreementPolicyActivity.start(this);
		} else if(v.getId() == R.id.ll_account_delete) {
			UserAccountDeleteActivity.start(this);
		}
	}

	private void openCourseAdd() {
		VideoCourseAddActivity.start(this);
	}

	/**
	 * 清除缓存
	 */
	private void clearCache() {
		// Both locations are deleted and then measured again, so the label shows whatever actually
		// remains rather than assuming zero.
		FileUtils.deleteFile(FileUtils.cacheDirPath, true);

		FileUtils.deleteFile(getCacheDir().getAbsolutePath(), true);

		long fileSize = FileUtils.getFileSize(new File(FileUtils.cacheDirPath));
		long cacheSize = FileUtils.getFileSize(getCacheDir());
		tvWipe.setText(FileUtils.formatFileSize(fileSize + cacheSize));
	}

	/**
	 * 检测版本
	 */
	private void checkUpdate() {

		// The login parameters are reused as the request parameters; UpdateManager sends the check
		// to the version URL and handles whatever comes back.
		Map<String, String> params = UserPrefs.getInstance().getLoginParams();

		UpdateInfo updateInfo = new UpdateInfo();
		updateInfo.setParams(params);
		updateInfo.setUrl(ApiUrls.getUrl(ApiUrls.PRI_CHECK_VERSION));
		UpdateManager.getInstance().checkUpdate(updateInfo);
	}

	/**
	 * 退出登录
	 */
	private void logout() {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this);
		}
		loadingDialog.show();
		loadingDialog.setLoadingText("正在退出");
		// Session, keep-alive service and login flag are all reset before the delay, so the user
		// is already logged out even if the activity is destroyed before the delayed step runs.
		LoginSessionHelper.clearSession();
		KeepLiveService.stopKeepLive(this);
		UserPrefs.getInstance().setUserLogin(false);

		// After 1000 ms the dialog is closed and SplashActivity.startWithReLogin leads back to
		// login; the delay keeps the "正在退出" dialog visible for that second.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				SplashActivity.startWithReLogin(SettingActivity.this, false, true);
			}
		}, 1000L);
	}

	@Override
	protected void onDestroy() {
		if (handler != null) {
			// Passing null removes every pending callback, including the delayed logout step, so
			// it never starts SplashActivity from a destroyed activity.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}

		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}

		super.onDestroy();
	}
}
