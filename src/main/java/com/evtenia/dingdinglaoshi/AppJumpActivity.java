/*
 * Routes an incoming launch intent to one target screen and closes itself on every path. An
 * integer "type" extra picks the route. A missing type (-1) goes to the splash screen. Type 1
 * opens a course detail screen built from the intent extras. Any other value parses a JSON "args"
 * extra into a JumpBean, whose action string selects the teacher info or teacher list screen.
 * Every failed check falls back to jumpToSplash, and each jump helper calls finish after starting
 * its target.
 */
package com.evtenia.dingdinglaoshi;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.evtenia.dingdinglaoshi.bean.JumpBean;
import com.evtenia.dingdinglaoshi.ui.live.StudentMainCourseDetailActivity;
import com.evtenia.dingdinglaoshi.ui.recommend.TeacherInfoActivity;
import com.evtenia.dingdinglaoshi.ui.recommend.TeacherListActivity;
import com.evtenia.dingdinglaoshi.utils.ActivityNavigator;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.StatusBarHelper;

public class AppJumpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarHelper.setTranslucentStatus(getWindow());
        Intent intent = getIntent();
        // -1 is the default when the extra is absent, so a plain launch with no "type" lands on
        // the splash screen.
        int type = intent.getIntExtra("type", -1);
        if (type == -1){
            jumpToSplash();
        }else if (type == 1){
            jumpToCourseDetail(intent);
        }else {
            // "args" defaults to the empty string, and a null result from the parse below sends
            // the user to splash.
            String args = getIntent().getExtras().getString("args", "");
            JumpBean jumpBean = GsonUtils.fromJson(args, JumpBean.class);
            if (jumpBean == null){
                jumpToSplash();
            }else {
                int index = -1;
                // String.valueOf turns a null action into the text "null", which matches no case,
                // so index stays -1 and the default branch opens splash.
                switch (String.valueOf(jumpBean.getAction())){
                    case "tutor_detail":
                        index = 0;
                        break;
                    case "tutor_list":
                        index = 1;
            }
            // Mapping the action to an index first keeps the dispatch in one switch. For example,
            // "tutor_list" gives 1 and opens the teacher list, while any unknown action gives -1
            // and opens splash. The log line below runs after whichever jump was chosen.
            switch (index){
                case 0:
                    jumpToTeacherInfo(jumpBean);
                    break;
                case 1:
                    jumpToTeacherList(jumpBean);
                    break;
                default:
                    jumpToSplash();
                    break;
            }
                Logger.logError("跳转app页面创建了");
        }
        }
    }

    private void jumpToCourseDetail(Intent intent) {
        String uid = intent.getStringExtra("user_id");
        String token = intent.getStringExtra("token");
        int courseId = intent.getIntExtra("id", -1);
        // All three values are required. A non-positive id, an empty user id or an empty token
        // means the extras are incomplete, so splash is shown instead.
        if (courseId <= 0 || TextUtils.isEmpty(uid) || TextUtils.isEmpty(token)){
            jumpToSplash();
            return;
        }
        StudentMainCourseDetailActivity.startFromJump(this, courseId, uid, token);
        finish();
    }

    private void jumpToTeacherInfo(JumpBean jumpBean) {
        Bundle bundle = new Bundle();
        // The bean's id is passed on under the key "teacher_id".
        bundle.putString("teacher_id", jumpBean.getId());
        ActivityNavigator.startActivity(this, TeacherInfoActivity.class, bundle);
        finish();
    }

    private void jumpToTeacherList(JumpBean jumpBean) {
        Bundle bundle = new Bundle();
        // The bean's ids string is forwarded unchanged under the key "ids".
        bundle.putString("ids", jumpBean.getIds());
        ActivityNavigator.startActivity(this, TeacherListActivity.class, bundle);
        finish();
    }

    private void jumpToSplash() {
        // This is the shared fallback for every unusable launch, and it closes this activity after
        // starting splash.
        SplashActivity.start(this, false);
        finish();
    }
}
