/*
 * Lets the user choose teacher or student, adds the choice as role to the bundle from the previous
 * screen and forwards it to RegisterUserPSWActivity. A receiver registered on creation finishes
 * this screen when the registration-complete broadcast with action 150 arrives. onDestroy
 * unregisters it.
 */
package com.evtenia.dingdinglaoshi.ui.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

public class RegisterRoleActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
    private RadioGroup roleGroup;
    /**
     * 2 is student and 1 teacher; student applies until a radio button is checked.
     */
    private int role = 2;
    private RadioButton teacherButton, studentButton;

    public static void start(Activity activity, Bundle bundle) {
        Intent intent = new Intent(activity, RegisterRoleActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_role);
        initTitleBar();
    }
    private RoleReceiver receiver;
    private void initTitleBar() {
        setTitle("注册");
        roleGroup = (RadioGroup) findViewById(R.id.role_group);
        roleGroup.setOnCheckedChangeListener(this);
        studentButton = (RadioButton) findViewById(R.id.role_student);
        teacherButton = (RadioButton) findViewById(R.id.role_teacher);
        receiver = new RoleReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UserPrefs.getInstance().finishAction);
        // Paired with unregisterReceiver in onDestroy, so the screen keeps listening while it sits
        // in the back stack.
        this.registerReceiver(receiver, intentFilter);
    }
    class RoleReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            int action = intent.getIntExtra("action",0);
            // Broadcasts with any other action value, or none (read as 0), are ignored.
            if(action == 150){
                Logger.logError("TAG","action = "+intent.getIntExtra("action",0));
                finish();
            }
        }
    }
    public void nextStepClick(View view) {
        Bundle bundle = getIntent().getExtras();
        // Without extras nothing happens; LoginActivity always passes a bundle, so its
        // register_type travels on with role added.
        if (bundle != null) {
            bundle.putInt("role", role);
            RegisterUserPSWActivity.start(this, bundle);
        }
    }


    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        switch (id) {
            case R.id.role_student:
                role = 2;
                // The checked button's label moves to the bottom while the other is re-centred.
                studentButton.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                teacherButton.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                break;
            case R.id.role_teacher:
                role = 1;
                studentButton.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                teacherButton.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                break;
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(receiver!=null){
            unregisterReceiver(receiver);
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
}
