/*
 * Shows a student's view of one course group: a header with subject, name, lesson dates and
 * status, a row per lesson with join or replay actions, and a share action. onCreate first draws
 * the CourseDetailInfo passed in the intent, then asks the server for fresh detail and redraws
 * from the reply. Joining a live lesson or opening a replay sets needRefresh, so onResume reloads
 * the data once the user comes back. Sharing first gets a MobLink id for a /course scene and then
 * opens a OnekeyShare dialog whose links carry that id.
 */
package com.evtenia.dingdinglaoshi.ui.live;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.CourseDetailBean;
import com.evtenia.dingdinglaoshi.bean.CourseDetailInfo;
import com.evtenia.dingdinglaoshi.bean.OutlineInfo;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.ui.coach.LiveActivity;
import com.evtenia.dingdinglaoshi.ui.replay.ReplayActivity;
import com.evtenia.dingdinglaoshi.ui.replay.ReplayVideoActivity;
import com.evtenia.dingdinglaoshi.utils.DateUtils;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StudentCourseDetailActivity extends BaseActivity {

    private TextView tvCourse;
    private TextView tvTitle;
    private TextView tvIntroduce;
    private TextView tvGrade;
    private ImageView ivTip;
    private LinearLayout llCourseContainer;
    private LinearLayout llMoreLayout;

    private CourseDetailInfo courseDetail;
    /**
     * Set when the user leaves for a live lesson or a replay; onResume clears it after starting a
     * reload.
     */
    private boolean needRefresh = false;

    /**
     * The info extra must be serializable; without it the screen shows nothing and makes no
     * request.
     */
    public static void start(Activity activity, CourseDetailInfo info) {
        Intent intent = new Intent(activity, StudentCourseDetailActivity.class);
        intent.putExtra("info", info);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_course_detail);
        // The views are looked up before fillData, because fillData writes into them straight
        // away.
        initTitleBar();
        courseDetail = (CourseDetailInfo) getIntent().getSerializableExtra("info");
        fillData();

        // The intent data is shown at once while this request runs, and a successful reply
        // replaces it.
        loadCourseDetail();
    }

    private void initTitleBar() {
        setTitleRes(R.string.course_detail);
        showShareImage();
        setShareClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareCourse();
            }
        });
        tvCourse = (TextView) findViewById(R.id.tv_course);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvIntroduce = (TextView) findViewById(R.id.tv_introduce);
        tvGrade = (TextView) findViewById(R.id.tv_grade);
        ivTip = (ImageView) findViewById(R.id.iv_tip);
        llCourseContainer = (LinearLayout) findViewById(R.id.ll_course_container);
        llMoreLayout = (LinearLayout) findViewById(R.id.ll_more_layout);
        llMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CourseMoreDetailActivity.start(StudentCourseDetailActivity.this, courseDetail);
            }
        });
    }

    /**
     * The scene carries the user id, the course id as a string and the user flag. MobLink returns
     * the id for it asynchronously, and the share dialog opens only on success; on error nothing
     * is shown to the user.
     */
    private void shareCourse() {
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
        // Each share link carries the MobLink id and the course id. The page URL also adds the
        // operation flag, while the title link does not.
        oks.setTitleUrl("https://courses.example/Public/html/course_share.html?mobid=" + mobId + "&&id=" + courseDetail.getId());
        oks.setText("您的好友分享给您：名师精讲课《" + courseDetail.getName() + "》，快去看看吧！");
        oks.setUrl("https://courses.example/Public/html/course_share.html?mobid=" + mobId + "&&id=" + courseDetail.getId() + "&&flag=" + UserPrefs.getInstance().getOperationFlag());
        oks.disableSSOWhenAuthorize();
        // Per-platform adjustments: Wechat gets a logo image, the full link and webpage share
        // type; QQ gets only the logo image. Other platforms use the defaults set above.
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
            @Override
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                if ("Wechat".equals(platform.getName())) {
                    paramsToShare.setImageUrl("https://courses.example/Public/html/logo.png");
                    paramsToShare.setUrl("https://courses.example/Public/html/course_share.html?mobid=" + mobId + "&&id=" + courseDetail.getId() + "&&flag=" + UserPrefs.getInstance().getOperationFlag());
                    paramsToShare.setShareType(Platform.SHARE_WEBPAGE);
                }
                if ("QQ".equals(platform.getName())) {
                    paramsToShare.setImageUrl("https://courses.example/Public/html/logo.png");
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
        oks.show(StudentCourseDetailActivity.this);
    }

    private void fillData() {
        if (courseDetail != null) {
            String course = courseDetail.getCourse();
            // Only the first character of the subject is shown in the badge, for example "Math"
            // becomes "M"; empty or one-character values are shown as they are.
            if (!TextUtils.isEmpty(course) && course.length() > 1) {
                course = course.substring(0, 1);
            }
            tvCourse.setText(course);
            tvTitle.setText(courseDetail.getName());
            List<OutlineInfo> singles = courseDetail.getSingles();
            String time;
            // The date range runs from the first lesson's schedule to the last one's, followed by
            // the lesson count, for example three lessons give "first-last" with a count of 3;
            // with no lessons only a zero count is shown.
            if (singles != null && singles.size() > 0)
                time = DateUtils.formatDate(singles.get(0).getSchedule()) + "-" + DateUtils.formatDate(singles.get(singles.size() - 1).getSchedule()) + " 共" + singles.size() + "次授课";
            else
                time = "共0次授课";
            tvIntroduce.setText(time);
            tvGrade.setText(GradeUtils.toGradeName(courseDetail.getGrade()) + " " + courseDetail.getCourse());
            // group_status 1 shows the ongoing badge, 2 the complete badge, and any other value
            // the prepare badge.
            if (courseDetail.getGroup_status() == 1)
                this.ivTip.setImageResource(R.mipmap.icon_course_ongoing);
            else if (courseDetail.getGroup_status() == 2)
                this.ivTip.setImageResource(R.mipmap.icon_course_complete);
            else
                this.ivTip.setImageResource(R.mipmap.icon_course_prepare);
            // Old rows are cleared first, because fillData runs again after each reload and would
            // otherwise add the lessons twice.
            llCourseContainer.removeAllViews();
            if (singles != null)
                for (int i = 0; i < singles.size(); i++) {
                    addOutlineView(singles.get(i), i);
                }
        }
    }

    /**
     * Builds one lesson row. Status 1 with is_live 1 shows a join button; status 1 without is_live
     * shows no button; status 2 shows a replay button; any other status has no icon and no button.
     */
    private void addOutlineView(final OutlineInfo outline, int index) {
        if (outline != null) {
            View layout = View.inflate(this, R.layout.item_course_detail_outline, null);
            TextView button = (TextView) layout.findViewById(R.id.tv_button);
            TextView title = (TextView) layout.findViewById(R.id.tv_title);
            TextView introduce = (TextView) layout.findViewById(R.id.tv_introduce);
            ImageView image = (ImageView) layout.findViewById(R.id.iv_tip);
            // Numbering starts at 1, so the row at index 0 reads "1-" followed by the title.
            title.setText(index + 1 + "-" + outline.getTitle());
            String introdution = outline.getSchedule();
            if (courseDetail.getTeacherbrief() != null)
                introdution += "  " + courseDetail.getTeacherbrief().getReal_name();
            introduce.setText(introdution);
            if (outline.getStatus() == 1) {
                if (courseDetail.getIs_live() == 1) {
                    image.setImageResource(R.mipmap.icon_course_detail_ongoing);
                    button.setText("加入");
                    title.setTextColor(getResources().getColor(R.color.base_color));
                    introduce.setTextColor(getResources().getColor(R.color.base_color));
                    button.setBackgroundResource(R.drawable.small_radius_selector);
                } else {
                    image.setImageResource(R.mipmap.icon_course_detail_ongoing);
                    button.setVisibility(View.GONE);
                }
            } else if (outline.getStatus() == 2) {
                image.setImageBitmap(null);
                button.setText("课程回放");
                title.setTextColor(getResources().getColor(R.color.color_99));
                introduce.setTextColor(getResources().getColor(R.color.color_99));
                button.setBackgroundResource(R.drawable.course_replay_selector);
                button.setTextColor(getResources().getColorStateList(R.color.course_replay_text_color));
            } else {
                image.setImageBitmap(null);
                button.setVisibility(View.GONE);
            }
            // The handler checks the status again. Rows whose button is hidden cannot be tapped,
            // so only status 1 or 2 reach an action.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (outline.getStatus() == 1) {
                        joinLive(outline);
                    } else if (outline.getStatus() == 2) {
                        needRefresh = true;
                        openReplay(outline);
                    }
                }
            });
            llCourseContainer.addView(layout);
        }
    }

    /**
     * Passes the whole course and the chosen lesson to LiveActivity, and flags a reload for when
     * the user returns.
     */
    private void joinLive(OutlineInfo outline) {
        needRefresh = true;
        Bundle bundle = new Bundle();
        bundle.putSerializable("detail_info", courseDetail);
        bundle.putSerializable("lesson", outline);
        LiveActivity.start(this, bundle);
    }

    /**
     * Both replay screens receive the same bundle. ReplayVideoActivity is chosen when the lesson
     * has a video URL, and ReplayActivity otherwise.
     */
    private void openReplay(OutlineInfo outline) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("detail_info", courseDetail);
        bundle.putSerializable("lesson", outline);
        Intent intent = new Intent(this, ReplayActivity.class);
        if (!TextUtils.isEmpty(outline.getVideo_url())) {
            intent = new Intent(this, ReplayVideoActivity.class);
        }
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is false on the first resume after onCreate, so this does not repeat the
        // initial load.
        if (needRefresh) {
            loadCourseDetail();
            needRefresh = false;
        }
    }

    private void loadCourseDetail() {
        if (courseDetail != null) {
            // The request reuses the login parameters and adds lesson_group_id set to the course
            // id.
            Map<String, String> map = UserPrefs.getInstance().getLoginParams();
            map.put("lesson_group_id", "" + courseDetail.getId());
            UploadService.getInstance().sendRequest(ApiUrls.GET_LESSON_GROUP_URL, map, new ResultCallback() {
                @Override
                public void onSuccess(int requestId, String response) {
                    CourseDetailBean bean = GsonUtils.fromJson(response, CourseDetailBean.class);
                    // Only a parsed reply with code 0 replaces the shown data. A failed parse, a
                    // nonzero code or a failed request leaves the current view as it is.
                    if (bean != null && bean.getCode() == 0) {
                        courseDetail = bean.getLesson_group();
                        fillData();
                    }
                }

                @Override
                public void onFail(int requestId, Exception ex) {
                }
            });
        }
    }

}
