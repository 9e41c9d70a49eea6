/*
 * Shows one course's details from a CourseDetailInfo passed in the launching intent, with its
 * outlines read from the local CourseOutlineDao by course id. bindData fills the header and builds
 * one row per lesson, choosing each row's button by lesson status. Opening a live lesson or a
 * replay sets needReload, so the next onResume fetches the course from the server and rebinds it;
 * that replaces the locally loaded outlines with the server's. The enroll and more rows open their
 * own screens with the current courseInfo.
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

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.CourseDetailBean;
import com.evtenia.dingdinglaoshi.bean.CourseDetailInfo;
import com.evtenia.dingdinglaoshi.bean.OutlineInfo;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.database.CourseOutlineDao;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.ui.coach.TeacherLiveActivity;
import com.evtenia.dingdinglaoshi.ui.replay.ReplayActivity;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import java.util.List;
import java.util.Map;

public class CourseCacheDetailActivity extends BaseActivity implements View.OnClickListener {
    private TextView courseView;
    private TextView titleView;
    private TextView briefView;
    private TextView gradeView;
    private ImageView tipView;

    private LinearLayout outlineContainer;

    private LinearLayout moreLayout;
    private LinearLayout enrollLayout;

    /**
     * Starts as the intent copy with the DAO outlines attached and is replaced wholesale by a
     * successful reload. Click handlers read this field at click time, so they always see the
     * latest value.
     */
    private CourseDetailInfo courseInfo;
    /**
     * Set when a lesson or replay screen is opened, and consumed by onResume.
     */
    private boolean needReload = false;

    public static void launch(Activity activity, CourseDetailInfo info) {
        Intent intent = new Intent(activity, CourseCacheDetailActivity.class);
        intent.putExtra("info", info);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_cache_detail);
        initTitleBar();
        // The outlines are loaded from the DAO and attached before bindData, which reads them
        // through getSingles.
        courseInfo = (CourseDetailInfo) getIntent().getSerializableExtra("info");
        List<OutlineInfo> list = CourseOutlineDao.getInstance().getOutlines(courseInfo.getId());
        courseInfo.setSingles(list);
        bindData();
    }

    private void initTitleBar() {
        setTitleRes(R.string.course_detail);
        courseView = (TextView) findViewById(R.id.tv_course);
        titleView = (TextView) findViewById(R.id.tv_title);
        briefView = (TextView) findViewById(R.id.tv_introduce);
        gradeView = (TextView) findViewById(R.id.tv_grade);
        tipView = (ImageView) findViewById(R.id.iv_tip);

        outlineContainer = (LinearLayout) findViewById(R.id.ll_course_container);

        enrollLayout = (LinearLayout) findViewById(R.id.ll_enroll_layout);
        moreLayout = (LinearLayout) findViewById(R.id.ll_more_layout);

        enrollLayout.setOnClickListener(this);
        moreLayout.setOnClickListener(this);
    }

    private void bindData() {
        if (courseInfo == null) {
            return;
        }

        String course = courseInfo.getCourse();
        // Only the first character of the course name goes into courseView, so "Physics" becomes
        // "P". gradeView still shows the full name.
        if (!TextUtils.isEmpty(course) && course.length() > 1) {
            course = course.substring(0, 1);
        }

        courseView.setText(course);
        titleView.setText(courseInfo.getName());
        List<OutlineInfo> outlines = courseInfo.getSingles();
        briefView.setText(courseInfo.getBrief());
        gradeView.setText(GradeUtils.toGradeName(courseInfo.getGrade()) + " " + courseInfo.getCourse());

        // Rows are rebuilt from scratch on each bind, so a reload does not duplicate them. Only
        // the first lesson with status 0 is marked startable; for example, statuses [2, 0, 0] make
        // just the second row startable.
        if (outlines != null) {
            outlineContainer.removeAllViews();
            boolean isAdd = false;
            for (int i = 0; i < outlines.size(); i++) {
                int status = outlines.get(i).getStatus();
                boolean startLesson = false;
                if (!isAdd && status == 0) {
                    startLesson = true;
                    isAdd = true;
                }
                addOutlineItem(outlines.get(i), i, startLesson);
            }

        }
    }

    /**
     * The label number is index+1. A startable row and a status-1 row both get base_color text and
     * the small_radius selector. A status-2 row gets color_99 text with the course_replay selector
     * and text colors. Any other status only changes the button text and keeps the layout's
     * default style.
     */
    private void addOutlineItem(final OutlineInfo outline, int index, final boolean startLesson) {
        if (outline == null) {
            return;
        }

        View itemLayout = View.inflate(this, R.layout.item_course_detail_outline, null);
        TextView button = (TextView) itemLayout.findViewById(R.id.tv_button);
        TextView title = (TextView) itemLayout.findViewById(R.id.tv_title);
        TextView introduce = (TextView) itemLayout.findViewById(R.id.tv_introduce);
        ImageView tip = (ImageView) itemLayout.findViewById(R.id.iv_tip);
        String titleText = (index + 1) + "-" + outline.getTitle();
        title.setText(titleText);
        String introdution = outline.getSchedule();
        // The teacher's name is appended after the schedule only when teacherbrief is present.
        if (courseInfo.getTeacherbrief() != null) {
            introdution += "  " + courseInfo.getTeacherbrief().getReal_name();
        }
        introduce.setText(introdution);
        if (startLesson) {
            button.setText("\u5f00\u59cb\u6388\u8bfe");
            title.setTextColor(getResources().getColor(R.color.base_color));
            introduce.setTextColor(getResources().getColor(R.color.base_color));
            button.setBackgroundResource(R.drawable.small_radius_selector);

        } else if (outline.getStatus() == 1) {
            button.setText("\u5f00\u59cb\u6388\u8bfe");
            title.setTextColor(getResources().getColor(R.color.base_color));
            introduce.setTextColor(getResources().getColor(R.color.base_color));
            button.setBackgroundResource(R.drawable.small_radius_selector);

        } else if (outline.getStatus() == 2) {
            button.setText("\u8bfe\u7a0b\u56de\u653e");
            title.setTextColor(getResources().getColor(R.color.color_99));
            introduce.setTextColor(getResources().getColor(R.color.color_99));
            button.setBackgroundResource(R.drawable.course_replay_selector);
            button.setTextColor(getResources().getColorStateList(R.color.course_replay_text_color));
        } else {
            button.setText("\u7b49\u5f85\u6388\u8bfe");
        }

        // Only startable rows and status-2 rows react to clicks. Both set needReload before
        // leaving, so the course is refreshed when the user returns. Rows with other statuses,
        // including 1, do nothing on click.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (startLesson) {
                    needReload = true;
                    Bundle b = new Bundle();
                    b.putSerializable("detail_info", courseInfo);
                    b.putSerializable("lesson", outline);
                    TeacherLiveActivity.start(CourseCacheDetailActivity.this, b);
                } else {
                    if (outline.getStatus() == 2) {
                        needReload = true;
                        openReplay(outline);
                    }
                }
            }
        });

        outlineContainer.addView(itemLayout);
    }

    private void openReplay(OutlineInfo outline) {
        Bundle b = new Bundle();
        b.putSerializable("detail_info", CourseCacheDetailActivity.this.courseInfo);
        b.putSerializable("lesson", outline);
        Intent intent = new Intent(CourseCacheDetailActivity.this, ReplayActivity.class);
        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * needReload is cleared right after the request starts, so one return to this screen triggers
     * one fetch.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (needReload) {
            reloadCourse();
            needReload = false;
        }
    }

    /**
     * The current data stays on screen when the response fails to parse, carries a non-zero code,
     * or the request fails.
     */
    private void reloadCourse() {
        if (courseInfo == null) {
            return;
        }
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("lesson_group_id", courseInfo.getId() + "");
        UploadService.getInstance().sendRequest(ApiUrls.GET_LESSON_GROUP_URL, params, new ResultCallback() {
            @Override
            public void onSuccess(int code, String result) {
                CourseDetailBean courseDetailBean = GsonUtils.fromJson(result, CourseDetailBean.class);
                if (courseDetailBean != null && courseDetailBean.getCode() == 0) {
                    courseInfo = courseDetailBean.getLesson_group();
                    bindData();
                }
            }

            @Override
            public void onFail(int code, Exception e) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_enroll_layout) {
            // 打开报课人员详情
            EnrollListActivity.start(this, courseInfo);
        } else if (v.getId() == R.id.ll_more_layout) {
            // 查看更多当前课堂详情
            CourseMoreDetailActivity.start(this, courseInfo);
        }
    }
}
