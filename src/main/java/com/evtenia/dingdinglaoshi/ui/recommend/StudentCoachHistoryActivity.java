/*
 * Fetches the current user's coaching-session history and lists it; tapping a row opens the replay
 * screen for that session. loadHistory runs from onCreate, from pull-to-refresh, and from the
 * retry action on the failure view. A successful response with code 0 replaces historyList, which
 * the adapter shares, and clears the local tips flag. It then sends a request, without a callback,
 * to clear the server-side message flag. A parse failure or network failure puts the LoadingView
 * into its failure state; otherwise updateLoadingState picks the empty or reset state from the
 * list.
 */
package com.evtenia.dingdinglaoshi.ui.recommend;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.StudentCoachHistoryAdapter;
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

public class StudentCoachHistoryActivity extends BaseActivity implements XRecyclerView.LoadingListener, ItemClickListener {

    private XRecyclerView recyclerView;
    private StudentCoachHistoryAdapter adapter;
    private List<CoachHistoryInfo> historyList = new ArrayList<>();
    private LoadingView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_coach_history);
        initView();
        loadHistory();
    }

    private void loadHistory() {
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        UploadService.getInstance().sendRequest(ApiUrls.CONFERENCE_HISTORY_URL, params, new ResultCallback() {
            @Override
            public void onSuccess(int command, String result) {
                // refreshComplete runs first in both callbacks, so the pull-to-refresh indicator
                // stops whatever the outcome.
                recyclerView.refreshComplete();
                CoachHistoryBean info = GsonUtils.fromJson(result, CoachHistoryBean.class);
                if (info != null) {
                    if (info.getCode() == 0) {
                        historyList.clear();
                        if (info.getConference() != null) {
                            historyList.addAll(info.getConference());
                        }
                        adapter.notifyDataSetChanged();
                        // The tips flag and the server's message flag are cleared only after a
                        // successful load with code 0.
                        UserPrefs.getInstance().setHaveTips(false);
                        markHistoryRead();
                    } else {
                        // On a non-zero code the old list is kept; updateLoadingState then
                        // reflects that kept list, so the user can still see earlier data.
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
        // The callback is null, so the result of this request is neither checked nor reported.
        UploadService.getInstance().sendRequest(ApiUrls.CLEAN_MESSAGE_FLAG, params, null);
    }

    private void initView() {
        hideRightTitle();
        setTitleRes(R.string.my_coach);
        recyclerView = (XRecyclerView) findViewById(R.id.recycler_view);
        loadingView = (LoadingView) findViewById(R.id.loading_view);
        // Tapping the failure view retries the same request, using the same path as onCreate and
        // onRefresh.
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
        // Pull-to-refresh is enabled, but load-more is off, so the empty onLoadMore is never
        // reached through paging.
        recyclerView.setPullRefreshEnabled(true);
        recyclerView.setLoadingListener(this);

        adapter = new StudentCoachHistoryAdapter(this, historyList);
        recyclerView.setAdapter(adapter);
        adapter.setItemClickListener(this);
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
        // The click position is used directly as an index into historyList.
        CoachHistoryInfo info = historyList.get(position);
        CoachReplayActivity.start(this, info.getTeacher_name(), info.getLessonaudio_url(),
                info.getDrawing_id(), info.getTeacher_id(), 0);
    }
}
