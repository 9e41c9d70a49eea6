/*
 * Shows one lesson group with its numbered list of lessons, and lets the teacher add, delete,
 * start or replay lessons. The group comes either as a serialized CourseDetailInfo under "info" or
 * as an int "id". onCreate binds any passed info at once and then calls loadCourseDetail, whose
 * success replaces courseInfo and calls bindCourseDetail to rebuild every row. Rows are inflated
 * by addOutlineItem into courseContainer and tracked in outlineViews, which the manage toggle
 * walks to swap each row's action button for its delete icon. Adding goes through
 * OutlineAddActivity and onActivityResult; needRefresh, set before leaving for live or replay,
 * makes onResume reload.
 */
package com.evtenia.dingdinglaoshi.ui.live;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.BaseResult;
import com.evtenia.dingdinglaoshi.bean.CourseDetailBean;
import com.evtenia.dingdinglaoshi.bean.CourseDetailInfo;
import com.evtenia.dingdinglaoshi.bean.OutlineInfo;
import com.evtenia.dingdinglaoshi.bean.SimpleOutline;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.ui.coach.TeacherLiveActivity;
import com.evtenia.dingdinglaoshi.ui.replay.ReplayActivity;
import com.evtenia.dingdinglaoshi.ui.replay.ReplayVideoActivity;
import com.evtenia.dingdinglaoshi.utils.DateUtils;
import com.evtenia.dingdinglaoshi.utils.DialogUtils;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 课程详情
 */
public class CourseDetailActivity extends BaseActivity implements View.OnClickListener {
    private TextView courseBadge;
    private TextView courseNameText;
    private TextView scheduleText;
    private TextView gradeText;
    private ImageView statusIcon;
    private LinearLayout courseContainer;
    private LinearLayout moreLayout;
    private LinearLayout enrollLayout;
    private TextView managerButton;
    /**
     * Latest group data. It is replaced on each successful load and read later by click handlers
     * and row builders, so they see the newest object.
     */
    private CourseDetailInfo courseInfo;
    /**
     * Server id of the group. It stays 0 when neither extra is supplied, and then loadCourseDetail
     * sends no request.
     */
    private int groupId;
    /**
     * Drives only the manage button label; the rows' visibility is flipped per row in onClick.
     */
    private boolean manageMode = false;
    /**
     * Set before opening the live or replay screen so that onResume reloads the group on return.
     */
    private boolean needRefresh = false;
    /**
     * Holds the same row views as courseContainer, in the same order. Both are cleared together on
     * rebind, and a deleted row is removed from both.
     */
    private List<View> outlineViews = new ArrayList<View>();

