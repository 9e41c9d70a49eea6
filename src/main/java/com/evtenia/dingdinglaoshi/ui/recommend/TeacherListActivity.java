/*
 * Logs the student into the NIM messaging service, then lists the teachers whose ids come
 * comma-separated in the "ids" extra, sending one info request per id. A failed login sends the
 * user back to the splash screen and closes this one. The teacher list is shared with the adapter
 * and rebuilt on each pull to refresh, and a round counter makes replies from an earlier round
 * drop out. Tapping a row opens the teacher's profile; a row's call button runs an unrated-session
 * check and a fresh status fetch before it opens the coaching screen.
 */
package com.evtenia.dingdinglaoshi.ui.recommend;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.SplashActivity;
import com.evtenia.dingdinglaoshi.adapter.RecommendTeacherAdapter;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.CoachHistoryBean;
import com.evtenia.dingdinglaoshi.bean.CoachHistoryInfo;
import com.evtenia.dingdinglaoshi.bean.GuideTeacherBean;
import com.evtenia.dingdinglaoshi.bean.GuideTeacherInfo;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.ui.coach.CoachActivity;
import com.evtenia.dingdinglaoshi.ui.coach.CoachEvaluateActivity;
import com.evtenia.dingdinglaoshi.utils.ActivityNavigator;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 老师列表
 */

public class TeacherListActivity extends BaseActivity implements XRecyclerView.LoadingListener, RecommendTeacherAdapter.CallTeacherListener, ItemClickListener {
    private XRecyclerView recyclerView;
    private RecommendTeacherAdapter adapter;
    /**
     * Backing list shared with the adapter. It fills in the order replies arrive, not the order of
     * the ids.
     */
    private List<GuideTeacherInfo> teachers = new ArrayList<>();
    private LoadingDialog loadingDialog;

