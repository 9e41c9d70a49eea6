/*
 * Entry screen that either runs a fresh login or hands control back to an app that is already
 * running. A full launch shows the splash layout, explains a kick-out first if one occurred, and
 * then calls tryAutoLogin, which uses the saved credentials or opens LoginActivity with request
 * code 17. The stored account and password are posted to the login URL, and the parsed user is
 * then logged into the NIM service; a 302 failure triggers one token refresh and retry. Success
 * saves the user and opens MainActivity, while each failure returns to LoginActivity. onDestroy
 * clears the handler and the dialog, which the network callbacks check before acting.
 */
package com.evtenia.dingdinglaoshi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.tencent.bugly.crashreport.CrashReport;
import com.evtenia.dingdinglaoshi.bean.UserDetailBean;
import com.evtenia.dingdinglaoshi.bean.UserDetailInfo;
import com.evtenia.dingdinglaoshi.bean.YXTokenBean;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.service.KeepLiveService;
import com.evtenia.dingdinglaoshi.ui.login.LoginActivity;
import com.evtenia.dingdinglaoshi.update.UpdateConfig;
import com.evtenia.dingdinglaoshi.utils.ActivityNavigator;
import com.evtenia.dingdinglaoshi.utils.DialogUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.LoginSessionHelper;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.ShareSceneResolver;
import com.evtenia.dingdinglaoshi.utils.StatusBarHelper;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

public class SplashActivity extends AppCompatActivity {


    /**
     * Created only on the full-launch path of onCreate and set to null in onDestroy; network
     * callbacks return early when it is null, so late responses do nothing after destruction.
     */
    private LoadingDialog loadingDialog;
    /**
     * Carries the delayed start of the login screen; onDestroy removes its pending callbacks and
     * then nulls it.
     */
    private Handler handler = new Handler();

    public SplashActivity() {
    }

    public static void start(Context context, boolean isKickOut) {
        Intent intent = new Intent(context, SplashActivity.class);  //自定义跳转逻辑
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The kick_out extra forces the full-launch path in onCreate and makes handleLaunch show
        // the kick-out dialog before logging in.
        intent.putExtra("kick_out", isKickOut);
        context.startActivity(intent);        // 调用系统跳转方法
    }

    public static void startWithKickOther(Context context, boolean isKickOut, String kickOther) {
        Intent intent = new Intent(context, SplashActivity.class);  //自定义跳转逻辑
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("kick_out", isKickOut);
        // When kick_other is non-empty, it is shown in the dialog as the other client's name, in
        // place of a label derived from the kicked client type.
        intent.putExtra("kick_other", kickOther);
        context.startActivity(intent);        // 调用系统跳转方法
    }

