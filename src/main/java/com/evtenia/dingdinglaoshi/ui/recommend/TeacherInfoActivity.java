/*
 * Shows one teacher's profile, follow state and course groups, and lets a student follow or
 * unfollow the teacher or ask for a coaching session. onCreate reads the teacher id and a source
 * path from the intent, binds the views, then sends two separate requests: one fills the header,
 * the detail rows and the follow flag, and the other fills the course list. The loaded
 * GuideTeacherInfo is kept in teacherInfo and drives the online button, the follow ids and the
 * coaching check. Starting a session takes three steps in order: a check for an unrated past
 * session, a fresh status fetch for the teacher, and opening the coaching screen only when that
 * fetch reports status 1.
 */
package com.evtenia.dingdinglaoshi.ui.recommend;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmenex.imagesharelib.ImageLoader;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.CourseDetailAdapter;
import com.evtenia.dingdinglaoshi.database.KnowledgeManager;
import com.evtenia.dingdinglaoshi.bean.BaseResult;
import com.evtenia.dingdinglaoshi.bean.CoachHistoryBean;
import com.evtenia.dingdinglaoshi.bean.CoachHistoryInfo;
import com.evtenia.dingdinglaoshi.bean.CourseDetailInfo;
import com.evtenia.dingdinglaoshi.bean.CourseListBean;
import com.evtenia.dingdinglaoshi.bean.GuideTeacherBean;
import com.evtenia.dingdinglaoshi.bean.GuideTeacherInfo;
import com.evtenia.dingdinglaoshi.bean.NameValue;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.ui.coach.CoachActivity;
import com.evtenia.dingdinglaoshi.ui.coach.CoachEvaluateActivity;
import com.evtenia.dingdinglaoshi.ui.live.StudentCourseDetailActivity;
import com.evtenia.dingdinglaoshi.ui.live.StudentMainCourseDetailActivity;
import com.evtenia.dingdinglaoshi.utils.StatusBarHelper;
import com.evtenia.dingdinglaoshi.utils.TeacherTitleHelper;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 教师详情
 */