    /**
     * Only "info" is put here, so groupId is later taken from info.getId().
     */
    public static void start(Activity ctx, CourseDetailInfo info) {
        Intent intent = new Intent(ctx, CourseDetailActivity.class);
        intent.putExtra("info", info);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_detail);
        this.initTitleBar();
        // The "id" extra is a fallback and is overwritten when "info" is present.
        groupId = this.getIntent().getIntExtra("id", 0);
        courseInfo = (CourseDetailInfo) this.getIntent().getSerializableExtra("info");
        if (courseInfo != null) {
            groupId = courseInfo.getId();
            // Binding before the request returns lets the passed data show while the reload is in
            // flight.
            bindCourseDetail();
        }
        loadCourseDetail();
    }

    private void initTitleBar() {
        this.setTitleRes(R.string.course_detail);
        this.setRightTitle("添加中断课程");
        showRightTitle();
        this.setRightClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openAddOutline();
            }
        });
        this.courseBadge = (TextView) findViewById(R.id.tv_course);
        this.courseNameText = (TextView) findViewById(R.id.tv_title);
        this.scheduleText = (TextView) findViewById(R.id.tv_introduce);
        this.gradeText = (TextView) findViewById(R.id.tv_grade);
        this.statusIcon = (ImageView) findViewById(R.id.iv_tip);
        this.courseContainer = (LinearLayout) findViewById(R.id.ll_course_container);
        this.enrollLayout = (LinearLayout) findViewById(R.id.ll_enroll_layout);
        this.moreLayout = (LinearLayout) findViewById(R.id.ll_more_layout);
        this.managerButton = (TextView) findViewById(R.id.tv_manager);
        // The activity itself handles these three clicks and tells them apart by view id in
        // onClick.
        managerButton.setOnClickListener(this);
        enrollLayout.setOnClickListener(this);
        moreLayout.setOnClickListener(this);
    }

    private void openAddOutline() {
        // Request code 1 is the value onActivityResult checks; the other arguments are passed
        // through as they stand.
        OutlineAddActivity.start(this, null, -1, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A server add is sent only for request code 1 with RESULT_OK and an intent carrying a
        // SimpleOutline. A cancelled screen changes nothing.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            SimpleOutline outline = (SimpleOutline) data.getSerializableExtra("outline");
            if (outline != null) {
                addOutline(outline);
            }
        }
    }

    private void addOutline(SimpleOutline outline) {
        // The login parameter map is filled with the new lesson's fields. schedule_length is
        // turned into text by string concatenation, so 45 is sent as "45".
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("title", outline.getTitle());
        params.put("schedule", outline.getSchedule());
        params.put("introduction", outline.getIntroduction());
        params.put("schedule_length", outline.getSchedule_length() + "");
        params.put("lesson_group_id", groupId + "");
        UploadService.getInstance().sendRequest(ApiUrls.NEW_LESSON_SINGLE, params, new ResultCallback() {

            @Override
            public void onSuccess(int requestCode, String ret) {
                BaseResult result = GsonUtils.fromJson(ret, BaseResult.class);
                // Code 0 is success. The server's error_msg is shown even then. The whole group is
                // reloaded rather than one row inserted, so numbering and the next-lesson
                // highlight are recomputed.
                if (result != null && result.getCode() == 0) {
                    //成功
                    ToastUtils.showToast(result.getError_msg());
                    loadCourseDetail();
                } else {
                    ToastUtils.showToast("添加失败，请重试");
                }
            }

            @Override
            public void onFail(int requestCode, Exception e) {
                ToastUtils.showToast("添加失败，请重试");
            }
        });
    }

    /**
     * Rows are rebuilt from scratch, so manage mode and its label restart in the off state each
     * time.
     */
    private void bindCourseDetail() {
        if (courseInfo != null) {
            manageMode = false;
            managerButton.setText("管理");
            String course = courseInfo.getCourse();
            // The badge keeps only the first character of the course name. Empty or one-character
            // names are shown unchanged.
            if (!TextUtils.isEmpty(course) && course.length() > 1) {
                course = course.substring(0, 1);
            }
            courseBadge.setText(course);
            courseNameText.setText(courseInfo.getName());
            List<OutlineInfo> singles = courseInfo.getSingles();
            String time;
            if (singles != null && singles.size() > 0) {
                // The range uses the first and last entries in the order the server returned them;
                // three lessons give "<first date>-<last date> 共3次授课".
                time = DateUtils.formatDate(singles.get(0).getSchedule()) + "-" +
                        DateUtils.formatDate(singles.get(singles.size() - 1).getSchedule()) +
                        " 共" + singles.size() + "次授课";
            } else {
                time = "共0次授课";
            }
            scheduleText.setText(time);
            gradeText.setText(GradeUtils.toGradeName(courseInfo.getGrade()) + " " + courseInfo.getCourse());
            // Status 1 gets the ongoing icon and 2 the complete icon. Any other value, including
            // 0, falls through to the prepare icon.
            if (courseInfo.getGroup_status() == 1) {
                statusIcon.setImageResource(R.mipmap.icon_course_ongoing);
            } else if (courseInfo.getGroup_status() == 2) {
                statusIcon.setImageResource(R.mipmap.icon_course_complete);
            } else {
                statusIcon.setImageResource(R.mipmap.icon_course_prepare);
            }
            if (singles != null) {
                // Container and list are cleared together so they stay in step before the rows are
                // added again.
                courseContainer.removeAllViews();
                outlineViews.clear();
                boolean foundStartLesson = false;
                for (int i = 0; i < singles.size(); i++) {
                    boolean startLesson = false;
                    int status = singles.get(i).getStatus();
                    // Only the first lesson with status 0 is flagged as the one to start. For
                    // statuses [2, 0, 0], only index 1 is flagged.
                    if (!foundStartLesson && status == 0) {
                        //找到最近一节课
                        startLesson = true;
                        foundStartLesson = true;
                    }
                    addOutlineItem(singles.get(i), i, startLesson);
                }
            }
        }
    }

    /**
     * Builds one row and appends it to both courseContainer and outlineViews. index gives 1-based
     * numbering, so index 0 is shown as "1-<title>". A null outline adds nothing, but its index is
     * still consumed, leaving a gap in the numbers.
     */
    private void addOutlineItem(final OutlineInfo outline, final int index, final boolean startLesson) {
        if (outline != null) {
            final View layout = View.inflate(this, R.layout.item_course_detail_outline, null);
            TextView button = (TextView) layout.findViewById(R.id.tv_button);
            TextView title = (TextView) layout.findViewById(R.id.tv_title);
            TextView introduce = (TextView) layout.findViewById(R.id.tv_introduce);
            ImageView ivDelete = (ImageView) layout.findViewById(R.id.iv_delete);
            ImageView view = (ImageView) layout.findViewById(R.id.iv_tip);
            //设置课时名
            title.setText((index + 1) + "-" + outline.getTitle());
            String introdution = outline.getSchedule();
            // The teacher's real name is appended after two spaces only when teacherbrief is
            // present.
            if (courseInfo.getTeacherbrief() != null) {
                introdution = introdution + "  " + courseInfo.getTeacherbrief().getReal_name();
            }
            introduce.setText(introdution);

            // The flagged next lesson and status 1 render alike, status 2 gets replay styling, and
            // any other status keeps the layout's default look with the waiting text.
            if (startLesson) {
                //第一节中断课状态
                button.setText("开始授课");
                title.setTextColor(getResources().getColor(R.color.base_color));
                introduce.setTextColor(getResources().getColor(R.color.base_color));
                button.setBackgroundResource(R.drawable.small_radius_selector);
            } else if (outline.getStatus() == 1) {
                //进行中
                button.setText("开始授课");
                title.setTextColor(getResources().getColor(R.color.base_color));
                introduce.setTextColor(getResources().getColor(R.color.base_color));
                button.setBackgroundResource(R.drawable.small_radius_selector);
            } else if (outline.getStatus() == 2) {
                //已结束
                button.setText("课程回放");
                title.setTextColor(getResources().getColor(R.color.color_99));
                introduce.setTextColor(getResources().getColor(R.color.color_99));
                button.setBackgroundResource(R.drawable.course_replay_selector);
                button.setTextColor(getResources().getColorStateList(R.color.course_replay_text_color));
            } else {
                //未开始
                button.setText("等待授课");
            }
            // Clicks act only for the flagged row, which opens the live screen, and for status 2
            // rows, which open the replay. Clicks on other rows do nothing.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (startLesson) {
                        //开始上课直播
                        needRefresh = true;
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("detail_info", courseInfo);
                        bundle.putSerializable("lesson", outline);
                        TeacherLiveActivity.start(CourseDetailActivity.this, bundle);
                    } else if (outline.getStatus() == 2) {
                        //打开回放
                        needRefresh = true;
                        openReplay(outline);
                    }
                }
            });
            ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDeleteOutline(outline, layout);
                }
            });

            //只有授课老师显示按钮
            if (TextUtils.equals(courseInfo.getTeacher_id(), UserPrefs.getInstance().getUserId())) {
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.GONE);
            }
            courseContainer.addView(layout);
            outlineViews.add(layout);
        }
    }

    /**
     * The dialog passes each button click to this listener, and only the R.id.confirm button
     * triggers the delete.
     */
    private void confirmDeleteOutline(final OutlineInfo outline, final View layout) {
        DialogUtils.showConfirmDialog(this, "您确定要删除此课程吗，一旦删除将不可恢复，请慎重", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.confirm) {
                    deleteOutline(outline, layout);
                }
            }
        });
    }

    /**
     * Sends the group id and lesson id. On success, the row is removed locally without a reload,
     * so the remaining rows keep their old numbers. A non-zero code shows the server message, and
     * an unparsable reply shows a generic failure.
     */
    private void deleteOutline(OutlineInfo outline, final View layout) {
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("lesson_group_id", String.valueOf(courseInfo.getId()));
        params.put("single_id", outline.getId());
        UploadService.getInstance().sendRequest(ApiUrls.REMOVE_LESSONGROUP, params, new ResultCallback() {

            @Override
            public void onSuccess(int requestCode, String ret) {
                BaseResult result = GsonUtils.fromJson(ret, BaseResult.class);
                if (result == null) {
                    ToastUtils.showToast("删除失败！");
                } else if (result.getCode() != 0) {
                    ToastUtils.showToast(result.getError_msg());
                } else {
                    ToastUtils.showToast("删除成功");
                    //删除成功
                    outlineViews.remove(layout);
                    courseContainer.removeView(layout);
                }
            }

            @Override
            public void onFail(int requestCode, Exception e) {
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    private void openReplay(OutlineInfo outline) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("detail_info", courseInfo);
        bundle.putSerializable("lesson", outline);
        Intent intent = new Intent(this, ReplayActivity.class);
        // A non-empty video_url selects the video replay screen; otherwise ReplayActivity is used.
        // Both get the same bundle.
        if (!TextUtils.isEmpty(outline.getVideo_url())) {
            intent = new Intent(this, ReplayVideoActivity.class);
        }
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needRefresh) {
            loadCourseDetail();
            // The flag is cleared right after the asynchronous load starts, not when it finishes.
            needRefresh = false;
        }
    }

    /**
     * 获取课程大纲详情
     */
    private void loadCourseDetail() {
        // Without a positive groupId, no request is sent and the page keeps whatever was bound.
        if (groupId > 0) {
            Map<String, String> params = UserPrefs.getInstance().getLoginParams();
            params.put("lesson_group_id", groupId + "");
            UploadService.getInstance().sendRequest(ApiUrls.GET_LESSON_GROUP_URL, params, new ResultCallback() {

                @Override
                public void onSuccess(int requestCode, String ret) {
                    CourseDetailBean bean = GsonUtils.fromJson(ret, CourseDetailBean.class);
                    // A non-zero code or unparsable body is ignored silently; only a network
                    // failure shows a toast.
                    if (bean != null && bean.getCode() == 0) {
                        courseInfo = bean.getLesson_group();
                        bindCourseDetail();
                    }
                }

                @Override
                public void onFail(int requestCode, Exception e) {
                    ToastUtils.showToast(R.string.connect_error);
                }
            });
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_enroll_layout) {
            //报名
            EnrollListActivity.start(this, courseInfo);
        } else if (v.getId() == R.id.ll_more_layout) {
            //更多详情
            CourseMoreDetailActivity.start(this, courseInfo);
        } else if (v.getId() == R.id.tv_manager) {
            //管理
            manageMode = !manageMode;
            // Each row toggles from its own delete icon's state, showing the delete icon and
            // hiding the action button, or the reverse.
            managerButton.setText(manageMode ? "完成" : "管理");
            for (int i = 0; i < outlineViews.size(); i++) {
                View view = outlineViews.get(i);
                TextView button = (TextView) view.findViewById(R.id.tv_button);
                ImageView ivDelete = (ImageView) view.findViewById(R.id.iv_delete);
                if (ivDelete.getVisibility() == View.VISIBLE) {
                    ivDelete.setVisibility(View.GONE);
                    button.setVisibility(View.VISIBLE);
                } else {
                    ivDelete.setVisibility(View.VISIBLE);
                    button.setVisibility(View.GONE);
                }
            }

        }
    }

}
