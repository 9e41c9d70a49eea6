/*
 * Drives sign-in in one of two ways. For an account and password typed by the user, the details
 * are stored in UserPrefs and the screen returns RESULT_OK. For WeChat or QQ, ShareSDK authorizes
 * the user, the platform profile is posted to the server, and the reply either finishes the screen
 * the same way or opens the role-selection step of registration. Platform callbacks reach the UI
 * through platformHandler. registerType, set by the last third-party button pressed, is carried
 * into the registration bundle. On creation the screen also prefills saved credentials, starts a
 * version check and may show the policy dialog.
 */
package com.evtenia.dingdinglaoshi.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.PlatformMessage;
import com.evtenia.dingdinglaoshi.bean.UserInfo;
import com.evtenia.dingdinglaoshi.bean.UserInfoBean;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.update.UpdateInfo;
import com.evtenia.dingdinglaoshi.update.UpdateManager;
import com.evtenia.dingdinglaoshi.utils.DialogUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.StatusBarHelper;
import com.evtenia.dingdinglaoshi.utils.TextUtil;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText usernameInput, passwordInput;
    private TextView loginButton;
    /**
     * The login argument is the request code, so the caller receives RESULT_OK in onActivityResult
     * only when a login path calls setResult before finish.
     */
    public static void start(Activity context, int login) {
        Intent starter = new Intent(context, LoginActivity.class);
        context.startActivityForResult(starter, login);
    }
    /**
     * 0 for the account/password path, 1 after the WeChat button, 2 after the QQ button;
     * handleLoginResponse copies it into the registration bundle.
     */
    private int registerType = 0;
    private LoadingDialog loadingDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarHelper.setTranslucentStatus(getWindow());
        setContentView(R.layout.activity_login);
        initViews();
        // Saved credentials are prefilled only when auto-login was enabled by an earlier login and
        // the saved account passes the mobile-number check.
        if(UserPrefs.getInstance().isAutoLogin() && TextUtil.isMobileNumber(UserPrefs.getInstance().getUserAccount())){
            usernameInput.setText(UserPrefs.getInstance().getUserAccount());
            passwordInput.setText(UserPrefs.getInstance().getUserPassword());
        }
        checkUpdate();
        // The policy dialog appears only while the stored flag is still set; confirming clears it,
        // so later launches skip it.
        if(UserPrefs.getInstance().isShowPolicy()){
            showConfirmDialog();
        }
    }
    private void showConfirmDialog(){
        DialogUtils.showDialog(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getId() == R.id.confirm){
                    UserPrefs.getInstance().setShowPolicy(false);
                }else if(v.getId() == R.id.cancel){
                    // Declining the policy closes the login screen instead of letting the user
                    // continue.
                    finish();
                }
            }
        });
    }
    private void checkUpdate(){
        // The version check reuses the saved login parameters as its request parameters and hands
        // the rest to UpdateManager.
        Map<String,String> map = UserPrefs.getInstance().getLoginParams();
        UpdateInfo updateInfo = new UpdateInfo();
        updateInfo.setParams(map);
        updateInfo.setUrl(ApiUrls.getUrl(ApiUrls.PRI_CHECK_VERSION));
        UpdateManager.getInstance().checkUpdate(updateInfo);
    }

    private void initViews() {
        usernameInput = (EditText) findViewById(R.id.username);
        passwordInput = (EditText) findViewById(R.id.password);
        loginButton = (TextView) findViewById(R.id.login);
        loginButton.setOnClickListener(this);
        TextView loginWechat = (TextView) findViewById(R.id.login_by_wechat);
        TextView loginQQ = (TextView) findViewById(R.id.login_by_qq);
        loginWechat.setOnClickListener(this);
        loginQQ.setOnClickListener(this);
        RelativeLayout loginWechatLayout = (RelativeLayout) findViewById(R.id.rl_wechat_login);
        RelativeLayout loginQQLayout = (RelativeLayout) findViewById(R.id.rl_qq_login);
        loginWechatLayout.setOnClickListener(this);
        loginQQLayout.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginWechatLayout.setOnClickListener(this);
        loginQQLayout.setOnClickListener(this);
        // Icon edge length in pixels is 18sp converted for this screen plus 10; at a scaled
        // density of 2.0 that is 36 + 10 = 46 px.
        int drawable = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                getResources().getDisplayMetrics());
        drawable = drawable + 10;
        Drawable drawable_wechat = getResources().getDrawable(R.mipmap.icon_wechat_login);
        // setCompoundDrawables draws with the drawable's own bounds, so the bounds must be set
        // first for the icon to appear at this size.
        drawable_wechat.setBounds(0, 0, drawable, drawable);
        loginWechat.setCompoundDrawables(drawable_wechat, null, null, null);

        Drawable drawable_qq = getResources().getDrawable(R.mipmap.icon_qq_login);
        drawable_qq.setBounds(0, 0, drawable, drawable);
        loginQQ.setCompoundDrawables(drawable_qq, null, null, null);
        // The loading dialog can't be closed by the back key or by touching outside it.
        loadingDialog = new LoadingDialog(this,R.style.dialog);
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
    }

    public void registerClick(View view) {
        Bundle bundle = new Bundle();
        // Register type 0 marks the account/password registration path for the later screens.
        bundle.putInt("register_type", 0);
        RegisterRoleActivity.start(this, bundle);
    }

    public void forgetPswClick(View view) {
        ForgetPSWActivity.start(this);
    }

    /**
     * Saves the credentials and returns RESULT_OK to the caller.
     */
    public void login(final String username, final String password) {
        // Empty fields (already trimmed in onClick) only show a toast and leave the screen open;
        // no server call is made on this path.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            UserPrefs.getInstance().saveAccount(username, password);
            UserPrefs.getInstance().setAutoLogin(true);
            setResult(RESULT_OK);
            finish();
        } else {
            ToastUtils.showToast(this, "请输入用户名和密码");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login:
                String username = usernameInput.getText().toString().trim();
                String password = passwordInput.getText().toString().trim();
                login(username, password);
                break;
            case R.id.login_by_wechat:
            case R.id.rl_wechat_login:
                loginWithWechat();
                break;
            case R.id.login_by_qq:
            case R.id.rl_qq_login:
                loginWithQQ();
                break;
        }
    }

    private void loginWithWechat() {
        registerType=1;
        Platform plat = ShareSDK.getPlatform(Wechat.NAME);
        plat.SSOSetting(false); //设置false表示使用SSO授权方式
        // If the WeChat client is missing or too old, only a toast is shown and no authorization
        // starts.
        if (!plat.isClientValid()) {
            ToastUtils.showToast(this, "您当前的微信版本过低或未安装微信，需要安装微信后才能使用");
        } else {
            authorize(plat);
        }
    }

    /**
     * Built without an explicit Looper, so it runs on the thread that constructs the activity;
     * platform results are forwarded here so the login request and UI work happen on that thread.
     */
    private android.os.Handler platformHandler = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 55 is the what code set by the listener in authorize; only completions of the
                // user-info action go on to the server login.
                case 55: {
                    //成功授权
                    PlatformMessage platformMessage = (PlatformMessage) msg.obj;
                    Platform platform = platformMessage.getPlatform();
                    if (platformMessage.getAction() == Platform.ACTION_USER_INFOR) {

                        // 获取用户资料
                        PlatformDb platDB = platform.getDb();
                        platDB.getToken();
                        platDB.getUserGender();

                        // Icon URL, platform user id and display name become the head, identity
                        // and name parameters of loginWithThirdParty.
                        String img = platDB.getUserIcon();
                        String id = platDB.getUserId();
                        String user = platDB.getUserName();
                        loginWithThirdParty(user,id,img);
                    }
                }
                break;
            }
        }
    };

    private void loginWithQQ() {
        // Set before the client check, so it stays 2 even when QQ turns out to be missing.
        registerType=2;
        Platform plat = ShareSDK.getPlatform(QQ.NAME);
        plat.SSOSetting(false); //设置false表示使用SSO授权方式
        if (!plat.isClientValid()) {
            ToastUtils.showToast(this, "您当前的QQ版本过低或未安装QQ，需要安装QQ后才能使用");
        } else {
            authorize(plat);
        }
    }


    private void authorize(Platform plat) {
        // An earlier authorization that is still valid and has a stored user id skips the platform
        // round-trip and logs in from the cached profile.
        if (plat.isAuthValid()) {
            String userId = plat.getDb().getUserId();
            if (userId != null) {
                loginWithThirdParty(plat.getDb().getUserName(), userId, plat.getDb().getUserIcon());
                return;
            }
        }
        plat.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                // hand the result over to the main thread
                Message message = Message.obtain();
                PlatformMessage platformMessage = new PlatformMessage(platform, i, hashMap);
                message.obj = platformMessage;
                message.what = 55;
                platformHandler.sendMessage(message);
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
            }

            @Override
            public void onCancel(Platform platform, int i) {
            }
        });
        plat.SSOSetting(false);
        ShareSDK.setActivity(this);
        // Requests the profile of the authorized account; the result arrives through onComplete
        // above, while errors and cancellation leave the screen unchanged.
        plat.showUser(null);
    }
    /**
     * WeChat and QQ both post to the same WX_REGISTER endpoint, with the platform user id as
     * identity.
     */
    private void loginWithThirdParty(String name, String id, String img){
        Map<String,String> map = new HashMap<>();
        map.put("identity", id);
        map.put("name", name);
        map.put("head", img);
        // When the scene map holds a non-empty user_id, it is sent as inviter_id; otherwise that
        // parameter is left out.
        Map<String,Object> params = UserPrefs.getInstance().getSceneMap();
        if(params!=null){
            String user_id = (String) params.get("user_id");
            if(!TextUtils.isEmpty(user_id)){
                map.put("inviter_id",user_id);
            }
        }
        UploadService.getInstance().sendRequest(ApiUrls.WX_REGISTER, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String responseResult) {
                handleLoginResponse(responseResult);
            }

            @Override
            public void onFail(int requestId, Exception exception) {
                ToastUtils.showToast("请求数据失败");
            }
        });
    }

    /**
     * A null parse result shows the connection-error toast, and a non-zero code shows the server's
     * message. Code 0 with no user object does nothing.
     */
    private void handleLoginResponse(String response){
        UserInfoBean result = GsonUtils.fromJson(response, UserInfoBean.class);
        if(result==null){
            ToastUtils.showToast(R.string.connect_error);
        }else{
            if(result.getCode()==0){
                if(result.getUser()!=null){
                    // An empty role means the server account has no role yet, so the platform id,
                    // registerType and avatar go to role selection and this screen stays open.
                    if(TextUtils.isEmpty(result.getUser().getRole())){
                        Bundle bundle = new Bundle();
                        bundle.putString("user_name",result.getUser().getWx_id());
                        bundle.putInt("register_type",registerType);
                        bundle.putString("head",result.getUser().getIco_url());
                        RegisterRoleActivity.start(this,bundle);
                    }else {
                        UserInfo userInfo = result.getUser();
                        String usernameStr = userInfo.getWx_id();
                        // Third-party accounts are saved under wx_id with the same fixed password
                        // that RegisterGradeActivity uses for non-zero register types.
                        String passwordStr = "weixin";
                        UserPrefs.getInstance().saveAccount(usernameStr, passwordStr);
                        UserPrefs.getInstance().setAutoLogin(true);
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            }else{
                ToastUtils.showToast(result.getError_msg());
            }
        }
    }
}
