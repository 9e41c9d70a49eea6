/*
 * Shows one course group to a student and handles what can be done with it: buying or enrolling,
 * joining a live lesson, watching a replay, sharing, or opening the teacher's page. It starts
 * either with a serialized CourseDetailInfo or, after a jump, with an id plus a user id and token.
 * The jump path logs in by token, saves the user and only then requests details. The other path
 * binds the passed info at once and then refetches it from the server. Each response becomes the
 * CourseDetailInfo held in courseDetail, which bindCourseDetail renders and the click handlers
 * read, while live entry after a jump first needs an IM login, tracked by imLoggedIn.
 */
package com.evtenia.dingdinglaoshi.ui.live;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.mob.moblink.ActionListener;
import com.mob.moblink.MobLink;
import com.mob.moblink.Scene;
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
import com.evtenia.dingdinglaoshi.ui.mine.PayOrderActivity;
import com.evtenia.dingdinglaoshi.ui.recommend.TeacherInfoActivity;
import com.evtenia.dingdinglaoshi.ui.replay.ReplayActivity;
import com.evtenia.dingdinglaoshi.ui.replay.ReplayVideoActivity;
import com.evtenia.dingdinglaoshi.utils.ActivityNavigator;
import com.evtenia.dingdinglaoshi.utils.DateUtils;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 课程详情
 */
