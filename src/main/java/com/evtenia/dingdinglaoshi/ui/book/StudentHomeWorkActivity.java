/*
 * Lists the assignments teachers have sent to the logged-in student, with pull-to-refresh and no
 * paging. Every load (the initial one, a retry from the failure view, or a pull-down) posts the
 * login parameters to the assignments endpoint. On success it replaces the shared assignments list
 * that the adapter renders. A single marker item is inserted before the first expired assignment,
 * and the loading view switches between failure, empty and hidden states depending on the outcome.
 * Tapping a row opens its detail screen and marks it read locally.
 */
package com.evtenia.dingdinglaoshi.ui.book;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.AssignmentAdapter;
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
 * @description: 学生端的所有作业列表
 */
public class StudentHomeWorkActivity extends BaseActivity implements XRecyclerView.LoadingListener, ItemClickListener {

    private XRecyclerView recyclerView;
    private LoadingView loadingView;
    private List<AssignmentInfo> assignments = new ArrayList<AssignmentInfo>();
    private AssignmentAdapter adapter;

    public static void start(Activity context) {
        Intent intent = new Intent(context, StudentHomeWorkActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homework);
        initView();
        loadData();
    }

    private void initView() {
        setTitleRes(R.string.homework);
        loadingView = (LoadingView) findViewById(R.id.loading_view);
        // A retry after a failed load reruns the same request.
        loadingView.setFailureOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });
        recyclerView = (XRecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setLaodingMoreProgressStyle(7);
        recyclerView.setPullRefreshEnabled(true);
        // Load-more stays off, since each successful load replaces the whole list.
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setLoadingListener(this);
        // The adapter holds this same list object, so clearing and refilling it and then calling
        // notifyDataSetChanged updates the rows.
        adapter = new AssignmentAdapter(this, assignments);
        adapter.setItemClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    private void loadData() {
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        UploadService.getInstance().sendRequest(ApiUrls.ASSIGNMENTS_FROM_TEACHERS, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestCode, String result) {
                // The refresh spinner is stopped first in both callbacks, whatever the outcome.
                if (recyclerView != null) {
                    recyclerView.refreshComplete();
                }
                AssignmentBean bean = GsonUtils.fromJson(result, AssignmentBean.class);
                // A null bean means the response could not be parsed, and a non-zero code carries
                // a server error message. In both cases the previous list is left as it was.
                if (bean == null) {
                    ToastUtils.showToast(R.string.connect_error);
                    updateLoadingState();
                } else if (bean.getCode() != 0) {
                    ToastUtils.showToast(bean.getError_msg());
                    updateLoadingState();
                } else {
                    assignments.clear();
                    // A missing list is treated as empty, which makes updateLoadingState show the
                    // no-data state.
                    if (bean.getAssignment_list() != null) {
                        assignments.addAll(bean.getAssignment_list());
                    }

                    addExpiredMarker();
                    adapter.notifyDataSetChanged();
                    updateLoadingState();
                }
            }

            @Override
            public void onFail(int requestCode, Exception ex) {
                if (recyclerView != null) {
                    recyclerView.refreshComplete();
                }
                ToastUtils.showToast(R.string.connect_error);
                // A failure leaves the previous list in place and shows the failure state, whose
                // click listener retries.
                if (loadingView != null) {
                    loadingView.setLoadingType(1);//加载失败
                }
            }
        });
    }

    //添加已过期标记
    private void addExpiredMarker() {
        // Inserts one AssignmentInfo(-1) marker before the first expired item, so [a (not
        // expired), b (expired), c (expired)] becomes [a, marker, b, c]. The break is required:
        // after the insert, b shifts to i + 1, and the loop must not keep scanning the shifted
        // items. count is fixed before the loop.
        int count = assignments.size();
        for (int i = 0; i < count; i++) {
            if (assignments.get(i).getIf_expired() == 1) {//加入这个对象作为标记
                assignments.add(i, new AssignmentInfo(-1));
                break;
            }
        }
    }

    private void updateLoadingState() {
        if (loadingView != null) {
            if (assignments.isEmpty()) {
                loadingView.setLoadingType(2);//无数据
            } else {
                loadingView.reset();
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // The detail screen is launched first, then the item is flagged as read locally and the
        // list is redrawn.
        AssignmentInfo assignmentInfo = assignments.get(position);
        HomeworkDetailActivity.start(this, assignmentInfo);
        assignmentInfo.setAlready_read(1);
        adapter.notifyDataSetChanged();
    }

    //下拉刷新
    @Override
    public void onRefresh() {
        loadData();
    }

    //未开启加载更多
    @Override
    public void onLoadMore() {

    }
}