    public static void startWithReLogin(Context context, boolean isKickOut, boolean isReLogin) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);//自定义跳转逻辑
        intent.putExtra("kick_out", isKickOut);
        // re_login matters only in onCreate, where it forces the full-launch path; handleLaunch
        // does not read it.
        intent.putExtra("re_login", isReLogin);
        context.startActivity(intent);        // 调用系统跳转方法
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StatusBarHelper.setTranslucentStatus(getWindow());//设置状态栏
        // The full launch runs when this is the task's first activity or when a kick-out or
        // re-login was requested; otherwise another activity already sits below this one and the
        // splash only forwards and closes.
        if (isTaskRoot() || getIntent().getBooleanExtra("kick_out", false) || getIntent().getBooleanExtra("re_login", false)) {
            setContentView(R.layout.activity_splash);
            loadingDialog = new LoadingDialog(this);
            // Not cancelable, so the user cannot dismiss it while login requests are in flight.
            loadingDialog.setCancelable(false);
            handleLaunch();
        } else {
            // 应用已在运行：按需打开保存的场景页面，然后结束启动页
            if (UpdateConfig.getInstance().isReady()) {
                Logger.logError("Splash has MainActivity");
                String sharePath = UserPrefs.getInstance().getScenePath();
                // When the saved scene path resolves to no activity, only finish runs.
                Class shareActivity = ShareSceneResolver.resolveShareActivity(sharePath);
                if (shareActivity != null) {
                    startActivity(new Intent(this, shareActivity));
                }
            }
            Logger.logError("Splash finish");
            finish();
        }
    }

    // 自动登录
    private void tryAutoLogin() {
        boolean autoLogin = UserPrefs.getInstance().isAutoLogin();
        // Both the auto-login flag and saved credentials are required; if either is missing, the
        // app goes to the login screen.
        if (autoLogin && UserPrefs.getInstance().hasSavedCredentials()) {
            // 自动登录
            loginWithStoredAccount();
        } else {
            // 去登录
            gotoLogin();
        }
    }

    private void handleLaunch() {
        if (getIntent().getBooleanExtra("kick_out", false)) {
            String otherClientAccount = getIntent().getStringExtra("kick_other");
            // With no name passed in, the label comes from the kicked client type: 4, 16 and 32
            // map to the desktop, web and server labels, and any other value maps to the mobile
            // label.
            if (TextUtils.isEmpty(otherClientAccount)) {
                int kickedClient = NIMClient.getService(AuthService.class).getKickedClientType();
                switch (kickedClient) {
                    case 4:
                        otherClientAccount = "电脑端";
                        break;
                    case 16:
                        otherClientAccount = "网页端";
                        break;
                    case 32:
                        otherClientAccount = "服务端";
                        break;
                    default:
                        otherClientAccount = "移动端";
                }
            }

            // The dialog's button leads to tryAutoLogin, but the session clearing and the
            // keep-alive stop below run right away, before the user taps.
            DialogUtils.showMessageDialog(
                    SplashActivity.this,
                    String.format(getString(R.string.kickout_content), otherClientAccount),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tryAutoLogin();
                        }
                    });

            LoginSessionHelper.clearSession();
            KeepLiveService.stopKeepLive(this);

        } else {
            tryAutoLogin();
        }
    }

    // 去登录
    private void gotoLogin() {
        // Waits 1000 ms so the splash stays visible; onDestroy removes this runnable if it is
        // still pending.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 去登录
                LoginActivity.start(SplashActivity.this, 17);
            }
        }, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 17 is the request code that every LoginActivity.start call here uses. RESULT_OK reruns
        // the stored-account login, RESULT_CANCELED closes the splash, and any other result is
        // ignored.
        if (resultCode == RESULT_OK && requestCode == 17) {
            // 登录成功
            loginWithStoredAccount();
        } else if (resultCode == RESULT_CANCELED && requestCode == 17) {
            // 取消登录
            finish();
        }
    }


    // 使用存储的账号，密码登录
    private void loginWithStoredAccount() {
        // The account and password are read from UserPrefs on each call, not taken from the login
        // result intent.
        loadingDialog.show();
        loadingDialog.setLoadingText("登录中...");
        String registrationId = JPushInterface.getRegistrationID(getApplicationContext());
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("login", UserPrefs.getInstance().getUserAccount());
        paramsMap.put("passwd", UserPrefs.getInstance().getUserPassword());
        // An empty push registration id is left out of the request.
        if (!TextUtils.isEmpty(registrationId)) {
            paramsMap.put("registrationId", registrationId);
        }
        UploadService.getInstance().sendRequest(ApiUrls.USER_LOGIN_URL, paramsMap, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                // A null dialog means onDestroy has already run, so the response is dropped.
                if (loadingDialog == null) return;
                // A null body is handled like a connection error, and the user is sent back to
                // LoginActivity.
                if (response == null) {
                    loadingDialog.dismiss();
                    ToastUtils.showToast(R.string.connect_error);
                    LoginActivity.start(SplashActivity.this, 17);
                    return;
                }
                handleLoginResponse(response);
            }

            @Override
            public void onFail(int requestId, Exception error) {
                if (loadingDialog == null) return;
                loadingDialog.dismiss();
                ToastUtils.showToast(R.string.connect_error);
                LoginActivity.start(SplashActivity.this, 17);
            }
        });
    }


    private void handleLoginResponse(String response) {
        // Three checks each dismiss the dialog and return to LoginActivity: unparseable JSON, a
        // non-zero code (which shows the server's error message), and an empty role.
        UserDetailBean detailBean = GsonUtils.fromJson(response, UserDetailBean.class);
        if (detailBean == null) {
            loadingDialog.dismiss();
            ToastUtils.showToast(R.string.connect_error);
            LoginActivity.start(this, 17);
            return;
        }

        if (detailBean.getCode() != 0) {
            loadingDialog.dismiss();
            ToastUtils.showToast(detailBean.getError_msg());
            LoginActivity.start(this, 17);
            return;
        }

        final UserDetailInfo userInfo = detailBean.getUser();

        if (TextUtils.isEmpty(userInfo.getRole())) {
            loadingDialog.dismiss();
            ToastUtils.showToast("用户不存在");
            LoginActivity.start(this, 17);
            return;
        }

        // isTry set to true allows exactly one token refresh if the NIM login is rejected with
        // 302.
        loginIm(userInfo, true);

    }


    /**
     * Logs in with user_id and yx_token. For example, a first call with isTry=true gets 302,
     * refreshYxToken fetches a new token and calls back with isTry=false, and a second 302 then
     * ends at the failure toast instead of looping.
     */
    private void loginIm(final UserDetailInfo userInfo, final boolean isTry) {
        // 登录网易云服务器
        LoginInfo info = new LoginInfo(userInfo.getUser_id(), userInfo.getYx_token());
        Logger.logDebug("TAG", "user_id = " + userInfo.getUser_id());
        RequestCallback<LoginInfo> callback =
                new RequestCallback<LoginInfo>() {
                    @Override
                    public void onSuccess(LoginInfo param) {
                        handleLoginSuccess(param);
                    }

                    @Override
                    public void onFailed(int code) {
                        // The isFinishing guards in these callbacks stop them from touching the
                        // dialog or starting screens once the activity is closing.
                        if (SplashActivity.this.isFinishing()) return;
                        if (code == 302 && isTry) {// 账号或者密码错误
                            refreshYxToken(userInfo);
                        } else {
                            loadingDialog.dismiss();
                            ToastUtils.showToast("登录失败，请重试");// 登录失败，请重试
                            LoginActivity.start(SplashActivity.this, 17);
                        }
                    }

                    @Override
                    public void onException(Throwable exception) {
                        if (SplashActivity.this.isFinishing()) return;
                        ThrowableExtension.printStackTrace(exception);
                        loadingDialog.dismiss();
                        ToastUtils.showToast("登录失败");
                        LoginActivity.start(SplashActivity.this, 17);
                    }

                    private void handleLoginSuccess(LoginInfo param) {
                        if (SplashActivity.this.isFinishing()) return;
                        loadingDialog.dismiss();
                        UserPrefs.getInstance().saveUserInfo(userInfo);
                        NIMClient.toggleNotification(false);
                        CrashReport.setUserId(userInfo.getUser_id());
                        ActivityNavigator.startActivity(SplashActivity.this, MainActivity.class);
                        // finish removes the splash, so pressing back from MainActivity does not
                        // return here.
                        finish();
                    }
                };
        AbortableFuture<LoginInfo> loginRequest = NIMClient.getService(AuthService.class).login(info);
        // The callback is attached to the future that login() returns, and results arrive through
        // the RequestCallback methods above.
        loginRequest.setCallback(callback);  //设置回调
    }

    private void refreshYxToken(final UserDetailInfo userInfo) {
        Map<String, String> params = new HashMap<>();
        // Concatenating with an empty string turns the id into text for the string-valued
        // parameter map.
        params.put("user_id", userInfo.getUser_id() + "");

        UploadService.getInstance().sendRequest(ApiUrls.UPDATE_YXTOKEN, params, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                if (loadingDialog == null) return;
                YXTokenBean tokenBean = GsonUtils.fromJson(response, YXTokenBean.class);
                // Success requires both a parsed body and code 0. The new token is written into
                // the same userInfo, and login is retried with isTry false so that no further
                // refresh happens.
                if (tokenBean != null && tokenBean.getCode() == 0) {
                    userInfo.setYx_token(tokenBean.getYx_token());
                    loginIm(userInfo, false);
                } else {
                    loadingDialog.dismiss();
                    ToastUtils.showToast("获取登录信息失败");
                    LoginActivity.start(SplashActivity.this, 17);
                }
            }

            @Override
            public void onFail(int requestId, Exception error) {
                if (loadingDialog == null) return;
                loadingDialog.dismiss();
                ToastUtils.showToast(R.string.connect_error);
                LoginActivity.start(SplashActivity.this, 17);
            }
        });
    }

    @Override
    protected void onDestroy() {

        if (handler != null) {
            // Removing all callbacks cancels a pending gotoLogin runnable, so LoginActivity is not
            // started from a destroyed activity.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if (loadingDialog != null) {
            loadingDialog.dismiss();
            // Setting this to null makes the network callbacks ignore responses that arrive later.
            loadingDialog = null;
        }
        super.onDestroy();
    }
}
