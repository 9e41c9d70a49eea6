/*
 * Shows the account-deletion screen and sends the deletion request. The stored real name and a
 * phone label come from UserPrefs, and tapping the agreement text opens a policy page. The delete
 * button posts the stored login parameters to the unregister endpoint, and the only feedback is a
 * toast for success, a rejected reply or a network failure.
 */
package com.evtenia.dingdinglaoshi.ui.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.BaseResult;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.ui.login.UserPolicyActivity;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.TextUtil;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import java.util.Map;

public class UserAccountDeleteActivity extends BaseActivity implements View.OnClickListener {

    private Button btnDelete;
    private TextView agreementView;
    private TextView phoneView, nameView;

    public static void start(Activity context) {
        Intent intent = new Intent(context, UserAccountDeleteActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_account_delete);
        initTitleBar();
    }

    /**
     * Besides setting the title, this binds every view and listener, so it must run after
     * setContentView in onCreate; before that, findViewById would return null and the listener
     * calls would throw.
     */
    private void initTitleBar() {
        setTitle("账号注销");
        btnDelete = (Button) findViewById(R.id.btn_delete);
        nameView = (TextView) findViewById(R.id.tv_name);
        phoneView = (TextView) findViewById(R.id.tv_phone);
        agreementView = (TextView) findViewById(R.id.tv_agreement);
        btnDelete.setOnClickListener(this);
        agreementView.setOnClickListener(this);
        nameView.setText(UserPrefs.getInstance().getRealName());
        // The phone label is chosen in priority order: the login account if it is a mobile number,
        // then the stored phone number, then the third-party label. For example, an account that
        // is not a mobile number but has a valid stored phone shows that phone number.
        if (TextUtil.isMobileNumber(UserPrefs.getInstance().getUserAccount())) {
            phoneView.setText("（手机号 "+UserPrefs.getInstance().getUserAccount()+"用户）");
        } else if (TextUtil.isMobileNumber(UserPrefs.getInstance().getPhoneNum())) {
            phoneView.setText("（手机号 "+UserPrefs.getInstance().getPhoneNum()+"用户）");
        } else {
            phoneView.setText("（三方登录用户）");
        }
    }

    @Override
    public void onClick(View view) {
        // Both the agreement text and the delete button use this listener, so the click is routed
        // by view id.
        if (view.getId() == R.id.tv_agreement) {
            UserPolicyActivity.start(this, "用户注销协议", "https://portal.example/Public/html/terminate_account.html");
        } else if (view.getId() == R.id.btn_delete) {
            requestDelete();
        }
    }

    private void requestDelete() {
        // The request body is just the login parameters from UserPrefs, with no extra fields.
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        UploadService.getInstance().sendRequest(ApiUrls.UNREGISTER, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String json) {
                BaseResult result = GsonUtils.fromJson(json, BaseResult.class);
                // A null parse result, which GsonUtils gives for a reply it cannot read, counts as
                // a failure just like a non-zero code. Success only shows a toast, and the screen
                // stays open.
                if (result != null && result.getCode() == 0) {
                    ToastUtils.showToast("申请成功");
                } else {
                    ToastUtils.showToast("申请失败");
                }
            }

            @Override
            public void onFail(int requestId, Exception e) {
                // Transport failures show the shared connection-error string rather than the
                // rejected-request message.
                ToastUtils.showToast(R.string.connect_error);
            }
        });

    }
}
