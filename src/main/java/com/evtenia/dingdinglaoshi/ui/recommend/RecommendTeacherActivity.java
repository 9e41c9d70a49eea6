/*
 * Lists recommended teachers fetched from the server, and lets the student open a teacher's
 * profile or start a live coaching session with one. The path extra given to start is kept and
 * passed on to both the profile screen and the coaching screen. Calling a teacher runs three steps
 * in order: stop if the cached status already says busy, make the student rate any unscored
 * earlier session first, then refetch the teacher's live status and connect only when it is idle.
 * One loading dialog spans the two requests of a call and is dismissed on every branch that ends
 * it.
 */
package com.evtenia.dingdinglaoshi.ui.recommend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.RecommendTeacherAdapter;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.CoachHistoryBean;
import com.evtenia.dingdinglaoshi.bean.CoachHistoryInfo;
import com.evtenia.dingdinglaoshi.bean.GuideTeacherBean;
import com.evtenia.dingdinglaoshi.bean.GuideTeacherInfo;
import com.evtenia.dingdinglaoshi.bean.TeacherListInfo;
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.ui.coach.CoachActivity;
import com.evtenia.dingdinglaoshi.ui.coach.CoachEvaluateActivity;
import com.evtenia.dingdinglaoshi.utils.ActivityNavigator;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RecommendTeacherActivity extends BaseActivity
        implements XRecyclerView.LoadingListener, RecommendTeacherAdapter.CallTeacherListener, ItemClickListener {

    private XRecyclerView recyclerView;
    private RecommendTeacherAdapter adapter;
    private LoadingDialog loadingDialog;
    /**
     * Forwarded unchanged to TeacherInfoActivity and to CoachActivity.
     */
    private String path;

    /**
     * Backs the adapter and is indexed directly by onItemClick positions.
     */
    private List<GuideTeacherInfo> teacherList = new ArrayList<>();

    public static void start(Activity activity, String path) {
        Intent intent = new Intent(activity, RecommendTeacherActivity.class);
        intent.putExtra("path", path);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend_teacher);
        path = getIntent().getStringExtra("path");
        initView();
        loadTeachers();
    }

    private void initView() {
        setTitleRes(R.string.call_teacher);
        loadingDialog = new LoadingDialog(this);
        // Outside touches cannot close the loading dialog while a call request is running.
        loadingDialog.setCanceledOnTouchOutside(false);

        recyclerView = (XRecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager manager = new LinearLayoutManager(recyclerView.getContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setLaodingMoreProgressStyle(7);
        // Only pull-to-refresh is enabled, which is why onLoadMore is left empty.
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setPullRefreshEnabled(true);
        recyclerView.setLoadingListener(this);
        adapter = new RecommendTeacherAdapter(this, teacherList);
        adapter.setListener(this);
        adapter.setCallTeacherListener(this);
        recyclerView.setAdapter(adapter);
    }

    private void loadTeachers() {
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        UploadService.getInstance().sendRequest(ApiUrls.FIND_RECOMMENDED_TEACHER, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                // refreshComplete runs on both the success and the failure path, so the
                // pull-to-refresh indicator always stops.
                recyclerView.refreshComplete();
                TeacherListInfo bean = GsonUtils.fromJson(response, TeacherListInfo.class);
                if (bean == null) {
                    ToastUtils.showToast("获取信息失败");
                } else {
                    // Cleared and refilled in place rather than reassigned, because this same list
                    // object was passed to the adapter in initView; a null teacher_list leaves it
                    // empty.
                    teacherList.clear();
                    if (bean.getTeacher_list() != null) {
                        teacherList.addAll(bean.getTeacher_list());
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFail(int requestId, Exception e) {
                recyclerView.refreshComplete();
                ToastUtils.showToast("获取信息失败");
            }
        });
    }

    @Override
    public void onRefresh() {
        loadTeachers();
    }

    @Override
    public void onLoadMore() {
    }

    @Override
    public void onItemClick(View v, int position) {
        GuideTeacherInfo info = teacherList.get(position);
        Bundle bundle = new Bundle();
        bundle.putString("teacher_id", info.getUser_id());
        bundle.putString("path", path);
        ActivityNavigator.startActivity(this, TeacherInfoActivity.class, bundle);
    }

    @Override
    public void onCallTeacher(final GuideTeacherInfo info) {
        // The cached list status 2 (busy) rejects the call at once, without any request.
        if (info.getConference_status() == 2) {//教师忙
            ToastUtils.showToast(R.string.teacher_busy);
            return;
        }
        loadingDialog.show();
        loadingDialog.setLoadingText("获取数据中...");
        UploadService.getInstance().sendRequest(ApiUrls.UNSCORED_CONFERENCE,
                UserPrefs.getInstance().getLoginParams(), new ResultCallback() {
                    @Override
                    public void onSuccess(int requestId, String response) {
                        CoachHistoryBean bean = GsonUtils.fromJson(response, CoachHistoryBean.class);
                        if (bean == null) {
                            loadingDialog.dismiss();
                            ToastUtils.showToast(R.string.connect_error);
                        } else if (bean.getCode() != 0) {
                            loadingDialog.dismiss();
                            ToastUtils.showToast("获取信息出错，请重试");
                        } else {
                            // Any unscored earlier session sends the student to rate the first
                            // one, and the call is not placed.
                            List<CoachHistoryInfo> infos = bean.getConference();
                            if (infos != null && !infos.isEmpty()) {
                                loadingDialog.dismiss();
                                ToastUtils.showToast(R.string.unscored_coach);
                                CoachHistoryInfo historyInfo = infos.get(0);
                                CoachEvaluateActivity.start(RecommendTeacherActivity.this,
                                        historyInfo.getDrawing_id(),
                                        historyInfo.getLength());
                            } else {
                                // The loading dialog is left open here; checkTeacherAndConnect
                                // dismisses it when its own request finishes.
                                checkTeacherAndConnect(info);
                            }
                        }
                    }

                    @Override
                    public void onFail(int requestId, Exception e) {
                        loadingDialog.dismiss();
                        ToastUtils.showToast(R.string.connect_error);
                    }
                });
    }

    /**
     * 从线上获取教师最新状态，空闲时发起辅导
     */
    private void checkTeacherAndConnect(final GuideTeacherInfo info) {
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        // teacher_id is added to the login parameters so the server returns that teacher's current
        // record.
        map.put("teacher_id", info.getUser_id());
        UploadService.getInstance().sendRequest(ApiUrls.GET_TEACHER_INFO, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                loadingDialog.dismiss();
                GuideTeacherBean bean = GsonUtils.fromJson(response, GuideTeacherBean.class);
                if (bean == null || bean.getCode() != 0) {
                    ToastUtils.showToast(R.string.connect_error);
                } else {
                    GuideTeacherInfo teacher = bean.getTeacher();
                    if (teacher == null) {
                        ToastUtils.showToast(R.string.connect_error);
                    } else {
                        // The fresh status is written back to the list before branching, so the
                        // row reflects it even when the call does not go ahead.
                        updateTeacherStatus(teacher);
                        if (teacher.getConference_status() == 1) { //空闲中
                            // Passes the original list entry, not the refreshed record, with
                            // subscribe set to false.
                            startCoachActivity(info, false);
                        } else if (teacher.getConference_status() == 2) { //忙
                            ToastUtils.showToast(R.string.teacher_busy);
                        } else {//离线
                            ToastUtils.showToast(R.string.teacher_offline);
                        }
                    }
                }
            }

            @Override
            public void onFail(int requestId, Exception e) {
                loadingDialog.dismiss();
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    private void startCoachActivity(GuideTeacherInfo info, boolean subscribe) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("teacher_info", info);
        bundle.putBoolean("subscribe", subscribe);
        bundle.putString("path", path);
        CoachActivity.start(this, info.getUser_id(), bundle, 0, 1);
    }

    private void updateTeacherStatus(GuideTeacherInfo info) {
        // List.indexOf compares with equals, so the status is only copied when an entry equal to
        // the server's record is already in the list.
        int index = teacherList.indexOf(info);
        if (index >= 0 && index < teacherList.size() && teacherList.get(index) != null) {
            teacherList.get(index).setConference_status(info.getConference_status());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the loading dialog if a request is still pending when the activity is
        // destroyed.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
