/*
 * Shows a shared course group and lets the viewer buy it, enroll for free, or open its lessons
 * live or as replays. onCreate takes one of two paths: with the "jump" extra it first logs in with
 * a user id and IM token from the intent and then fetches the course; otherwise it uses the
 * intent's id or serialized info, lets a saved "course" scene override the id, and fetches. Every
 * fetch stores the result in courseDetail and renders it through bindCourseDetail. The lesson
 * buttons and nextStepClick read that same courseDetail, together with the fromLink, imLoggedIn
 * and operatorMode flags, to choose between entering a live lesson, opening a replay, paying, or
 * enrolling for free.
 */
package com.evtenia.dingdinglaoshi.ui.share;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.mob.moblink.MobLink;
import com.mob.moblink.Scene;
import com.mob.moblink.SceneRestorable;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.tencent.bugly.crashreport.CrashReport;
import com.velmenex.imagesharelib.ImageLoader;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.BaseResult;
import com.evtenia.dingdinglaoshi.bean.CourseDetailBean;
import com.evtenia.dingdinglaoshi.bean.CourseDetailInfo;
import com.evtenia.dingdinglaoshi.bean.OutlineInfo;
import com.evtenia.dingdinglaoshi.bean.UserDetailBean;
import com.evtenia.dingdinglaoshi.bean.UserInfo;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.ui.coach.LiveActivity;
import com.evtenia.dingdinglaoshi.ui.live.StudentCourseDetailActivity;
import com.evtenia.dingdinglaoshi.ui.mine.PayOrderActivity;
import com.evtenia.dingdinglaoshi.ui.recommend.TeacherInfoActivity;
import com.evtenia.dingdinglaoshi.ui.replay.ReplayActivity;
import com.evtenia.dingdinglaoshi.utils.ActivityNavigator;
import com.evtenia.dingdinglaoshi.utils.DateUtils;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements SceneRestorable so that scene parameters from MobLink arrive in onReturnSceneData;
 * onNewIntent forwards later intents so a new link can reload the page.
 */
public class ShareCourseDetailActivity extends BaseActivity implements View.OnClickListener,SceneRestorable {

    private TextView courseLetter;
    private TextView courseNameText;
    private TextView introduceText;

    private TextView gradeText;
    private ImageView tipImage;
    private LinearLayout courseContainer;

    private ImageView teacherHeadImage;

    private TextView teacherNameText;
    private TextView teachLengthText;

    private TextView moreGradeText;

    private TextView countText;

    private TextView moreIntroduceText;

    private TextView priceText;
    private TextView enrollCountText;
    private TextView priceLabelText;
    private Button nextStepButton;

    private View teacherLayout;
    /**
     * Zero or below means no course is known, and loadCourseDetail then sends nothing; the value
     * is set from the intent, then from the serialized info, then from a scene.
     */
    private int courseId;

    private LoadingDialog loadingDialog;

    /**
     * Set only by loginByToken; together with imLoggedIn it decides whether an IM login must run
     * before a live lesson opens.
     */
    private boolean fromLink = false;  //是否外链跳转过来

    /**
     * Becomes true only after loginImAndEnterLive succeeds, so later taps on join go straight to
     * the live lesson.
     */
    private boolean imLoggedIn = false;   //云信是否已登录
    /**
     * True only when the scene flag equals "运营"; it hides the buy button and lets lesson buttons
     * skip every purchase check.
     */
    private boolean operatorMode = false;   //运营模式

