/*
 * Collects registration details (phone, password, family and given name, sex) and passes them on
 * to the next registration screen. onCreate reads register_type from the extras, then initTitleBar
 * binds the views, registers FinishReceiver and hides the phone, password and SMS views for types
 * 1 and 2. nextStepClick sends types 1 and 2 to goToRegisterGrade and all other types through
 * phone and password checks to requestVerifyCode. On a successful SMS request, the launch extras
 * plus the entered fields go to RegisterTokenActivity. The receiver stays registered from
 * initTitleBar until onDestroy.
 */
package com.evtenia.dingdinglaoshi.ui.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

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

/**
 * The activity listens to its own agreement check box, so that unchecking it disables the
 * next-step button.
 */
public class RegisterUserPSWActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    private TextView usernameView;//手机号
    private TextView passwordView;
    private TextView sendMessageView;//发送短信
    private EditText familyNameInput;//姓氏
    private EditText firstNameInput;
    private CheckBox agreementCheckBox;//服务协议
    private TextView agreementText;
    private Button nextStepButton;
    private FinishReceiver receiver;
    private RadioGroup sexGroup;
    /**
     * Holds "男", "女" or "" as returned by getSex; both flows set it just before forwarding, and
     * the SMS callback reads it from here.
     */
    private String sex;
    /**
     * Stays 0 when there are no extras or no "register_type" key; only 1 and 2 skip the phone and
     * password fields.
     */
    private int registerType;

    /**
     * The given bundle becomes this screen's extras, which are later extended with the entered
     * fields and forwarded.
     */
    public static void start(Activity activity, Bundle bundle) {
        Intent intent = new Intent(activity, RegisterUserPSWActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_userpsw);
        if (getIntent().getExtras() != null) {
            // getInt returns 0 for a missing key, so such launches take the phone-and-password
            // path.
            registerType = getIntent().getExtras().getInt("register_type");
        }
        initTitleBar();
    }

    private void initTitleBar() {
        usernameView = (TextView) findViewById(R.id.username);
        passwordView = (TextView) findViewById(R.id.password);
        familyNameInput = (EditText) findViewById(R.id.family_name);
        firstNameInput = (EditText) findViewById(R.id.first_name);
        agreementCheckBox = (CheckBox) findViewById(R.id.cb_agreement);
        agreementText = (TextView) findViewById(R.id.tv_agreement);
        nextStepButton = (Button) findViewById(R.id.next_step);
        sendMessageView = (TextView) findViewById(R.id.tv_send_message);

        // The box is checked before the listener is attached, so no callback fires here and the
        // button is enabled explicitly to match.
        agreementCheckBox.setChecked(true);
        nextStepButton.setEnabled(true);

        agreementCheckBox.setOnCheckedChangeListener(this);
        agreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserAgreementActivity.start(RegisterUserPSWActivity.this);
            }
        });

        sexGroup = (RadioGroup) findViewById(R.id.sex_group);
        // No sex button starts selected, so getSex returns "" until the user picks one and both
        // flows stop with a prompt.
        sexGroup.clearCheck();

        setTitle("注册");

        receiver = new FinishReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(UserPrefs.finishAction);
        // Paired with unregisterReceiver in onDestroy; the receiver lets another screen's
        // broadcast close this page.
        registerReceiver(receiver, filter);

        if (registerType == 1 || registerType == 2) {//这两种类型不需要手机号和密码
            usernameView.setVisibility(View.GONE);
            passwordView.setVisibility(View.GONE);
            sendMessageView.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Checks run in a fixed order and the first failure shows a toast and stops. For example, with
     * a valid phone, the password "ab 1234" and both names filled, the flow fails the space check
     * before the length check.
     */
    public void nextStepClick(View view) {

        final String familyname = familyNameInput.getText().toString().trim(); //姓
        final String firstname = firstNameInput.getText().toString().trim();//名

        if (registerType == 1 || registerType == 2) {
            goToRegisterGrade(familyname, firstname);//跳转年级
        } else {
            final String passWD = passwordView.getText().toString().trim();//密码
            final String phones = usernameView.getText().toString().trim();//手机号

            if (!TextUtil.isMobileNumber(phones)) {
                ToastUtils.showToast(getApplicationContext(), "请输入正确的手机号");
                usernameView.requestFocus();
            } else if (TextUtils.isEmpty(passWD)) {
                ToastUtils.showToast(getApplicationContext(), "请输入密码");
                passwordView.requestFocus();
            } else if (TextUtils.isEmpty(familyname)) {
                ToastUtils.showToast(getApplicationContext(), "请输入姓氏");
                familyNameInput.requestFocus();
            } else if (TextUtils.isEmpty(firstname)) {
                ToastUtils.showToast("请输入名字");
                firstNameInput.requestFocus();
            } else if (passWD.contains(" ")) {
                ToastUtils.showToast("密码中不能含有空格");
            } else if (passWD.length() < 6) {
                ToastUtils.showToast(getApplicationContext(), "密码不能小于6位");
                passwordView.requestFocus();
            } else {
                sex = getSex();
                if (TextUtils.isEmpty(sex)) {
                    ToastUtils.showToast("请选择您的性别");
                } else {
                    // Reached only after every check passes; only the phone goes to the SMS
                    // request.
                    requestVerifyCode(phones);
                }
            }
        }

    }

    private String getSex() {//获取性别
        String sex = "";
        // With nothing selected the id is -1, and it falls through the switch like any other id,
        // leaving "".
        int checkId = sexGroup.getCheckedRadioButtonId();
        switch (checkId) {
            case R.id.male://男

                sex = "男";
                break;
            case R.id.female://女

                sex = "女";
                break;
        }
        return sex;
    }

    /**
     * Runs the same name and sex checks as the other flow, without phone or password. It forwards
     * only when the launch extras are non-null; otherwise nothing happens.
     */
    private void goToRegisterGrade(String familyname, String firstname) {
        if (TextUtils.isEmpty(familyname)) {
            ToastUtils.showToast(getApplicationContext(), "请输入姓氏");
            familyNameInput.requestFocus();
        } else if (TextUtils.isEmpty(firstname)) {
            ToastUtils.showToast("请输入名字");
            firstNameInput.requestFocus();
        } else {
            sex = getSex();
            if (TextUtils.isEmpty(sex)) {
                ToastUtils.showToast("请选择您的性别");
            } else {
                Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    bundle.putString("first_name", firstname);//名
                    bundle.putString("family_name", familyname);//姓
                    bundle.putString("sex", sex);//性别
                    RegisterGradeActivity.start(RegisterUserPSWActivity.this, bundle);

                }
            }
        }
    }

    private void requestVerifyCode(String phone) {
        Map<String, String> map = new HashMap<>();
        map.put("phone", phone);
        // All fields are taken when the request is made, so edits made while it is pending are
        // not passed on.
        final String passWD = passwordView.getText().toString().trim();
        final String firstname = firstNameInput.getText().toString().trim();
        final String familyname = familyNameInput.getText().toString().trim();
        UploadService.getInstance().sendRequest(ApiUrls.GETSMS, map, new ResultCallback() {

            @Override
            public void onSuccess(int requestId, String response) {
                // A response that doesn't parse counts as failure, code 0 counts as success, and
                // any other code shows the server's error_msg.
                BaseResult result = GsonUtils.fromJson(response, BaseResult.class);
                if (result == null) {
                    ToastUtils.showToast("发送验证码失败");
                } else if (result.getCode() == 0) {
                    ToastUtils.showToast("发送验证码成功");
                    Bundle bundle = getIntent().getExtras();
                    // Without launch extras the success toast still shows, but no next screen
                    // opens.
                    if (bundle != null) {
                        bundle.putString("user_name", phone);
                        bundle.putString("password", passWD);
                        bundle.putString("first_name", firstname);//名
                        bundle.putString("family_name", familyname);//姓
                        bundle.putString("sex", sex);//性别
                        RegisterTokenActivity.start(RegisterUserPSWActivity.this, bundle);

                    }
                } else {
                    ToastUtils.showToast(result.getError_msg());
                }
            }

            @Override
            public void onFail(int requestId, Exception e) {
                // Every network failure shows the same message whatever the exception.
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The button's enabled state always mirrors the agreement box.
        if (isChecked) {
            nextStepButton.setEnabled(true);
        } else {
            nextStepButton.setEnabled(false);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    class FinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "action" extra reads as 0; only 150 finishes the page and other values are
            // ignored.
            int actionType = intent.getIntExtra("action", 0);
            if (actionType == 150) {//收到关闭广播时结束当前页面
                finish();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
