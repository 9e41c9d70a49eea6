/*
 * Shows the outline courses a student has bought in a vertical pull-to-refresh list. onCreate
 * builds the views and then calls loadCourses. That order matters because the request callbacks
 * use recyclerView, courseAdapter and loadingView. On a success code the shared courseList is
 * replaced and the adapter redrawn, and the loading view shows the empty state (type 2) or is
 * reset. A failed request sets type 1, whose click retries the same load. Tapping a row opens the
 * student detail screen for the course at that position.
 */
package com.evtenia.dingdinglaoshi.ui.live;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.BoughtCourseAdapter;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.BoughtCourseListBean;
import com.evtenia.dingdinglaoshi.bean.CourseDetailInfo;
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.LoadingView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 功能描述：学生已购课程列表
 */
public class StudentMyCourseActivity extends BaseActivity implements XRecyclerView.LoadingListener, ItemClickListener {

    private XRecyclerView recyclerView;
    private LoadingView loadingView;

    private BoughtCourseAdapter courseAdapter;
    /**
     * Backing list shared by reference with the adapter; it is only changed in place with clear
     * and addAll, so the adapter always sees the same instance.
     */
    private List<CourseDetailInfo> courseList = new ArrayList<>();

    /**
     * Launcher with no extras; the screen takes the login parameters from UserPrefs itself.
     */
    public static void start(Activity activity){
        Intent intent = new Intent(activity, StudentMyCourseActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_my_course);
        initViews();
        loadCourses();
    }

    /**
     * 获取学生所有已经购买的课程列表：300028
     */
    private void loadCourses(){
        // Each call replaces courseList entirely. The same request runs from onCreate, the refresh
        // handler onRefresh() and the failure view's retry click.
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        UploadService.getInstance().sendRequest(300028, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String json) {
                // The refresh spinner is stopped before parsing, so it stops even when the body
                // parses to null; in that case nothing else on screen changes.
                recyclerView.refreshComplete();
                BoughtCourseListBean listBean = GsonUtils.fromJson(json, BoughtCourseListBean.class);
                if(listBean != null){
                    // Code 0 means success; any other code keeps the old list and only toasts the
                    // server's error_msg.
                    if(listBean.getCode() == 0){
                        courseList.clear();
                        // A null course array is treated as empty, leaving the list cleared so the
                        // empty state shows.
                        if(listBean.getBought_lesson_group_list() != null){
                            courseList.addAll(listBean.getBought_lesson_group_list());
                        }
                        courseAdapter.notifyDataSetChanged();
                    }else {
                        ToastUtils.showToast(listBean.getError_msg());
                    }
                    // Runs for error codes as well, so an error on a first load with an empty list
                    // ends in empty state 2, not failure state 1.
                    updateLoadingState();
                }
            }

            @Override
            public void onFail(int requestId, Exception exception) {
                ToastUtils.showToast("获取课程失败");
                recyclerView.refreshComplete();
                showLoadingFailure();
            }
        });
    }

    /**
     * Chooses the overlay from the list as it stands now: an empty list gives type 2, otherwise
     * the loading view is reset.
     */
    private void updateLoadingState(){
        if(loadingView != null){
            if(courseList.isEmpty()){
                loadingView.setLoadingType(2);
            }else {
                loadingView.reset();
            }
        }
    }

    /**
     * Type 1 is the state whose click listener, set in initViews, reruns loadCourses; the current
     * list contents are kept.
     */
    private void showLoadingFailure(){
        if(loadingView != null){
            loadingView.setLoadingType(1);
        }
    }

    private void initViews(){
        setTitleRes(R.string.my_course);
        loadingView = (LoadingView) findViewById(R.id.loading_view);
        loadingView.setFailureOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCourses();
            }
        });
        //课程列表
        recyclerView = (XRecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager manager = new LinearLayoutManager(recyclerView.getContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);//设置列表垂直排列
        recyclerView.setRefreshProgressStyle(22);//下拉ProgressBar样式
        recyclerView.setLaodingMoreProgressStyle(7);//上拉ProgressBar样式
        recyclerView.setLayoutManager(manager);
        //不支持加载更多
        recyclerView.setPullRefreshEnabled(true);
        // Only pull-to-refresh is enabled, which is why onLoadMore has no body.
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setLoadingListener(this);
        // The adapter receives the same courseList instance that the request callbacks fill.
        courseAdapter = new BoughtCourseAdapter(this, courseList);
        courseAdapter.setItemClickListener(this);
        recyclerView.setAdapter(courseAdapter);
    }

    @Override
    public void onRefresh() {
        loadCourses();
    }

    @Override
    public void onLoadMore() {

    }

    /**
     * Assumes the position the adapter reports is an index into courseList.
     */
    @Override
    public void onItemClick(View v, int position) {
        //点击课程
        StudentCourseDetailActivity.start(this, courseList.get(position));
    }
}