public class TeacherInfoActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Comes from the "teacher_id" extra and is null when the intent has no extras; in that case
     * loadTeacher sends nothing. Its length decides which request key it is sent under.
     */
    private String teacherId;
    private TextView followButton;
    private TextView onlineButton;
    private ImageView backButton;
    private RecyclerView recyclerView;
    private LinearLayout container;
    /**
     * Labels for the detail rows, read from a string array in onCreate; showTeacher reads indices
     * 0 to 5, so the array needs at least six entries.
     */
    private String[] titles;
    /**
     * Label/value rows that showTeacher rebuilds and fillDetailViews turns into views.
     */
    private List<NameValue> detailItems = new ArrayList<>();
    private CourseDetailAdapter adapter;
    /**
     * Backing list shared with the adapter; it is cleared and refilled in place so the adapter
     * keeps the same reference.
     */
    private List<CourseDetailInfo> courses = new ArrayList<>();
    /**
     * Whether the student follows this teacher. It is set from the teacher reply and changed after
     * that only when a follow or unfollow call returns code 0; onClick uses it to choose which
     * call to make.
     */
    private boolean followed = false;
    /**
     * Optional "path" extra, passed unchanged to the coaching screen.
     */
    private String path;

    private ImageView headImage;
    private ImageView sexImage;
    private TextView coachCountText;
    private TextView scoreText;
    private TextView yearText;
    private TextView nameText;
    private TextView stateText;
    /**
     * Last teacher shown, null until the first teacher reply arrives; until then a tap on the
     * online button does nothing and follow calls fall back to teacherId.
     */
    private GuideTeacherInfo teacherInfo;
    private LoadingDialog loadingDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarHelper.setTranslucentStatus(getWindow());
        setContentView(R.layout.activity_teacher_info);

        if (getIntent().getExtras() != null) {
            teacherId = getIntent().getExtras().getString("teacher_id");
            path = getIntent().getExtras().getString("path");
        }

        // Titles must be loaded before any teacher reply arrives, because showTeacher builds the
        // detail rows from them.
        titles = getResources().getStringArray(R.array.teacher_info_title);

        // Views and the adapter are created before either request starts, since both reply
        // handlers write to them.
        initViews();

        // The two requests do not wait for each other, so the course list may appear before or
        // after the profile.
        loadTeacher();

        loadCourses();
    }

    /**
     * 获取老师课程
     */
    private void loadCourses() {
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        // The id is always sent as "teacher_id" here, whatever its length, unlike in loadTeacher.
        map.put("teacher_id", teacherId);

        UploadService.getInstance().sendRequest(ApiUrls.GET_LESSON_GROUP_LIST_BY_TEACHER, map, new ResultCallback() {
            @Override
            public void onSuccess(int commandId, String response) {
                CourseListBean result = GsonUtils.fromJson(response, CourseListBean.class);
                // A reply that fails to parse or has a non-zero code leaves the previous list as
                // it was; on success a null group list leaves the list empty.
                if (result != null && result.getCode() == 0) {
                    courses.clear();
                    if (result.getLesson_group_list() != null) {
                        courses.addAll(result.getLesson_group_list());
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFail(int commandId, Exception e) {

            }
        });
    }

    /**
     * 根据老师id，获取老师信息
     */
    private void loadTeacher() {
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();

        // With no id nothing is requested, so the header keeps its layout defaults and teacherInfo
        // stays null.
        if (!TextUtils.isEmpty(teacherId)) {
            // Ids shorter than ten characters go as "id" and longer ones as "teacher_id"; for
            // example "8421" (4 characters) is sent as id, while a 32-character user id is sent as
            // teacher_id.
            if (teacherId.length() < 10) {
                map.put("id", teacherId);
            } else {
                map.put("teacher_id", teacherId);
            }

            UploadService.getInstance().sendRequest(ApiUrls.GET_TEACHER_INFO, map, new ResultCallback() {
                @Override
                public void onSuccess(int commandId, String response) {
                    GuideTeacherBean result = GsonUtils.fromJson(response, GuideTeacherBean.class);
                    // Success is judged by whether the reply carries a teacher object: a reply
                    // that does not parse gives one message and a reply without a teacher gives
                    // another.
                    if (result == null) {
                        ToastUtils.showToast("获取数据失败");

                    } else {
                        if (result.getTeacher() == null) {
                            ToastUtils.showToast("获取老师信息失败");
                        } else {
                            showTeacher(result.getTeacher());
                            // The flag is taken from each load and the label is refreshed from it,
                            // so the button follows the server state.
                            followed = result.getTeacher().isIf_followed();
                            updateFollowButton();
                        }
                    }
                }

                @Override
                public void onFail(int commandId, Exception e) {
                    ToastUtils.showToast(R.string.connect_error);
                }
            });
        }
    }

    /**
     * 显示老师信息
     */

    private void showTeacher(GuideTeacherInfo teacher) {
        // Stored so later taps use this copy; fetchTeacherAndCoach calls this method again, which
        // also redraws the status shown.
        this.teacherInfo = teacher;
        detailItems.clear();
        // Each row pairs titles[i] with a value, so the order of these adds must match the order
        // of the title array.
        detailItems.add(new NameValue(titles[0], TeacherTitleHelper.getInstance().getRegionName(teacher)));
        detailItems.add(new NameValue(titles[1], teacher.getSchool_name()));
        detailItems.add(new NameValue(titles[2], TeacherTitleHelper.getInstance().getHonorTitle(teacher)));
        detailItems.add(new NameValue(titles[3], teacher.getCourse()));
        detailItems.add(new NameValue(titles[4], TeacherTitleHelper.getInstance().getAllHonorTitles(teacher)));
        // Knowledge ids are turned into one joined name string by formatKnowledges.
        detailItems.add(new NameValue(titles[5], formatKnowledges(teacher.getKnowledges())));

        fillDetailViews();

        // The icon URL is decoded by ApiUrls and loaded as a circle, with a default head picture.
        String url = ApiUrls.decodeUrl(teacher.getIco_url());
        ImageLoader.getInstance().loadCircleWithDefault(this, url, R.mipmap.icon_head_portrait_no1, headImage);
        // Status 1 enables and selects the button. Status 2 keeps it enabled but unselected, so a
        // tap still reaches startCoachRequest, which then shows the busy message. Any other value
        // disables it.
        if (teacher.getConference_status() == 1) {
            stateText.setText("在线");
            onlineButton.setText(R.string.free);
            onlineButton.setEnabled(true);
            onlineButton.setSelected(true);
        } else if(teacher.getConference_status() == 2){// 当前状态为"教师忙"
            stateText.setText("辅导中");
            onlineButton.setText(R.string.guiding);
            onlineButton.setEnabled(true);
            onlineButton.setSelected(false);
        }else {
            stateText.setText("离线");
            onlineButton.setText(R.string.offline);
            onlineButton.setEnabled(false);
        }
        nameText.setText(teacher.getReal_name());
        // Appending "" turns the count into text; passing the int by itself would be read by
        // setText as a string resource id.
        coachCountText.setText(teacher.getTotal_conference_times() + "");
        // One decimal place: 4.67 shows as 4.7 and 5 shows as 5.0.
        scoreText.setText(new DecimalFormat("0.0").format(teacher.getAvg_conference_score()));
        yearText.setText("教龄：" + teacher.getJiao_ling());
        // Only the exact value "女" picks the women icon; null, empty or any other value shows the
        // men icon.
        if ("女".equals(teacher.getSex())) {
            sexImage.setImageResource(R.mipmap.icon_women);
        } else {
            sexImage.setImageResource(R.mipmap.icon_men);
        }
    }

    /**
     * 填充老师信息
     */
    private void fillDetailViews() {
        // Old rows are removed first, so a second call after a refresh does not add duplicate
        // rows.
        container.removeAllViews();
        for (int i = 0; i < detailItems.size(); i++) {
            // Each row is inflated without a parent and then added, giving one view for each entry
            // in detailItems.
            View view = View.inflate(this, R.layout.item_teacher_info_detail, null);
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView content = (TextView) view.findViewById(R.id.content);
            title.setText(detailItems.get(i).getName());
            content.setText(detailItems.get(i).getValue());

            container.addView(view);
        }
    }

    /**
     * 拼装完整的知识点字符串
     */
    private String formatKnowledges(List<String> knowledges) {
        StringBuilder builder = new StringBuilder("");
        // A null or empty list gives "无" before the loop runs.
        if (knowledges == null || knowledges.isEmpty()) {
            return "无";
        }

        // Each id is turned into a name, with "、" between items but not after the last; three ids
        // a, b, c give "A、B、C", where A, B and C are their names.
        for (int i = 0; i < knowledges.size(); i++) {
            builder.append(KnowledgeManager.getInstance().getKnowledgeName(knowledges.get(i)));
            if (i != knowledges.size() - 1) {
                builder.append("、");
            }
        }

        return builder.toString();
    }

    /**
     * 更新老师关注状态
     */
    private void updateFollowButton() {
        // The label names the action a tap will take: unfollow when followed, follow otherwise.
        if (followed) {
            followButton.setText("取消关注");
        } else {
            followButton.setText("+关注");
        }
    }

    /**
     * 初始化view
     */
    private void initViews() {
        // From KitKat on, the app bar gets a top padding of 25dp converted to pixels so it sits
        // below the translucent status bar; at density 2.0 that is 50 px.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View view = findViewById(R.id.appbar);
            view.setPadding(0, (int) (25 * getResources().getDisplayMetrics().density), 0, 0);
        }

        // Created here so startCoachRequest can show it; touching outside it does not dismiss it.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);

        followButton = (TextView) findViewById(R.id.tv_follow);
        backButton = (ImageView) findViewById(R.id.iv_back);
        onlineButton = (TextView) findViewById(R.id.tv_online);
        container = (LinearLayout) findViewById(R.id.ll_container);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Follow and online taps both go to onClick, which tells them apart by view id.
        followButton.setOnClickListener(this);
        onlineButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        // Header views must be bound here, before any teacher reply calls showTeacher.
        initHeaderViews();//头部信息控件

        final LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);

        // The adapter gets the same courses list that loadCourses refills.
        adapter = new CourseDetailAdapter(this, courses);
        adapter.setIntoTeacherDetail(false);
        adapter.setListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A bought group (bought == 1) opens the student course detail screen; any other
                // value opens the main course detail screen.
                CourseDetailInfo course = courses.get(position);
                if (course.getBought() == 1) {
                    StudentCourseDetailActivity.start(TeacherInfoActivity.this, course);
                } else {
                    StudentMainCourseDetailActivity.start(TeacherInfoActivity.this, course);
                }
            }
        });

        recyclerView.setAdapter(adapter);

    }

    /**
     * 头部信息控件
     */
    private void initHeaderViews() {
        View view = findViewById(R.id.head_layout);
        stateText = (TextView) view.findViewById(R.id.tv_state);
        yearText = (TextView) view.findViewById(R.id.teacher_year);
        scoreText = (TextView) view.findViewById(R.id.tv_score);
        coachCountText = (TextView) view.findViewById(R.id.tv_coach_count);
        nameText = (TextView) view.findViewById(R.id.name);
        headImage = (ImageView) view.findViewById(R.id.head_img);
        sexImage = (ImageView) view.findViewById(R.id.iv_sex);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_follow) {
            // The choice between unfollow and follow comes from the cached flag, not from the
            // button text.
            if (followed) {
                unfollow();
            } else {
                follow();
            }
        } else if (v.getId() == R.id.tv_online) {
            startCoachRequest();
        }
    }

    /**
     * 判断老师状态及有无未评价的辅导，再获取老师信息发起辅导
     */
    private void startCoachRequest() {
        // Nothing happens until teacher info has loaded. Status 2 is turned away using the cached
        // copy without a request; any other status goes on to the server checks.
        if (teacherInfo != null) {
            if (teacherInfo.getConference_status() == 2) {// 当前状态为"教师忙"
                ToastUtils.showToast(R.string.teacher_busy);
            } else {//如果状态为不忙，则判断有无未评价的课
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(this);
                }
                // The dialog stays up across both requests and is dismissed on each ending branch,
                // here or in fetchTeacherAndCoach.
                loadingDialog.show();
                loadingDialog.setLoadingText("获取数据中...");
                UploadService.getInstance().sendRequest(ApiUrls.UNSCORED_CONFERENCE, UserPrefs.getInstance().getLoginParams(), new ResultCallback() {
                    @Override
                    public void onSuccess(int commandId, String response) {
                        CoachHistoryBean result = GsonUtils.fromJson(response, CoachHistoryBean.class);
                        if (result == null) {
                            loadingDialog.dismiss();
                            ToastUtils.showToast(R.string.connect_error);
                        } else if (result.getCode() == 0) {
                            List<CoachHistoryInfo> services = result.getConference();
                            // Any unrated session blocks a new one. Only the first session in the
                            // list is opened for rating, with its drawing id and length.
                            if (services != null && !services.isEmpty()) {
                                loadingDialog.dismiss();
                                ToastUtils.showToast(R.string.unscored_coach);
                                CoachHistoryInfo info = services.get(0);
                                CoachEvaluateActivity.start(TeacherInfoActivity.this, info.getDrawing_id(), info.getLength());
                            } else {//如果无未评价的课，则判断老师是否在线
                                // With nothing to rate, the dialog is left showing and the status
                                // fetch dismisses it.
                                fetchTeacherAndCoach(teacherInfo);
                            }
                        } else {
                            loadingDialog.dismiss();
                            ToastUtils.showToast(R.string.get_data_fail);
                        }
                    }

                    @Override
                    public void onFail(int commandId, Exception e) {
                        loadingDialog.dismiss();
                        ToastUtils.showToast(R.string.connect_error);
                    }
                });
            }
        }
    }


    /**
     * Asks the server for this teacher again by user id, because the cached status may be out of
     * date. The reply redraws the profile through showTeacher, and the coaching screen opens only
     * if the fresh status is 1; busy and offline each give their own message.
     */
    private void fetchTeacherAndCoach(final GuideTeacherInfo repeatTeacher) {
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("teacher_id", repeatTeacher.getUser_id());
        UploadService.getInstance().sendRequest(ApiUrls.GET_TEACHER_INFO, params, new ResultCallback() {
            @Override
            public void onSuccess(int commandId, String response) {
                loadingDialog.dismiss();
                GuideTeacherBean bean = GsonUtils.fromJson(response, GuideTeacherBean.class);
                if (bean != null && bean.getCode() == 0) {
                    GuideTeacherInfo teacher = bean.getTeacher();
                    if (teacher == null) {
                        ToastUtils.showToast(R.string.connect_error);
                    } else {
                        showTeacher(teacher);
                        if (teacher.getConference_status() == 1) {// 当前状态为"教师在线"
                            // The cached teacher passed in is what goes to the coaching screen,
                            // not the fresh copy.
                            openCoachRoom(repeatTeacher, false);
                        } else if (teacher.getConference_status() == 2) {// 当前状态为"教师忙"
                            ToastUtils.showToast(R.string.teacher_busy);
                        } else {
                            ToastUtils.showToast(R.string.teacher_offline);
                        }
                    }
                } else {
                    ToastUtils.showToast(R.string.connect_error);
                }
            }

            @Override
            public void onFail(int commandId, Exception e) {
                loadingDialog.dismiss();
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    /**
     * Packs the teacher, the subscribe flag and the incoming path into a bundle and starts the
     * coaching screen for the teacher's user id.
     */
    private void openCoachRoom(GuideTeacherInfo repeatTeacher, boolean advFlag) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("teacher_info", repeatTeacher);
        bundle.putBoolean("subscribe", advFlag);
        bundle.putString("path", path);
        CoachActivity.start(this, repeatTeacher.getUser_id(), bundle, 0, 1);
    }

    /**
     * 老师关注
     */
    private void follow() {
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        // A short id only finds the teacher; once loaded, the teacher's user id is the one sent.
        map.put("teacher_id", teacherInfo != null ? teacherInfo.getUser_id() : teacherId);

        UploadService.getInstance().sendRequest(ApiUrls.FOLLOW_TEACHER, map, new ResultCallback() {
            @Override
            public void onSuccess(int commandId, String response) {
                BaseResult result = GsonUtils.fromJson(response, BaseResult.class);
                if (result != null && result.getCode() == 0) {
                    // The flag and label change only on code 0; any other reply leaves both as
                    // they were and shows no message.
                    followed = true;
                    followButton.setText(R.string.followed);
                }
            }

            @Override
            public void onFail(int commandId, Exception e) {
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    /**
     * 取消关注老师
     */
    private void unfollow() {
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        // A short id only finds the teacher; once loaded, the teacher's user id is the one sent.
        map.put("teacher_id", teacherInfo != null ? teacherInfo.getUser_id() : teacherId);

        UploadService.getInstance().sendRequest(ApiUrls.UNFOLLOW_TEACHER, map, new ResultCallback() {
            @Override
            public void onSuccess(int commandId, String response) {
                BaseResult result = GsonUtils.fromJson(response, BaseResult.class);
                if (result != null && result.getCode() == 0) {
                    // Works like follow: the state changes only on code 0, and afterwards the next
                    // tap makes the opposite call.
                    followed = false;
                    followButton.setText(R.string.add_follow);
                }
            }

            @Override
            public void onFail(int commandId, Exception e) {
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed so its window does not outlive the activity; the field is kept
        // for a request reply that comes after this.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