    /**
     * Comma-separated ids from the intent; when null, the list stays empty.
     */
    private String ids;//老师id
    /**
     * Counts calls to loadTeachers. Each request keeps the round it was sent in, and its reply is
     * ignored once a newer round has started.
     */
    private int loadRound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_list);

            if (getIntent().getExtras() != null) {
                ids = getIntent().getExtras().getString("ids");
            }


        // initViews must run first, because loginAndLoad shows the dialog it creates.
        initViews();
        loginAndLoad();


    }

    /**
     * 登录云信
     * 并且获取老师
     */
    private void loginAndLoad() {
        // The dialog is dismissed by loadTeachers after a successful login or by either failure
        // handler.
        loadingDialog.show();
        loadingDialog.setLoadingText("获取数据中");
        // Logs in with the user id and token stored in UserPrefs.
        final LoginInfo info = new LoginInfo(UserPrefs.getInstance().getUserId(), UserPrefs.getInstance().getYxToken());
        AbortableFuture<LoginInfo> abortableFuture = NIMClient.getService(AuthService.class).login(info);
        abortableFuture.setCallback(new RequestCallback() {
            @Override
            public void onSuccess(Object o) {
                onLoginSuccess((LoginInfo) o);
            }

            // Called from onSuccess with the result cast to LoginInfo; the parameter itself is not
            // read.
            public void onLoginSuccess(LoginInfo param) {
                //关闭云信消息通知
                NIMClient.toggleNotification(false);

                loadTeachers();

                // The prefs are updated only after a successful login; the failure paths leave
                // them unchanged.
                UserPrefs.getInstance().setUserLogin(true);
                UserPrefs.getInstance().setStudentState(1);
            }

            @Override
            public void onFailed(int i) {
                loadingDialog.dismiss();
                ToastUtils.showToast("获取数据失败");
                // On failure or exception the user goes to the splash screen and this screen
                // closes.
                SplashActivity.start(TeacherListActivity.this, false);
                finish();
            }

            @Override
            public void onException(Throwable throwable) {
                ThrowableExtension.printStackTrace(throwable);
                loadingDialog.dismiss();
                ToastUtils.showToast("获取数据失败");
                SplashActivity.start(TeacherListActivity.this, false);
                finish();
            }
        });
    }

    /**
     * Loads each teacher of the comma-separated "ids" extra with 500003.
     */
    private void loadTeachers() {
        // The login dialog and a pull-to-refresh spinner both end here, before any teacher reply
        // arrives.
        loadingDialog.dismiss();
        recyclerView.refreshComplete();
        teachers.clear();
        // Clearing, bumping the round and notifying all happen before the null check, so a null
        // ids still shows an empty list. For example, two quick refreshes make rounds 1 and 2, and
        // a round-1 reply that arrives late finds round != loadRound and is dropped.
        final int round = ++loadRound;
        adapter.notifyDataSetChanged();
        if (ids == null) {
            return;
        }
        // Ids are split on commas and trimmed, so "a, b" sends "a" and then "b".
        for (String id : ids.split(",")) {
            Map<String, String> params = UserPrefs.getInstance().getLoginParams();
            params.put("teacher_id", id.trim());
            UploadService.getInstance().sendRequest(ApiUrls.GET_TEACHER_INFO, params, new ResultCallback() {
                @Override
                public void onSuccess(int commandId, String response) {
                    if (round != loadRound) {
                        return;
                    }
                    GuideTeacherBean bean = GsonUtils.fromJson(response, GuideTeacherBean.class);
                    // Replies that fail to parse, carry a non-zero code or have no teacher are
                    // skipped without a message.
                    if (bean != null && bean.getCode() == 0 && bean.getTeacher() != null) {
                        teachers.add(bean.getTeacher());
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onFail(int commandId, Exception e) {
                    // Failures are not checked against the round, so an old request can still show
                    // the connection message.
                    ToastUtils.showToast(R.string.connect_error);
                }
            });
        }
    }


    /**
     * 初始化控件
     */
    private void initViews() {
        setTitleRes(R.string.teacher_list);
        recyclerView = (XRecyclerView) findViewById(R.id.recycler_view);
        loadingDialog = new LoadingDialog(this);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setLaodingMoreProgressStyle(7);

        // Load more is enabled, but onLoadMore only ends its spinner, because every id is loaded
        // in one round.
        recyclerView.setLoadingMoreEnabled(true);
        recyclerView.setPullRefreshEnabled(true);

        recyclerView.setLoadingListener(this);

        adapter = new RecommendTeacherAdapter(this, teachers);
        adapter.setListener(this);
        adapter.setCallTeacherListener(this);

        recyclerView.setAdapter(adapter);

    }

    /**
     * 呼叫老师的回调方法
     */
    @Override
    public void onCallTeacher(final GuideTeacherInfo info) {
        // Status 2 on the row's copy is turned away at once; otherwise the server is asked for
        // unrated sessions.
        if (info.getConference_status() == 2) {// 当前状态为"教师忙"
            ToastUtils.showToast(R.string.teacher_busy);
        } else {//如果状态为不忙，则判断有无未评价的课
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(this);
            }
            loadingDialog.show();
            loadingDialog.setLoadingText("获取数据中...");
            UploadService.getInstance().sendRequest(ApiUrls.UNSCORED_CONFERENCE, UserPrefs.getInstance().getLoginParams(), new ResultCallback() {
                @Override
                public void onSuccess(int commandId, String response) {
                    CoachHistoryBean result = GsonUtils.fromJson(response, CoachHistoryBean.class);
                    // A reply that fails to parse or has a non-zero code ends with the connection
                    // message. The dialog is dismissed on each branch except the one that hands
                    // over to fetchTeacherAndCoach.
                    if (result == null || result.getCode() != 0) {
                        loadingDialog.dismiss();
                        ToastUtils.showToast(R.string.connect_error);
                    } else if (result.getCode() == 0) {
                        List<CoachHistoryInfo> services = result.getConference();
                        if (services == null || services.isEmpty()) {
                            //获取信息-->如果老师在线，则进入辅导
                            fetchTeacherAndCoach(info);
                        } else {//进入评价页面
                            loadingDialog.dismiss();
                            ToastUtils.showToast(R.string.unscored_coach);
                            // The first unrated session is opened for rating with its drawing id
                            // and length.
                            CoachHistoryInfo info = services.get(0);
                            CoachEvaluateActivity.start(TeacherListActivity.this, info.getDrawing_id(), info.getLength());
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

    /**
     * Fetches the teacher again by user id to get the current status, updates the listed copy, and
     * opens the coaching screen only on status 1.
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
                        updateTeacherStatus(teacher);
                        if (teacher.getConference_status() == 1) {// 当前状态为"教师在线"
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

    private void updateTeacherStatus(GuideTeacherInfo info) {
        // indexOf compares with equals, so the listed entry is found only if GuideTeacherInfo
        // equality matches the newly parsed copy; with no match the index is -1 and the list is
        // left as it is.
        int index = teachers.indexOf(info);
        if (index >= 0 && index < teachers.size()) {
            if (teachers.get(index) != null) {
                // Only the status is copied into the listed entry, and then the whole list is
                // redrawn.
                teachers.get(index).setConference_status(info.getConference_status());
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Unlike the profile screen, no path is added to the bundle.
     */
    private void openCoachRoom(GuideTeacherInfo repeatTeacher, boolean advFlag) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("teacher_info", repeatTeacher);
        bundle.putBoolean("subscribe", advFlag);
        CoachActivity.start(this, repeatTeacher.getUser_id(), bundle, 0, 1);
    }


    @Override
    public void onItemClick(View view, int position) {

        GuideTeacherInfo info = teachers.get(position);
        Bundle bundle = new Bundle();
        // The user id is sent as "teacher_id"; TeacherInfoActivity then picks its request key from
        // that id's length.
        bundle.putString("teacher_id", info.getUser_id());
        // Started for a result, but onActivityResult only passes the result to super.
        ActivityNavigator.startActivityForResult(this, TeacherInfoActivity.class, bundle, 18);
    }

    @Override
    public void onRefresh() {
        // A pull to refresh rebuilds the list from scratch under a new round.
        loadTeachers();
    }

    @Override
    public void onLoadMore() {
        recyclerView.loadMoreComplete();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed so the dialog window does not outlive the activity.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
