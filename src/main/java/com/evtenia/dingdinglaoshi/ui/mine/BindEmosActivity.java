/*
 * Shows a read-only phone number passed in by the caller next to a password field. start stores
 * the number in the "phone" extra, and onCreate reads it back after initTitleBar has looked up the
 * views. A text watcher enables the next-step button only while the password field is non-empty.
 * onClick checks the phone format and the password and shows a toast when either check fails. The
 * watcher is detached again in onDestroy.
 */
package com.evtenia.dingdinglaoshi.ui.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.utils.TextUtil;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;

public class BindEmosActivity extends BaseActivity implements View.OnClickListener {


    private EditText phoneInput;
    private EditText passwordInput;

    private Button nextButton;


    private String phone;


    /**
     * Launches this screen with the number under the "phone" extra that onCreate reads back.
     */
    public static void start(Activity act , String phone){
        Intent intent = new Intent(act , BindEmosActivity.class);
        intent.putExtra("phone" , phone);
        act.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_emos);

        if(getIntent() != null){
            phone = getIntent().getStringExtra("phone");
        }

        initTitleBar();

        // This must come after initTitleBar, because phoneInput is only assigned there; a missing
        // extra leaves phone null.
        phoneInput.setText(phone);

    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar() {

        setTitleRes(R.string.bind_emos_account);

        phoneInput = (EditText) findViewById(R.id.phone);
        passwordInput = (EditText) findViewById(R.id.et_password);


        // The field is display-only, so the number given by the caller is the value onClick
        // validates.
        phoneInput.setEnabled(false);
        nextButton = (Button) findViewById(R.id.next_step);
        nextButton.setOnClickListener(this);

        passwordInput.addTextChangedListener(passwordWatcher);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.next_step:

                // Each failed check shows a toast and breaks out, so a check runs only if the
                // earlier ones passed; trimming means a password of only spaces counts as empty.
                String phoneNum = phoneInput.getText().toString().trim();

                if (!TextUtil.isMobileNumber(phoneNum)) {
                    ToastUtils.showToast(R.string.input_normal_phone_num);
                    break;
                }

                String password = passwordInput.getText().toString().trim();
                if (TextUtils.isEmpty(password)) {
                    ToastUtils.showToast(R.string.please_input_password);
                    break;
                }


                break;

            default:
                break;
        }
    }


    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // This runs after every edit, so the button follows the field: typing "a" enables it
            // and deleting that character disables it again.
            nextButton.setEnabled(!TextUtils.isEmpty(s));
        }
    };



    @Override
    protected void onDestroy() {
        // The null check means a second pass cannot dereference the watcher after it has been
        // cleared.
        if (passwordWatcher != null) {
            passwordInput.removeTextChangedListener(passwordWatcher);
            passwordWatcher = null;
        }
        super.onDestroy();
    }
}
