/*
 * Lists the assignments the logged-in teacher has created and opens an assignment's details on
 * tap. onCreate builds the pull-to-refresh list over assignments and starts loadAssignments, which
 * pull-to-refresh and the failure view's click also call. Each successful response replaces the
 * list and inserts a marker item before the first expired assignment, then updates the adapter and
 * loading view.
 */
package com.evtenia.dingdinglaoshi.ui.book;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.TeacherAssignmentAdapter;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.AssignmentBean;
import com.evtenia.dingdinglaoshi.bean.AssignmentInfo;
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.LoadingView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 作业
 */
public class HomeWorkActivity extends BaseActivity implements XRecyclerView.LoadingListener, ItemClickListener {
    private XRecyclerView recyclerView;
    private LoadingView loadingView;
    private TeacherAssignmentAdapter adapter;
    /**
     * Shared with the adapter and refilled in place; may hold the marker entry built with -1,
     * which takes up a position like any other item.
     */
    private List<AssignmentInfo> assignments = new ArrayList<>();

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, HomeWorkActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homework);
        initView();
        loadAssignments();
    }

    @Override
    public void onItemClick(View v, int position) {
        // Positions index assignments directly, marker entry included.
        HomeworkDetailActivity.start(this, assignments.get(position));
    }

    @Override
    public void onRefresh() {
        loadAssignments();
    }

    /**
     * Load-more is switched off in initView, so this has no work.
     */
    @Override
    public void onLoadMore() {

    }

    private void initView() {
        setTitleRes(R.string.homework_record);

        loadingView = (LoadingView) findViewById(R.id.loading_view);
        loadingView.setFailureOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAssignments();
            }
        });

        recyclerView = (XRecyclerView) findViewById(R.id.recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setLaodingMoreProgressStyle(7);
        recyclerView.setPullRefreshEnabled(true);
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setLoadingListener(this);
        adapter = new TeacherAssignmentAdapter(this, assignments);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * 加载作业
     */
    private void loadAssignments() {
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        UploadService.getInstance().sendRequest(ApiUrls.MY_CREATED_ASSIGNMENTS, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String result) {
                if (recyclerView != null) {
                    // Stops the refresh animation on every outcome, before parsing.
                    recyclerView.refreshComplete();
                }
                AssignmentBean assignmentList = GsonUtils.fromJson(result, AssignmentBean.class);
                if (assignmentList == null) {
                    ToastUtils.showToast(R.string.connect_error);
                    // A parse failure or server error keeps the earlier list, so type 2 appears
                    // only when nothing loaded before; only onFail sets type 1.
                    updateLoadingState();
                } else {
                    if (assignmentList.getCode() != 0) {
                        ToastUtils.showToast(assignmentList.getError_msg());
                        updateLoadingState();
                    } else {
                        assignments.clear();
                        if (assignmentList.getAssignment_list() != null) {
                            assignments.addAll(assignmentList.getAssignment_list());
                        }
                        // The marker is inserted before notifying, so the adapter sees the final
                        // list.
                        removeExpiredMarker();
                        adapter.notifyDataSetChanged();
                        updateLoadingState();
                    }
                }
            }

            @Override
            public void onFail(int requestId, Exception e) {
                if (recyclerView != null) {
                    recyclerView.refreshComplete();
                }
                ToastUtils.showToast(R.string.connect_error);
                if (loadingView != null) {
                    loadingView.setLoadingType(1);
                }
            }
        });
    }

    private void updateLoadingState() {
        if (loadingView != null) {
            if (assignments.isEmpty()) {
                loadingView.setLoadingType(2);
            } else {
                loadingView.reset();
            }
        }
    }

    // 在第一个已过期作业前插入一个分隔项
    private void removeExpiredMarker() {
        // size is read once and the loop stops right after inserting, so shifted items are not
        // revisited. Example: expiry flags 0,0,1,1 put the marker at index 2, giving five entries;
        // with no expired item nothing is inserted.
        int size = assignments.size();
        for (int i = 0; i < size; i++) {
            if (assignments.get(i).getIf_expired() == 1) {
                assignments.add(i, new AssignmentInfo(-1));
                break;
            }
        }
    }
}