    /**
     * Null until the intent info or a fetch supplies it; click handlers that run before that check
     * for null and return.
     */
    private CourseDetailInfo courseDetail;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_course_detail);

        initViews();

        // The login path reads only the intent, so initTitleBar is never called on it and any
        // saved scene stays stored.
        boolean jump = getIntent().getBooleanExtra("jump",false);
        if(jump){
            loginByToken(getIntent());
        }else {
            courseId = getIntent().getIntExtra("id", 0);
            // The serialized info is bound at once, before the network reply, and its id replaces
            // the plain "id" extra.
            courseDetail = (CourseDetailInfo) getIntent().getSerializableExtra("info");
            if (courseDetail != null) {
                bindCourseDetail();
                courseId = courseDetail.getId();
            }

            // Runs after the intent values are read, so a saved course scene id wins over both of
            // them.
            initTitleBar();
            // Fetches even when info was already bound, so the page is redrawn with fresh server
            // data.
            loadCourseDetail();
        }
    }

    /**
     * 读取保存的分享场景参数（课程id、运营标记），读取后清除
     */
    private void initTitleBar() {
        // Acts only when the saved scene path equals "course". The scene is cleared before its id
        // is parsed, so it is used once even if the id is bad. Example: "42" sets courseId to 42,
        // while "abc" throws, is caught, and leaves the earlier courseId in place.
        Map<String, Object> map = UserPrefs.getInstance().getSceneMap();
        String path = UserPrefs.getInstance().getScenePath();
        if (!TextUtils.isEmpty(path) && TextUtils.equals(path, "course")) {
            String courseIdStr = (String) map.get("course_id");
            String userId = (String) map.get("user_id");
            String flag = (String) map.get("flag");
            operatorMode = TextUtils.equals("运营", flag);  //运营销售
            UserPrefs.getInstance().clearScene();

            if (TextUtils.isEmpty(courseIdStr)) {
                Logger.logError("题目id不合法");
            } else {
                try {
                    courseId = Integer.parseInt(courseIdStr);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
    }

    /**
     * Posts user_id and yx_token; on code 0 it saves the returned user and then fetches the
     * course. Any failure only shows a toast, which leaves the page empty.
     */
    private void loginByToken(Intent intent) {
        fromLink = true;
        courseId = intent.getIntExtra("id", 0);
        String userId = intent.getStringExtra("user_id");
        String token = intent.getStringExtra("token");
        Map<String, String> params = new HashMap<>();
        params.put("user_id", userId);
        params.put("yx_token", token);
        UploadService.getInstance().sendRequest(ApiUrls.YXTOKEN_LOGIN, params, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                UserDetailBean bean = GsonUtils.fromJson(response, UserDetailBean.class);
                if (bean != null && bean.getCode() == 0) {
                    // Has to run before loadCourseDetail, because that request builds its
                    // parameters from the saved login.
                    UserPrefs.getInstance().saveUserInfo(bean.getUser());
                    loadCourseDetail();
                } else {
                    ToastUtils.showToast(R.string.connect_error);
                }
            }

            @Override
            public void onFail(int requestId, Exception e) {
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    /**
     * Adds lesson_group_id to the stored login parameters, e.g. courseId 42 becomes "42". A reply
     * with a nonzero code is dropped without any message.
     */
    private void loadCourseDetail() {
        if (courseId > 0) {
            Map<String, String> map = UserPrefs.getInstance().getLoginParams();
            map.put("lesson_group_id", courseId + "");
            UploadService.getInstance().sendRequest(ApiUrls.GET_LESSON_GROUP_URL, map, new ResultCallback() {
                @Override
                public void onSuccess(int requestId, String response) {
                    CourseDetailBean bean = GsonUtils.fromJson(response, CourseDetailBean.class);
                    if (bean != null && bean.getCode() == 0) {
                        courseDetail = bean.getLesson_group();
                        // Replaces courseDetail as a whole and renders it again; this is safe to
                        // repeat because bindOutlines empties the lesson container first.
                        bindCourseDetail();
                    }
                }

                @Override
                public void onFail(int requestId, Exception e) {
                    ToastUtils.showToast(R.string.connect_error);
                }
            });
        }
    }

    private void initViews() {
        setTitleRes(R.string.course_detail);
        loadingDialog = new LoadingDialog(this);
        // Keeps the dialog on screen during the IM login until one of the login callbacks
        // dismisses it.
        loadingDialog.setCanceledOnTouchOutside(false);

        courseLetter = (TextView) findViewById(R.id.tv_course);
        courseNameText = (TextView) findViewById(R.id.tv_title);
        introduceText = (TextView) findViewById(R.id.tv_introduce);

        gradeText = (TextView) findViewById(R.id.tv_grade);
        tipImage = (ImageView) findViewById(R.id.iv_tip);
        courseContainer = (LinearLayout) findViewById(R.id.ll_course_container);

        teacherHeadImage = (ImageView) findViewById(R.id.teacher_head);
        teacherNameText = (TextView) findViewById(R.id.teacher_name);
        teachLengthText = (TextView) findViewById(R.id.teach_length);

        moreGradeText = (TextView) findViewById(R.id.tv_more_grade);

        countText = (TextView) findViewById(R.id.tv_count);

        moreIntroduceText = (TextView) findViewById(R.id.tv_more_introduce);

        priceText = (TextView) findViewById(R.id.tv_price);
        enrollCountText = (TextView) findViewById(R.id.enroll_count);
        priceLabelText = (TextView) findViewById(R.id.tv_price_txt);
        nextStepButton = (Button) findViewById(R.id.next_step);

        teacherLayout = findViewById(R.id.rl_teacher);
        // The teacher row is the only view wired to onClick here.
        teacherLayout.setOnClickListener(this);
    }

    private void bindCourseDetail() {
        if (courseDetail != null) {
            String course = courseDetail.getCourse();
            // Shows only the first character as a badge, e.g. "数学" becomes "数"; an empty or
            // one-character value is shown as it is.
            if (!TextUtils.isEmpty(course) && course.length() > 1) {
                course = course.substring(0, 1);
            }
            courseLetter.setText(course);

            courseNameText.setText(courseDetail.getName());
            List<OutlineInfo> singles = courseDetail.getSingles();
            String time;
            if (singles != null && singles.size() > 0) {
                // Uses the first and last lessons as the date range; with 3 lessons the text is
                // "start-end 共3次授课".
                time = DateUtils.formatDate(singles.get(0).getSchedule()) + "-" + DateUtils.formatDate(singles.get(singles.size() - 1).getSchedule()) + " 共" + singles.size() + "次授课";
            } else {
                time = "共0次授课";
            }
            introduceText.setText(time);
            gradeText.setText(GradeUtils.toGradeName(courseDetail.getGrade()) + " " + courseDetail.getCourse());

            bindTeacher(courseDetail.getTeacherbrief());
            bindOutlines(singles);

            bindIntroduction();

            // Status 1 shows the ongoing icon, 2 the complete icon, and any other value the
            // prepare icon.
            if (courseDetail.getGroup_status() == 1) {
                tipImage.setImageResource(R.mipmap.icon_course_ongoing);
            } else if (courseDetail.getGroup_status() == 2) {
                tipImage.setImageResource(R.mipmap.icon_course_complete);
            } else {
                tipImage.setImageResource(R.mipmap.icon_course_prepare);
            }

            if (courseDetail.getGroup_status() == 1) {
                nextStepButton.setEnabled(false);
                nextStepButton.setText("已开课");
            }

            enrollCountText.setText("已报名：" + courseDetail.getBought_count() + "人");

            // The branches are checked in order: first bought (live or replay, by is_live), then
            // single_status 2, then a started group, then the default live purchase. Example: not
            // bought, single_status 0, group_status 1 gives the replay price with an enabled
            // "购买回放".
            if (courseDetail.getIf_bought() == 1) {
                if (courseDetail.getIs_live() == 1){//如果报名当前课程状态，购买了直播
                    priceText.setText(courseDetail.getLive_price());
                    priceLabelText.setText("直播课价格：");
                    nextStepButton.setText("已购买");
                    nextStepButton.setEnabled(false);
                }else{
                    priceLabelText.setText("回放价格：");
                    priceText.setText(courseDetail.getReplay_price());
                    nextStepButton.setText("已购买回放");
                    nextStepButton.setEnabled(false);
                }
            } else if (courseDetail.getSingle_status() == 2) {
                priceText.setText(courseDetail.getReplay_price());
                priceLabelText.setText("回放价格：");
                nextStepButton.setText("购买回放");
                nextStepButton.setEnabled(true);
            }else if (courseDetail.getGroup_status() == 1){//已开课
                priceText.setText(courseDetail.getReplay_price());
                nextStepButton.setEnabled(true);
                nextStepButton.setText("购买回放");
                priceLabelText.setText("回放价格：");
            }else{
                priceText.setText(courseDetail.getLive_price());
                nextStepButton.setText("购买");
                nextStepButton.setEnabled(true);
            }
            // Runs after every branch, so in operator mode the button is hidden whatever state was
            // set above.
            nextStepButton.setVisibility(operatorMode ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Fills the lower introduction block; when the lesson list is null the count reads "共0次课".
     */
    private void bindIntroduction() {
        if (courseDetail != null) {
            moreGradeText.setText(GradeUtils.toGradeName(courseDetail.getGrade()) + "所有学生");
            String count = "共0次课";
            if (courseDetail.getSingles() != null) {
                count = "共" + courseDetail.getSingles().size() + "次课";
            }
            countText.setText(count);

            moreIntroduceText.setText(courseDetail.getIntroduction());
        }
    }

    /**
     * A null list leaves the container as it is. Otherwise at most 3 lessons are shown, plus a
     * "view all" row when there are more: 5 lessons show items 1–3 and the row, and tapping the
     * row adds items 4 and 5.
     */
    private void bindOutlines(List<OutlineInfo> singles) {
        if (singles != null) {
            courseContainer.removeAllViews();

            int count = singles.size();
            if (count > 3) {
                count = 3;
            }
            for (int i = 0; i < count; i++) {
                addOutlineItem(singles.get(i), i);
            }
            if (singles.size() > 3) {
                TextView layout = (TextView) View.inflate(this, R.layout.item_course_outline_all, null);
                layout.setText("查看所有课程");
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAllOutlines(singles);
                    }
                });
                courseContainer.addView(layout);
            }
        }
    }

    /**
     * Removes the last child, which is the "view all" row because bindOutlines added it last, then
     * continues from index 3 so the labels go on from 4.
     */
    private void showAllOutlines(List<OutlineInfo> singles) {
        courseContainer.removeViewAt(courseContainer.getChildCount() - 1);

        for (int i = 3; i < singles.size(); i++) {
            addOutlineItem(singles.get(i), i);
        }
    }

    private void bindTeacher(UserInfo userInfo) {
        if (userInfo != null) {
            // Loads the teacher avatar as a circle into teacherHeadImage.
            ImageLoader.getInstance().loadCircle(this, userInfo.getIco_url(), teacherHeadImage, 50);
            teacherNameText.setText("授课老师：" + userInfo.getReal_name());
            // Integer division by 60 drops the remainder, e.g. 3725 shows as 62.
            teachLengthText.setText("已经授课时长：" + userInfo.getTotal_length() / 60 + "分钟");
        }
    }

    /**
     * index gives the 1-based label "1-Title". A null outline adds nothing, but the other lessons
     * keep their own index.
     */
    private void addOutlineItem(final OutlineInfo outline, int index) {
        if (outline != null) {
            View layout = View.inflate(this, R.layout.item_course_detail_outline, null);
            TextView button = (TextView) layout.findViewById(R.id.tv_button);
            TextView title = (TextView) layout.findViewById(R.id.tv_title);
            TextView introduce = (TextView) layout.findViewById(R.id.tv_introduce);
            ImageView view = (ImageView) layout.findViewById(R.id.iv_tip);
            title.setText((index + 1) + "-" + outline.getTitle());
            String introdution = outline.getSchedule();
            // Adds the teacher name after the schedule, separated by two spaces.
            if (courseDetail.getTeacherbrief() != null) {
                introdution = introdution + "  " + courseDetail.getTeacherbrief().getReal_name();
            }
            introduce.setText(introdution);

            // Status 1 is a joinable live lesson, 2 a replay, and any other status hides the
            // button.
            if (outline.getStatus() == 1) {
                button.setText("加入");
                title.setTextColor(getResources().getColor(R.color.base_color));
                introduce.setTextColor(getResources().getColor(R.color.base_color));
                button.setBackgroundResource(R.drawable.small_radius_selector);
            } else if (outline.getStatus() == 2) {
                button.setText("课程回放");
                title.setTextColor(getResources().getColor(R.color.color_99));
                introduce.setTextColor(getResources().getColor(R.color.color_99));
                button.setBackgroundResource(R.drawable.course_replay_selector);
                button.setTextColor(getResources().getColorStateList(R.color.course_replay_text_color));
            } else {
                button.setVisibility(View.GONE);
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In operator mode the button acts on status alone. Otherwise a course counts
                    // as bought when bought or if_bought equals 1. A live lesson also needs
                    // is_live equal to 1, and a page opened from a link logs in to IM first when
                    // that login has not run yet.
                    if (operatorMode) {//运营模式，无需购买校验
                        if (outline.getStatus() == 1) {
                            enterLive(outline);
                        } else if (outline.getStatus() == 2) {
                            enterReplay(outline);
                        }
                    } else if (courseDetail.getBought() != 1 && courseDetail.getIf_bought() != 1) {  //未购买课程
                        ToastUtils.showToast("购买课程后才可以进行哦");
                    } else {
                        if (outline.getStatus() == 1) {
                            if (courseDetail.getIs_live() != 1) {
                                ToastUtils.showToast("您未购买直播课，不能加入");
                            } else {
                                if (fromLink && !imLoggedIn) {
                                    loginImAndEnterLive(outline);
                                } else {
                                    enterLive(outline);
                                }
                            }
                        } else if (outline.getStatus() == 2) {
                            enterReplay(outline);
                        }
                    }
                }
            });
            courseContainer.addView(layout);
        }
    }

    /**
     * Logs in to IM with the saved user id and token, the ones stored by loginByToken. On success
     * it sets imLoggedIn, turns off IM notifications, tags crash reports with the user id and
     * opens the lesson. A failure or exception only closes the dialog, so the user can tap again.
     */
    private void loginImAndEnterLive(final OutlineInfo outline) {
        loadingDialog.show();
        loadingDialog.setLoadingText("处理中...");
        LoginInfo info = new LoginInfo(UserPrefs.getInstance().getUserId(), UserPrefs.getInstance().getYxToken());
        AbortableFuture<LoginInfo> loginRequest = NIMClient.getService(AuthService.class).login(info);
        loginRequest.setCallback(new RequestCallback() {
            @Override
            public void onSuccess(Object o) {
                onLoginSuccess((LoginInfo) o);
            }

            // A plain helper inside the callback, not an override; it is reached only through
            // onSuccess.
            public void onLoginSuccess(LoginInfo loginInfo) {
                loadingDialog.dismiss();
                imLoggedIn = true;
                NIMClient.toggleNotification(false);
                CrashReport.setUserId(UserPrefs.getInstance().getUserId());
                enterLive(outline);
            }

            @Override
            public void onFailed(int i) {
                loadingDialog.dismiss();
            }

            @Override
            public void onException(Throwable throwable) {
                ThrowableExtension.printStackTrace(throwable);
                loadingDialog.dismiss();
            }
        });
    }


    /**
     * Passes the course and the lesson under "detail_info" and "lesson"; enterReplay uses the same
     * keys.
     */
    private void enterLive(OutlineInfo outline) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("detail_info", courseDetail);
        bundle.putSerializable("lesson", outline);
        LiveActivity.start(this, bundle);
    }

    private void enterReplay(OutlineInfo outline) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("detail_info", courseDetail);
        bundle.putSerializable("lesson", outline);
        Intent intent = new Intent(this, ReplayActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Group status 0 takes the live price, any other status the replay price. A price that can't
     * be parsed, including null, goes to the payment page; exactly zero enrolls for free. Example:
     * "0.00" leads to enrollFreeCourse, "19.9" to the payment page.
     */
    public void nextStepClick(View view) {  //下一步
        if (courseDetail == null) {
            return;
        }
        String price;
        if (courseDetail.getGroup_status() == 0) {
            price = courseDetail.getLive_price();
        } else {
            price = courseDetail.getReplay_price();
        }


        double value;
        try {
            value = Double.parseDouble(price);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            PayOrderActivity.startWithMembership(this, courseDetail, 3, 1);
            return;
        }

        if (value == 0) {
            enrollFreeCourse(courseDetail);
        } else {
            PayOrderActivity.startWithMembership(this, courseDetail, 3, 1);
        }
    }

    private void enrollFreeCourse(final CourseDetailInfo info) {
        int isLive = 0;
        // Uses the same rule as nextStepClick: group status 0 enrolls for the live lesson (1), any
        // other status for the replay (0).
        isLive = info.getGroup_status() == 0?1:0;

        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("lesson_group_id", info.getId() + "");
        map.put("is_live", isLive + "");
        UploadService.getInstance().sendRequest(300027, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                BaseResult bean = GsonUtils.fromJson(response, BaseResult.class);
                // A reply that can't be parsed shows the generic connection error; a nonzero code
                // shows the server's own message.
                if (bean == null) {
                    ToastUtils.showToast(R.string.connect_error);
                } else if (bean.getCode() != 0) {
                    ToastUtils.showToast(bean.getError_msg());
                } else {
                    // On success it opens the student course page and closes this one, so Back
                    // doesn't return here.
                    StudentCourseDetailActivity.start(ShareCourseDetailActivity.this, info);
                    finish();
                }
            }

            @Override
            public void onFail(int requestId, Exception e) {
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a result with request code 1 and RESULT_OK it opens the student course page with
        // the current course and closes this screen.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            StudentCourseDetailActivity.start(this, courseDetail);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.rl_teacher) {
            // Ignored until the course has been loaded, because the teacher id comes from
            // courseDetail.
            if (courseDetail != null) {
                Bundle bundle = new Bundle();
                bundle.putString("teacher_id", courseDetail.getTeacher_id());
                ActivityNavigator.startActivity(this, TeacherInfoActivity.class, bundle);
            }
        }
    }

    /**
     * Parses the same keys as initTitleBar, but from the live scene and without checking its path,
     * and reloads at once. The operator flag is set before the id is checked, so even a scene with
     * a bad id can switch the mode.
     */
    @Override
    public void onReturnSceneData(Scene scene) {
        Logger.logError("onReturnSceneData path is " + scene.getPath());
        Logger.logError("onReturnSceneData params is " + scene.getParams());
        HashMap<String, Object> map = scene.getParams();
        String courseIdStr = (String) map.get("course_id");
        String userId = (String) map.get("user_id");
        String flag = (String) map.get("flag");
        operatorMode = TextUtils.equals("运营", flag);  //运营销售
        if (TextUtils.isEmpty(courseIdStr)) {
            Logger.logError("题目id不合法");
        } else {
            try {
                courseId = Integer.parseInt(courseIdStr);
                // Sits inside the try, so the reload runs only when parsing succeeded.
                loadCourseDetail();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, which is then handed to MobLink for
        // scene restoration.
        setIntent(intent);
        MobLink.updateNewIntent(getIntent(), this);
    }
}
