/*
 * Final registration step: the user picks a grade from a grid, and the submit button sends the
 * details gathered by earlier screens to the server. Bundles with a non-zero register_type go to
 * the third-party endpoint with a fixed password. Other bundles go to the teacher or student
 * endpoint with login name, password and the optional SMS token. On success the account is saved
 * for auto-login, a finish broadcast closes the earlier registration screens that listen for it,
 * and SplashActivity is restarted.
 */
package com.evtenia.dingdinglaoshi.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.SplashActivity;
import com.evtenia.dingdinglaoshi.adapter.GradeAdapter;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.BaseResult;
import com.evtenia.dingdinglaoshi.callback.ItemLongClickListener;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

public class RegisterGradeActivity extends BaseActivity implements ItemLongClickListener {
    private TextView promptView, teachView;
    private RecyclerView recyclerView;
    private GradeAdapter gradeAdapter;
    private int spanCount = 4;
    private String userName, password, realName, sex;
    /**
     * 1 means teacher and 2 student; read from the role extra, it picks both the heading text and
     * the endpoint.
     */
    private int role = 2;
    private LoadingDialog loadingDialog;
    /**
     * Indexed by role - 1: role 1 shows the first string and role 2 the second, so role must be 1
     * or 2 by the time initViews runs.
     */
    private int[] gradeNames = new int[]{R.string.i_teach_grade, R.string.i_wasin_grade};
    private Bundle extras;
    public static void start(Activity activity, Bundle bundle) {
        Intent intent = new Intent(activity, RegisterGradeActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_grade);
        extras = getIntent().getExtras();
        if (extras != null) {
            // getInt returns 0 when the key is absent, replacing the default of 2.
            role = extras.getInt("role");
            spanCount = 4;
        }
        initViews();
    }

    private void initViews() {
        setTitle("注册");
        promptView = (TextView) findViewById(R.id.prompt);
        teachView = (TextView) findViewById(R.id.teach);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Role 2 later sets the prompt text, but the view is hidden here and nothing in this class
        // shows it again.
        promptView.setVisibility(View.GONE);
        GridLayoutManager manager = new GridLayoutManager(recyclerView.getContext(), spanCount);
        recyclerView.setLayoutManager(manager);
        gradeAdapter = new GradeAdapter(this, this);
        recyclerView.setAdapter(gradeAdapter);
        teachView.setText(gradeNames[role - 1]);
        Button submit = (Button) findViewById(R.id.next_step);
        submit.setText(R.string.finish);
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);
        if (role == 2) {
            promptView.setText(R.string.grade_prompt);
        }
    }

    /**
     * Despite its name, this submits the registration; without extras it does nothing, and the
     * loading dialog stays up until a callback dismisses it.
     */
    public void initTitleBar() {
        if (extras != null) {
            loadingDialog.show();
            loadingDialog.setLoadingText("正在处理...");
            // Family name then given name, joined with no separator.
            realName = extras.getString("family_name") + extras.getString("first_name");
            userName = extras.getString("user_name");
            password = extras.getString("password");
            sex = extras.getString("sex");
            int registerType = extras.getInt("register_type");
            // third-party registrations use a fixed password
            if(registerType!=0){
                password="weixin";
            }
            Map<String, String> map = new HashMap<>();
            map.put("real_name", realName);
            map.put("login", userName);
            // Any role other than 1 is sent as STUDENT.
            map.put("role", role == 1 ? "TEACHER" : "STUDENT");
            // Grid positions are zero-based while the server grade is one-based: the default
            // selection 0 sends "1", and position 5 sends "6".
            map.put("grade", "" + (selectedGrade + 1));
            map.put("sex", sex);
            Map<String,Object> params = UserPrefs.getInstance().getSceneMap();
            if(params!=null){
                String user_id = (String) params.get("user_id");
                if(!TextUtils.isEmpty(user_id)){
                    map.put("inviter_id",user_id);
                }
            }
            // The third-party branch sends the password as passwd; the account/password branch
            // uses login_name and password and adds token only when the SMS step supplied one.
            if(registerType!=0){
                map.put("passwd",password);
                registerWithWechat(map);
            }else{
                String token = extras.getString("token");
                if (!TextUtils.isEmpty(token)) {
                    map.put("token", token);
                }
                map.put("login_name", userName);
                map.put("password", password);
                registerWithPassword(map);
            }
        }
    }
    private void registerWithWechat(Map<String,String> map){
        UploadService.getInstance().sendRequest(ApiUrls.WX_SET_REGISTER_DATA,map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String responseResult) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                BaseResult result = GsonUtils.fromJson(responseResult, BaseResult.class);
                if (result == null) {
                    ToastUtils.showToast(R.string.connect_error);
                } else if (result.getCode() != 0) {
                    ToastUtils.showToast(result.getError_msg());
                } else {
                    // The fixed password is saved here, so the next automatic login uses the same
                    // credentials the server received.
                    UserPrefs.getInstance().saveAccount(userName, password);
                    UserPrefs.getInstance().setAutoLogin(true);
                    // Action 150 is the value that RegisterRoleActivity and RegisterTokenActivity
                    // check before finishing, so those screens close before the splash restart.
                    sendBroadcast(new Intent(UserPrefs.finishAction).putExtra("action", 150));
                    SplashActivity.startWithReLogin(RegisterGradeActivity.this, false,true);
                }
            }

            @Override
            public void onFail(int requestId, Exception exception) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }
    private void registerWithPassword(Map<String,String> map){
        // Student endpoint unless role is 1, matching the STUDENT fallback in the role parameter.
        int apiId = ApiUrls.STUDENT_REGISTER_URL;
        if (role == 1) {
            apiId = ApiUrls.TEACHER_REGISTER_URL;
        }
        UploadService.getInstance().sendRequest(apiId, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String responseResult) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                BaseResult result = GsonUtils.fromJson(responseResult, BaseResult.class);
                if (result == null) {
                    ToastUtils.showToast(R.string.connect_error);
                } else {
                    if (result.getCode() == 0) {
                        UserPrefs.getInstance().saveAccount(userName, password);
                        UserPrefs.getInstance().setAutoLogin(true);
                        sendBroadcast(new Intent(UserPrefs.finishAction).putExtra("action", 150));
                        SplashActivity.startWithReLogin(RegisterGradeActivity.this, false,true);
                    } else {
                        ToastUtils.showToast(result.getError_msg());
                    }
                }
            }

            @Override
            public void onFail(int requestId, Exception exception) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    public void nextStepClick(View view) {
        initTitleBar();
    }

    private int selectedGrade = 0;

    /**
     * A long press is the only way to change the grade; the adapter gets the position and redraws
     * so the highlight follows.
     */
    @Override
    public void onItemLongClick(View view, int position) {
        selectedGrade = position;
        gradeAdapter.setSelectedPosition(selectedGrade);
        gradeAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is nulled after dismissing, so a response arriving after destruction skips
        // its dismiss call.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
