/*
 * Fetches the coaching-session history for the current user, shows it in a pull-to-refreshable
 * list, and opens the replay screen when a row is tapped. It follows the same flow as
 * StudentCoachHistoryActivity but uses CoachHistoryAdapter and its own layout. loadHistory runs on
 * create, on refresh and from the failure view's retry. On a successful response with code 0 it
 * replaces the shared historyList, clears the local tips flag, and sends an unacknowledged request
 * to clear the server's message flag. The LoadingView shows failure on a parse or network error;
 * otherwise it shows empty or reset depending on the list.
 */
package com.evtenia.dingdinglaoshi.ui.recommend;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.CoachHistoryAdapter;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.CoachHistoryBean;
import com.evtenia.dingdinglaoshi.bean.CoachHistoryInfo;
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.ui.replay.CoachReplayActivity;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.LoadingView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TeacherCoachHistoryActivity extends BaseActivity implements XRecyclerView.LoadingListener, ItemClickListener {

    private XRecyclerView recyclerView;
    private CoachHistoryAdapter adapter;
    private List<CoachHistoryInfo> historyList = new ArrayList<>();
    private LoadingView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_coach_history);
        initView();
        loadHistory();
    }

    private void loadHistory() {
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        UploadService.getInstance().sendRequest(ApiUrls.CONFERENCE_HISTORY_URL, params, new ResultCallback() {
            @Override
            public void onSuccess(int command, String result) {
                // The refresh indicator is stopped before parsing, in both success and failure, so
                // it never stays spinning.
                recyclerView.refreshComplete();
                CoachHistoryBean info = GsonUtils.fromJson(result, CoachHistoryBean.class);
                if (info != null) {
                    if (info.getCode() == 0) {
                        // The list is replaced in place because the adapter holds this same
                        // instance; a null conference leaves it empty and shows the empty state.
                        historyList.clear();
                        if (info.getConference() != null) {
                            historyList.addAll(info.getConference());
                        }
                        adapter.notifyDataSetChanged();
                        UserPrefs.getInstance().setHaveTips(false);
                        markHistoryRead();
                    } else {
                        // A non-zero code shows the server's message and keeps the previous list;
                        // the loading view still updates from it.
                        ToastUtils.showToast(info.getError_msg());
                    }
                    updateLoadingState();
                } else if (loadingView != null) {
                    // failure state
                    loadingView.setLoadingType(1);
                }
            }

            @Override
            public void onFail(int command, Exception e) {
                recyclerView.refreshComplete();
                ToastUtils.showToast(R.string.connect_error);
                if (loadingView != null) {
                    // failure state
                    loadingView.setLoadingType(1);
                }
            }
        });
    }

    private void updateLoadingState() {
        if (loadingView != null) {
            if (historyList.isEmpty()) {
                // empty state
                loadingView.setLoadingType(2);
            } else {
                loadingView.reset();
            }
        }
    }

    private void markHistoryRead() {
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        // This request is sent with no callback, so a failure to clear the flag goes unnoticed
        // here.
        UploadService.getInstance().sendRequest(ApiUrls.CLEAN_MESSAGE_FLAG, params, null);
    }

    private void initView() {
        hideRightTitle();
        setTitleRes(R.string.my_coach);
        recyclerView = (XRecyclerView) findViewById(R.id.recycler_view);
        loadingView = (LoadingView) findViewById(R.id.loading_view);
        // The failure view's retry calls loadHistory directly, with the same parameters as the
        // first load.
        loadingView.setFailureOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadHistory();
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setLaodingMoreProgressStyle(7);
        recyclerView.setLoadingMoreEnabled(false);
        // Only pull-to-refresh is active; load-more is disabled, which leaves onLoadMore empty.
        recyclerView.setPullRefreshEnabled(true);
        recyclerView.setLoadingListener(this);

        adapter = new CoachHistoryAdapter(this, historyList);
        recyclerView.setAdapter(adapter);
        // This adapter registers the listener through setOnItemClickListener, whereas the student
        // adapter uses setItemClickListener.
        adapter.setOnItemClickListener(this);
    }

    @Override
    public void onRefresh() {
        loadHistory();
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onItemClick(View v, int position) {
        // The adapter position indexes historyList directly; the replay screen gets the teacher
        // name, audio URL, drawing ID and teacher ID of that entry.
        CoachHistoryInfo info = historyList.get(position);
        CoachReplayActivity.start(this, info.getTeacher_name(), info.getLessonaudio_url(),
                info.getDrawing_id(), info.getTeacher_id(), 0);
    }
}
