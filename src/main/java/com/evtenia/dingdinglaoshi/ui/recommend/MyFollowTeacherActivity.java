/*
 * Shows the teachers the logged-in user follows and lets them start a coaching session with one.
 * loadTeacherList fetches the list and showTeacherList refills the list instance the adapter
 * shares; pull-to-refresh, the failure view's retry and the return from a teacher's detail page
 * all reload it. Calling a teacher chains two requests: first a check for an unscored past
 * session, which sends the user to evaluate it, then a fresh status lookup that opens the coaching
 * page only when the teacher reports status 1. A single reusable LoadingDialog spans both requests
 * and is dismissed on every exit path.
 */
package com.evtenia.dingdinglaoshi.ui.recommend;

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
import com.evtenia.dingdinglaoshi.view.LoadingView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyFollowTeacherActivity extends BaseActivity implements XRecyclerView.LoadingListener, RecommendTeacherAdapter.CallTeacherListener, ItemClickListener {

    private XRecyclerView recyclerView;
    private LoadingView loadingView;
    private RecommendTeacherAdapter teacherAdapter;
    /**
     * The adapter is built around this exact list instance, so it must be cleared and refilled in
     * place, never reassigned, or the adapter would keep showing stale rows.
     */
    private List<GuideTeacherInfo> teacherList = new ArrayList<>();

    /**
     * Created lazily on the first call attempt and reused afterwards; set to null in onDestroy so
     * late callbacks skip their dismiss calls.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_follow_teacher);
        // initView must run first because the request callbacks use recyclerView, loadingView and
        // teacherAdapter.
        initView();
        loadTeacherList();
    }

    private void loadTeacherList() {
        // Every request in this class starts from the login parameters; fetchTeacherStatus adds
        // teacher_id to them.
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        UploadService.getInstance().sendRequest(ApiUrls.FOLLOWED_TEACHER_LIST, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                // Both completion calls run on success and on failure, so a pull-to-refresh
                // spinner always stops whichever way the request ends.
                recyclerView.loadMoreComplete();
                recyclerView.refreshComplete();
                TeacherListInfo teacherListInfo = GsonUtils.fromJson(response, TeacherListInfo.class);
                if (teacherListInfo == null) {
                    ToastUtils.showToast(R.string.load_data_error);
                    // A parse failure uses the same loading type as a network failure; the failure
                    // listener set in initView lets the user retry from it.
                    loadingView.setLoadingType(1);
                } else {
                    showTeacherList(teacherListInfo);
                }
            }

            @Override
            public void onFail(int requestId, Exception e) {
                recyclerView.loadMoreComplete();
                recyclerView.refreshComplete();
                ToastUtils.showToast(R.string.connect_error);
                if (loadingView != null) {
                    loadingView.setLoadingType(1);
                }
            }
        });
    }

    private void showTeacherList(TeacherListInfo teacherListInfo) {
        teacherList.clear();
        // A null teacher_list is treated like an empty one: the list stays cleared and the empty
        // state (type 2) is shown.
        if (teacherListInfo.getTeacher_list() != null) {
            teacherList.addAll(teacherListInfo.getTeacher_list());
        }
        teacherAdapter.notifyDataSetChanged();

        if (loadingView != null) {
            if (teacherList.isEmpty()) {
                loadingView.setLoadingType(2);
            } else {
                loadingView.reset();
            }
        }
    }

    private void initView() {
        setTitleRes(R.string.my_follow_teacher);
        showRightTitle();
        setRightTitleRes(R.string.add);
        // The right title button opens SearchTeacherActivity.
        setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchTeacherActivity.start(MyFollowTeacherActivity.this);
            }
        });

        recyclerView = (XRecyclerView) findViewById(R.id.recycler_view);
        loadingView = (LoadingView) findViewById(R.id.loading_view);
        // Tapping the failure view re-runs the same request, which is the only retry path besides
        // pull-to-refresh.
        loadingView.setFailureOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadTeacherList();
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setLaodingMoreProgressStyle(7);
        // Loading more is disabled because the server returns the whole list at once, which is why
        // onLoadMore is empty; only pull-to-refresh triggers onRefresh.
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setPullRefreshEnabled(true);
        recyclerView.setLoadingListener(this);

        teacherAdapter = new RecommendTeacherAdapter(this, teacherList);
        // This activity receives both row taps (onItemClick) and call-button taps (onCallTeacher)
        // from the adapter.
        teacherAdapter.setListener(this);
        teacherAdapter.setCallTeacherListener(this);
        recyclerView.setAdapter(teacherAdapter);
    }

    @Override
    public void onCallTeacher(final GuideTeacherInfo teacher) {
        // Status 2 is shown as busy and rejected here from the cached list data, without any
        // request; other statuses go on to a fresh server check.
        if (teacher.getConference_status() == 2) {
            ToastUtils.showToast(R.string.teacher_busy);
            return;
        }

        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
        // The dialog stays open through both requests when there is no unscored session;
        // fetchTeacherStatus's callbacks dismiss it.
        loadingDialog.setLoadingText("获取数据中...");
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        UploadService.getInstance().sendRequest(ApiUrls.UNSCORED_CONFERENCE, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                CoachHistoryBean coachHistoryBean = GsonUtils.fromJson(response, CoachHistoryBean.class);
                // A null parse result or any non-zero code ends the flow here, so past this check
                // the code is always 0.
                if (coachHistoryBean == null || coachHistoryBean.getCode() != 0) {
                    if (loadingDialog != null) loadingDialog.dismiss();
                    ToastUtils.showToast(R.string.connect_error);
                    return;
                }

                if (coachHistoryBean.getCode() == 0) {
                    List<CoachHistoryInfo> coachList = coachHistoryBean.getConference();
                    if (coachList == null || coachList.isEmpty()) { // 没有指导历史，直接调起指导界面
                        // The dialog is deliberately left showing here because the next request
                        // continues the same operation.
                        fetchTeacherStatus(teacher);
                    } else {  // 有指导历史，但未评论，弹出评论界面
                        if (loadingDialog != null) loadingDialog.dismiss();
                        ToastUtils.showToast(R.string.unscored_coach);
                        // Only the first unscored session is sent for evaluation; the call is not
                        // placed until the user tries again.
                        CoachHistoryInfo info = coachList.get(0);
                        CoachEvaluateActivity.start(MyFollowTeacherActivity.this,
                                info.getDrawing_id(), info.getLength());
                    }
                } else {
                    if (loadingDialog != null) loadingDialog.dismiss();
                    ToastUtils.showToast(R.string.get_data_fail);
                }
            }

            @Override
            public void onFail(int requestId, Exception e) {
                if (loadingDialog != null) loadingDialog.dismiss();
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    /**
     * 请求老师的工作状态，如果空闲，调起指导界面，否则给出提示
     */
    private void fetchTeacherStatus(final GuideTeacherInfo teacher) {
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        // The server lookup returns the teacher's current status, which may differ from the cached
        // status checked in onCallTeacher.
        map.put("teacher_id", teacher.getUser_id());
        UploadService.getInstance().sendRequest(ApiUrls.GET_TEACHER_INFO, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                // Dismissed before parsing so every branch below, including errors, leaves the
                // dialog closed.
                if (loadingDialog != null) loadingDialog.dismiss();
                GuideTeacherBean guideTeacherBean = GsonUtils.fromJson(response, GuideTeacherBean.class);
                if (guideTeacherBean == null || guideTeacherBean.getCode() != 0) {
                    ToastUtils.showToast(R.string.connect_error);
                    return;
                }

                GuideTeacherInfo newTeacher = guideTeacherBean.getTeacher();
                if (newTeacher == null) {
                    ToastUtils.showToast(R.string.connect_error);
                } else {
                    // The list row is updated even when the call does not proceed, so a busy or
                    // offline teacher's row shows the new status.
                    updateTeacherStatus(newTeacher);
                    if (newTeacher.getConference_status() == 1) {
                        // The original list object is passed on, not newTeacher; only the status
                        // value was copied into the list entry.
                        openCoachPage(teacher, false);
                    } else if (newTeacher.getConference_status() == 2) {
                        ToastUtils.showToast(R.string.teacher_busy);
                    } else {
                        ToastUtils.showToast(R.string.teacher_offline);
                    }
                }
            }

            @Override
            public void onFail(int requestId, Exception e) {
                if (loadingDialog != null) loadingDialog.dismiss();
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    private void updateTeacherStatus(GuideTeacherInfo gti) {
        // indexOf uses GuideTeacherInfo.equals to match the freshly parsed object to the cached
        // entry; with no match it returns -1 and nothing changes.
        int index = teacherList.indexOf(gti);
        if (index >= 0 && index < teacherList.size() && teacherList.get(index) != null) {
            teacherList.get(index).setConference_status(gti.getConference_status());
            teacherAdapter.notifyDataSetChanged();
        }
    }

    private void openCoachPage(GuideTeacherInfo teacher, boolean selectorSubscribe) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("teacher_info", teacher);
        // The subscribe flag is always false from this screen.
        bundle.putBoolean("subscribe", selectorSubscribe);
        CoachActivity.start(this, teacher.getUser_id(), bundle, 0, 1);
    }

    @Override
    public void onItemClick(View view, int position) {
        GuideTeacherInfo teacher = teacherList.get(position);
        Bundle bundle = new Bundle();
        bundle.putString("teacher_id", teacher.getUser_id());
        // Request code 18 is checked in onActivityResult so the list reloads after the detail page
        // closes, since the follow state may have changed there.
        ActivityNavigator.startActivityForResult(this, TeacherInfoActivity.class, bundle, 18);
    }

    @Override
    public void onRefresh() {
        loadTeacherList();
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code triggers the reload, including a cancelled return.
        if (requestCode == 18) {
            loadTeacherList();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null) {
            // Dismissing prevents a window leak once the activity is gone, and nulling makes
            // pending callbacks skip their dismiss calls.
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