public class StudentMainCourseDetailActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvCourse;
    private TextView tvTitle;
    private TextView tvIntroduce;
    private TextView tvGrade;

    private TextView tvTeacherName;
    private TextView tvTeachLength;

    private TextView tvMoreGrade;
    private TextView tvCount;
    private TextView tvMoreIntroduce;
    private TextView tvPrice;
    private TextView tvEnrollCount;
    private TextView tvPriceTxt;

    private ImageView ivTip;
    private ImageView ivTeacherHead;

    private LinearLayout courseContainer;

    private Button nextStepButton;

    private View rlTeacher;

    private LoadingDialog loadingDialog;

    /**
     * Course being shown; null until an intent extra or a detail response supplies it, which is
     * why the share, purchase, teacher and try handlers check it before use.
     */
    private CourseDetailInfo courseDetail;

    /**
     * Server id of the course group; details are only requested when it is above 0, so an intent
     * with neither an id nor an info extra leaves the screen unbound.
     */
    private int courseId;

    /**
     * True only when started through startFromJump; together with imLoggedIn it decides whether
     * entering a live lesson needs an IM login first.
     */
    private boolean fromJump = false;

    /**
     * Set once the IM login in loginImAndEnterLive succeeds, so later live entries on this screen
     * go straight to openLive.
     */
    private boolean imLoggedIn = false;

    /**
     * 从跳转中启动
     */
    public static void startFromJump(Activity activity, int id, String userId, String token) {
        // The jump flag routes onCreate to loginByJump, which needs the user id and token to log
        // in before the course can be requested.
        Intent intent = new Intent(activity, StudentMainCourseDetailActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("jump", true);
        intent.putExtra("user_id", userId);
        intent.putExtra("token", token);
        activity.startActivity(intent);
    }

    /**
     * 带课程信息启动
     */
    public static void start(Activity activity, CourseDetailInfo info) {
        // Only the info extra is set; onCreate takes the id from it and then refetches the same
        // course.
        Intent intent = new Intent(activity, StudentMainCourseDetailActivity.class);
        intent.putExtra("info", info);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_course_main_detail);
        // Views must be found before either path below, because both can end in bindCourseDetail,
        // which writes to them.
        initViews();

        if (getIntent().getBooleanExtra("jump", false)) {
            loginByJump(getIntent());
        } else {
            // The start method puts no id extra, so this stays 0 unless the info below supplies an
            // id.
            courseId = getIntent().getIntExtra("id", 0);
            courseDetail = (CourseDetailInfo) getIntent().getSerializableExtra("info");
            if (courseDetail != null) {
                // Passed info is shown at once; initTitleBar then reloads it from the server and
                // binds again, replacing courseDetail.
                bindCourseDetail();
                courseId = courseDetail.getId();
            }
            initTitleBar();
        }
    }

    /**
     * The token login decides whether the course is ever loaded: only a code 0 response saves the
     * user and triggers the detail request, while any other code or a network failure shows a
     * connection error and leaves the screen empty.
     */
    private void loginByJump(Intent intent) {
        fromJump = true;
        courseId = intent.getIntExtra("id", 0);
        String userId = intent.getStringExtra("user_id");
        String token = intent.getStringExtra("token");

        Map<String, String> map = new HashMap<>();
        map.put("user_id", userId);
        map.put("yx_token", token);
        // The response is parsed as a UserDetailBean; a null parse result is handled the same as a
        // non-zero code.
        UploadService.getInstance().sendRequest(ApiUrls.YXTOKEN_LOGIN, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                UserDetailBean bean = GsonUtils.fromJson(response, UserDetailBean.class);
                if (bean != null && bean.getCode() == 0) {
                    UserPrefs.getInstance().saveUserInfo(bean.getUser());
                    initTitleBar();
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
     * 请求课程详情
     */
    private void initTitleBar() {
        // Requests the course details rather than setting up a title bar; with courseId 0 or below
        // nothing is sent and the current binding stays as it is.
        if (courseId > 0) {
            // In the jump path the user was saved just before this runs; a response with a
            // non-zero code or an unparsable body is dropped silently, keeping any earlier
            // binding.
            Map<String, String> map = UserPrefs.getInstance().getLoginParams();
            map.put("lesson_group_id", "" + courseId);
            UploadService.getInstance().sendRequest(ApiUrls.GET_LESSON_GROUP_URL, map, new ResultCallback() {
                @Override
                public void onSuccess(int requestId, String response) {
                    CourseDetailBean bean = GsonUtils.fromJson(response, CourseDetailBean.class);
                    if (bean != null && bean.getCode() == 0) {
                        courseDetail = bean.getLesson_group();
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
        // The share icon in the title bar leads to fetchShareMobId, which does nothing until
        // courseDetail is loaded.
        showShareImage();
        setShareClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchShareMobId();
            }
        });

        loadingDialog = new LoadingDialog(this);
        // The dialog is only shown during the IM login, and touching outside must not dismiss it
        // while that login runs.
        loadingDialog.setCanceledOnTouchOutside(false);

        tvCourse = (TextView) findViewById(R.id.tv_course);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvIntroduce = (TextView) findViewById(R.id.tv_introduce);
        tvGrade = (TextView) findViewById(R.id.tv_grade);
        ivTip = (ImageView) findViewById(R.id.iv_tip);

        courseContainer = (LinearLayout) findViewById(R.id.ll_course_container);

        ivTeacherHead = (ImageView) findViewById(R.id.teacher_head);

        tvTeacherName = (TextView) findViewById(R.id.teacher_name);
        tvTeachLength = (TextView) findViewById(R.id.teach_length);

        tvMoreGrade = (TextView) findViewById(R.id.tv_more_grade);
        tvCount = (TextView) findViewById(R.id.tv_count);
        tvMoreIntroduce = (TextView) findViewById(R.id.tv_more_introduce);
        tvPrice = (TextView) findViewById(R.id.tv_price);
        tvEnrollCount = (TextView) findViewById(R.id.enroll_count);
        tvPriceTxt = (TextView) findViewById(R.id.tv_price_txt);

        nextStepButton = (Button) findViewById(R.id.next_step);

        rlTeacher = findViewById(R.id.rl_teacher);
        // Only the teacher row is routed to this activity's onClick; lesson rows get their own
        // listeners in addOutlineItem.
        rlTeacher.setOnClickListener(this);
    }

    private void fetchShareMobId() {
        if (courseDetail == null) {
            return;
        }
        // Scene parameters carry the sharer's user id, the course id and the flag under the
        // /course path; MobLink returns an id for this scene, which is then embedded in the share
        // links.
        HashMap senceParams = new HashMap();
        senceParams.put("user_id", UserPrefs.getInstance().getUserId());
        senceParams.put("course_id", "" + courseDetail.getId());
        senceParams.put("flag", UserPrefs.getInstance().getFlag());
        Scene s = new Scene();
        s.path = "/course";
        s.params = senceParams;
        MobLink.getMobID(s, new ActionListener() {
            @Override
            public void onResult(Object o) {
                Logger.logError("PracticeListActivity getMobID success");
                // The result object is cast straight to a String mob id; on error only a log entry
                // and stack trace are written and no dialog opens.
                String mobId = (String) o;
                showShareDialog(mobId);
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.logError("PracticeListActivity getMobID onError ");
                ThrowableExtension.printStackTrace(throwable);
            }
        });
    }

    private void showShareDialog(final String mobId) {
        OnekeyShare oks = new OnekeyShare();
        oks.setTitle(courseDetail.getName());
        // The title link carries the mob id and the course id; the main link set below also
        // appends the operation flag.
        oks.setTitleUrl("https://course.example/Public/html/course_share.html?mobid=" + mobId
                + "&&id=" + courseDetail.getId());
        oks.setText("您的好友分享给您：名师精讲课《" + courseDetail.getName() + "》，快去看看吧！");

        oks.setUrl("https://course.example/Public/html/course_share.html?mobid=" + mobId
                + "&&id=" + courseDetail.getId() +
                "&&flag=" + UserPrefs.getInstance().getOperationFlag());
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
            @Override
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                // WeChat gets a fixed logo image and the flagged link set again for that platform;
                // QQ only gets the image, and every other platform keeps the values set above.
                if ("Wechat".equals(platform.getName())) {
                    paramsToShare.setImageUrl("https://course.example/Public/html/logo.png");
                    // 设置分享内容跳转URL
                    paramsToShare.setUrl("https://course.example/Public/html/course_share.html?mobid="
                            + mobId + "&&id=" + courseDetail.getId() +
                            "&&flag=" + UserPrefs.getInstance().getOperationFlag());
                    paramsToShare.setShareType(4);
                }
                if ("QQ".equals(platform.getName())) {
                    paramsToShare.setImageUrl("https://course.example/Public/html/logo.png");
                }
            }
        });
        oks.setCallback(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                platform.getName();
                ToastUtils.showToast("分享完成");
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                ThrowableExtension.printStackTrace(throwable);
                ToastUtils.showToast("分享失败");
            }

            @Override
            public void onCancel(Platform platform, int i) {
                ToastUtils.showToast("分享取消");
            }
        });
        // Outcomes only produce a toast; sharing changes no state on this screen.
        oks.show(this);
    }

    private void bindCourseDetail() {
        if (courseDetail != null) {
            String course = courseDetail.getCourse();
            // Only the first character of the subject is shown, so a two-character subject such as
            // 数学 becomes 数; empty or one-character values pass through unchanged.
            if (!TextUtils.isEmpty(course) && course.length() > 1) {
                course = course.substring(0, 1);
            }
            tvCourse.setText(course);
            tvTitle.setText(courseDetail.getName());

            List<OutlineInfo> singles = courseDetail.getSingles();
            String time;
            // The date range runs from the first lesson's schedule to the last one's, so the list
            // is taken to be in schedule order; with 5 lessons the text ends in 共5次授课, and a null
            // or empty list shows only 共0次授课.
            if (singles != null && singles.size() > 0) {
                time = DateUtils.formatDate(singles.get(0).getSchedule()) + "-" +
                        DateUtils.formatDate(singles.get(singles.size() - 1).getSchedule()) +
                        " " + "共" + singles.size() + "次授课";
            } else {
                time = "共" + 0 + "次授课";
            }
            tvIntroduce.setText(time);

            tvGrade.setText(GradeUtils.toGradeName(courseDetail.getGrade()) + " " +
                    courseDetail.getCourse());

            bindTeacher(courseDetail.getTeacherbrief());

            bindOutlines(singles);
            bindGradeInfo();

            // Status icon: group status 1 is ongoing, 2 is complete, and any other value shows the
            // preparing icon.
            if (courseDetail.getGroup_status() == 1) {
                ivTip.setImageResource(R.mipmap.icon_course_ongoing);
            } else if (courseDetail.getGroup_status() == 2) {
                ivTip.setImageResource(R.mipmap.icon_course_complete);
            } else {
                ivTip.setImageResource(R.mipmap.icon_course_prepare);
            }

            // Every branch of the price chain below sets the button text and enabled state again,
            // so these values are replaced before the screen is drawn.
            if (courseDetail.getGroup_status() == 1) {
                nextStepButton.setEnabled(false);
                nextStepButton.setText("已开课");
            }
            tvEnrollCount.setText("已报名：" + courseDetail.getBought_count() + "人");
            // Order of checks: a bought course shows the price of what was bought with a disabled
            // button, live or replay by is_live; otherwise single status 2 or group status 1
            // offers the replay price, and the last case offers the live price, leaving the price
            // label as it was.
            if (courseDetail.getIf_bought() == 1) {
                if (courseDetail.getIs_live() == 1) {
                    tvPrice.setText(courseDetail.getLive_price());
                    tvPriceTxt.setText("直播课价格：");
                    nextStepButton.setText("已购买");
                    nextStepButton.setEnabled(false);
                } else {
                    tvPriceTxt.setText("回放价格：");
                    tvPrice.setText(courseDetail.getReplay_price());
                    nextStepButton.setText("已购买回放");
                    nextStepButton.setEnabled(false);
                }
            } else if (courseDetail.getSingle_status() == 2) {
                tvPrice.setText(courseDetail.getReplay_price());
                tvPriceTxt.setText("回放价格：");
                nextStepButton.setText("购买回放");
                nextStepButton.setEnabled(true);
            } else if (courseDetail.getGroup_status() == 1) {//开课状态
                tvPrice.setText(courseDetail.getReplay_price());
                nextStepButton.setEnabled(true);
                nextStepButton.setText("购买回放");
                tvPriceTxt.setText("回放价格：");
            } else {
                tvPrice.setText(courseDetail.getLive_price());
                nextStepButton.setText("购买");
                nextStepButton.setEnabled(true);
            }
        }
    }

    private void bindGradeInfo() {
        if (courseDetail != null) {
            // With no grade group the course's own grade is used; otherwise the grades are sorted
            // numerically and joined with 、, so [9, 7, 8] shows the names for 7, 8 and 9 in that
            // order before 所有学生.
            ArrayList<Integer> gradeGroup = courseDetail.getGradeGroup();
            if (gradeGroup == null || gradeGroup.isEmpty()) {
                tvMoreGrade.setText(GradeUtils.toGradeName(courseDetail.getGrade()) + "所有学生");
            } else {
                Collections.sort(gradeGroup);
                StringBuilder grade = new StringBuilder();
                for (int i = 0; i < gradeGroup.size(); i++) {
                    if (i > 0) {
                        grade.append("、");
                    }
                    grade.append(GradeUtils.toGradeName(gradeGroup.get(i)));
                }
                grade.append("所有学生");
                tvMoreGrade.setText(grade.toString());
            }
            // A null lesson list counts as zero lessons, matching the 共0次授课 fallback in
            // bindCourseDetail.
            String count = "共0次课";
            if (courseDetail.getSingles() != null) {
                count = "共" + courseDetail.getSingles().size() + "次课";
            }
            tvCount.setText(count);
            tvMoreIntroduce.setText(courseDetail.getIntroduction());
        }
    }

    private void bindOutlines(final List<OutlineInfo> singles) {
        if (singles != null) {

            // Clearing first keeps a second bind from duplicating rows, since onCreate can bind
            // once from the extra and again from the server.
            courseContainer.removeAllViews();
            int count = singles.size();
            // At most three lessons are shown at first; with 5 lessons, rows 0 to 2 are added plus
            // a 查看所有课程 row that expands to the rest.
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

    private void showAllOutlines(List<OutlineInfo> singles) {
        // The expand row is always the last child because bindOutlines adds it after the first
        // three lessons; removing it also stops a second expansion, and lessons from index 3 on
        // are then appended so numbering continues at 4.
        courseContainer.removeViewAt(courseContainer.getChildCount() - 1);
        for (int i = 3; i < singles.size(); i++) {
            addOutlineItem(singles.get(i), i);
        }
    }

    private void bindTeacher(UserInfo userInfo) {
        if (userInfo != null) {

            ImageLoader.getInstance().loadCircle(this, userInfo.getIco_url(), ivTeacherHead, 50);

            tvTeacherName.setText("授课老师：" + userInfo.getReal_name());
            // Total length is divided by 60 with integer division, so 150 shows as 2 and anything
            // under 60 shows as 0.
            tvTeachLength.setText("已经授课时长：" + userInfo.getTotal_length() / 60 + "分钟");
        }
    }

    private void addOutlineItem(final OutlineInfo outline, int index) {
        if (outline != null) {
            View layout = View.inflate(this, R.layout.item_course_detail_outline, null);
            TextView button = (TextView) layout.findViewById(R.id.tv_button);
            TextView title = (TextView) layout.findViewById(R.id.tv_title);
            TextView introduce = (TextView) layout.findViewById(R.id.tv_introduce);
            ImageView view = (ImageView) layout.findViewById(R.id.iv_tip);

            // Rows are numbered from 1, so index 0 shows as 1-title.
            title.setText(index + 1 + "-" + outline.getTitle());

            String introdution = outline.getSchedule();
            // The teacher's name follows the schedule after two spaces, but only when the course
            // has a teacher brief.
            if (courseDetail.getTeacherbrief() != null) {
                introdution = introdution + "  " + courseDetail.getTeacherbrief().getReal_name();
            }
            introduce.setText(introdution);

            // Status 1 is a joinable live lesson, 2 has a replay, and any other status hides the
            // button, so its listener below can never fire.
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
                    // Operation users skip every purchase check and go straight to live or replay
                    // by status.
                    if (UserPrefs.getInstance().isOperation()) {
                        if (outline.getStatus() == 1) {
                            openLive(outline);
                        } else if (outline.getStatus() == 2) {
                            openReplay(outline);
                        }
                    } else {
                        // Either bought flag unlocks the lesson; a live lesson also needs is_live
                        // 1, meaning the live version was bought, while a replay needs only the
                        // purchase.
                        if (courseDetail.getBought() == 1 ||
                                courseDetail.getIf_bought() == 1) {
                            if (outline.getStatus() == 1) {
                                //开课状态
                                if (courseDetail.getIs_live() != 1) {
                                    ToastUtils.showToast("您未购买直播课，不能加入");
                                } else {
                                    //IM还未登录，先登录IM
                                    if (fromJump && !imLoggedIn) {
                                        loginImAndEnterLive(outline);
                                    } else {
                                        openLive(outline);
                                    }
                                }
                            } else if (outline.getStatus() == 2) {
                                openReplay(outline);
                            }
                        } else {
                            ToastUtils.showToast("购买课程后才可以进行哦");
                        }
                    }
                }
            });
            courseContainer.addView(layout);
        }
    }

    private void loginImAndEnterLive(final OutlineInfo outline) {
        // The dialog blocks further taps while the IM login runs; every outcome dismisses it, but
        // only success opens the live lesson, so a failure leaves the user here with no message.
        loadingDialog.show();
        loadingDialog.setLoadingText("处理中...");
        // IM credentials are the saved user id and IM token from UserPrefs, which the jump path
        // filled in loginByJump.
        LoginInfo loginInfo = new LoginInfo(UserPrefs.getInstance().getUserId(), UserPrefs.getInstance().getYxToken());
        AbortableFuture<LoginInfo> loginRequest = NIMClient.getService(AuthService.class).login(loginInfo);
        loginRequest.setCallback(new RequestCallback() {
            @Override
            public void onSuccess(Object o1) {
                handleLoginSuccess((LoginInfo) o1);
            }

            public void handleLoginSuccess(LoginInfo loginInfo) {
                loadingDialog.dismiss();
                // Marking the login lets later live entries bypass this method; notifications are
                // turned off and the crash reporter is tagged with the user id before the live
                // screen opens.
                imLoggedIn = true;
                //不接收消息通知
                NIMClient.toggleNotification(false);
                CrashReport.setUserId(UserPrefs.getInstance().getUserId());
                openLive(outline);
            }

            @Override
            public void onFailed(int code) {
                loadingDialog.dismiss();
            }

            @Override
            public void onException(Throwable exception) {
                ThrowableExtension.printStackTrace(exception);
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * 开启直播
     */
    private void openLive(OutlineInfo outline) {
        // The whole course and the chosen lesson are passed under detail_info and lesson;
        // openReplay uses the same keys.
        Bundle bundle = new Bundle();
        bundle.putSerializable("detail_info", courseDetail);
        bundle.putSerializable("lesson", outline);
        LiveActivity.start(this, bundle);
    }

    /**
     * 开启课程回放界面
     */
    private void openReplay(OutlineInfo outline) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("detail_info", courseDetail);
        bundle.putSerializable("lesson", outline);

        // A lesson with a video URL opens the video player; an empty or null URL falls back to
        // ReplayActivity.
        Intent intent = new Intent(this, ReplayActivity.class);
        if (!TextUtils.isEmpty(outline.getVideo_url())) {
            intent = new Intent(this, ReplayVideoActivity.class);
        }
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void nextStepClick(View v) {
        if (courseDetail == null) {
            return;
        }
        String price;
        // Group status 0 is charged at the live price and any other status at the replay price,
        // the same split enrollCourse uses for is_live.
        if (courseDetail.getGroup_status() == 0) {
            price = courseDetail.getLive_price();
        } else {
            price = courseDetail.getReplay_price();
        }
        double parseDouble;
        try {
            // A null or non-numeric price throws here and goes to the paid order screen rather
            // than being treated as free; a price such as 0.00 parses to 0 and is enrolled
            // directly.
            parseDouble = Double.parseDouble(price);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            PayOrderActivity.startWithMembership(this, courseDetail, 3, 1);
            return;
        }

        // 免费课程直接报名
        if (parseDouble == 0) {
            enrollCourse(courseDetail);
        } else {
            PayOrderActivity.startWithMembership(this, courseDetail, 3, 1);
        }
    }

    private void enrollCourse(final CourseDetailInfo info) {
        // is_live is 1 only for group status 0 (the live price); every other status enrols with 0.
        int isLive = info.getGroup_status() == 0 ? 1 : 0;
        // The request sends the saved login params plus the course id and the is_live value
        // derived above.
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("lesson_group_id", "" + info.getId());
        map.put("is_live", "" + isLive);
        UploadService.getInstance().sendRequest(300027, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                // A null parse result is a connection error, a non-zero code shows the server's
                // message, and success opens the enrolled course's detail screen and closes this
                // one.
                BaseResult result = GsonUtils.fromJson(response, BaseResult.class);
                if (result == null) {
                    ToastUtils.showToast(R.string.connect_error);
                } else if (result.getCode() != 0) {
                    ToastUtils.showToast(result.getError_msg());
                } else {
                    ToastUtils.showToast("您已成功获取该课程");
                    StudentCourseDetailActivity.start(StudentMainCourseDetailActivity.this, info);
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
        // Request code 1 with RESULT_OK opens the detail screen for the course held here and then
        // closes this one.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            StudentCourseDetailActivity.start(this, courseDetail);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rl_teacher) {
            if (courseDetail != null) {
                Bundle bundle = new Bundle();
                // The teacher page is opened with the course's teacher id; taps before the course
                // loads are ignored.
                bundle.putString("teacher_id", courseDetail.getTeacher_id());
                ActivityNavigator.startActivity(this, TeacherInfoActivity.class, bundle);
            }
        }
    }

    /**
     * Trying only ever uses the first lesson and, unlike lesson rows, checks no purchase: status 0
     * shows not started, 1 enters live (logging in to IM first after a jump), 2 opens the replay,
     * and other statuses do nothing.
     */
    public void tryCourse(View v) {
        if (courseDetail != null) {
            List<OutlineInfo> singles = courseDetail.getSingles();
            if (singles != null && !singles.isEmpty()) {
                OutlineInfo outlineInfo = singles.get(0);
                int status = outlineInfo.getStatus();
                if (status == 0) {
                    ToastUtils.showToast("课程暂未开始");
                } else if (status == 1) {
                    if (fromJump && !imLoggedIn) {
                        loginImAndEnterLive(outlineInfo);
                    } else {
                        openLive(outlineInfo);
                    }
                } else if (status == 2) {
                    openReplay(outlineInfo);
                }
            } else {
                ToastUtils.showToast(R.string.no_can_try_course);
            }
        }
    }
}
