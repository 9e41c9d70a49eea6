/*
 * Lists the teacher's own course groups with pull-to-refresh and offers an add-course button.
 * initData and loadData are empty, so data is only fetched by a pull, a retry click, or onResume
 * asking the list to refresh. Every return to this fragment therefore refetches. loadCourses takes
 * a loadMore flag that picks which spinner to stop and whether to clear the list before appending.
 * Every caller shown passes false, so each response replaces the list. Rows open
 * CourseDetailActivity for the tapped course, and adding a course is allowed only for certificate
 * state 3.
 */
package com.evtenia.dingdinglaoshi.ui.live;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.CourseDetailAdapter;
import com.evtenia.dingdinglaoshi.base.BaseFragment;
import com.evtenia.dingdinglaoshi.bean.CourseDetailInfo;
import com.evtenia.dingdinglaoshi.bean.CourseListBean;
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;
import com.evtenia.dingdinglaoshi.view.LoadingView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 功能描述：我的直播内容管理——课程列表
 */
public class TeacherCourseListFragment extends BaseFragment implements XRecyclerView.LoadingListener, ItemClickListener{

    private LoadingView loadingView;
    /**
     * Created in initView and dismissed and released in onDestroy.
     */
    private LoadingDialog loadingDialog;
    private XRecyclerView recyclerView;

    private CourseDetailAdapter courseAdapter;
    private List<CourseDetailInfo> courseList = new ArrayList<>();

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_course_teacher;
    }

    @Override
    public void initView() {
        //顶部标题栏，支持沉浸式状态栏
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            View appBarLayout = contentView.findViewById(R.id.toolbar);
            int statusBarHeight = (int) (25 * getResources().getDisplayMetrics().density);
            appBarLayout.setPadding(0, statusBarHeight, 0, 0);
        }
        //添加课程按钮
        contentView.findViewById(R.id.tv_screen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击添加课程按钮。审批通过后才能添加课程
                if(UserPrefs.getInstance().getCertificateState() == 3){
                    CourseAddActivity.launch(getActivity());
                }else {
                    ToastUtils.showToast("审核通过后才能添加课程哦~");
                }
            }
        });
        //课程列表
        recyclerView = (XRecyclerView) contentView.findViewById(R.id.recycler_view);
        loadingView = (LoadingView) contentView.findViewById(R.id.loading_view);
        loadingView.setFailureOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry uses the refresh path, so a successful response replaces the whole list.
                loadCourses(false);
            }
        });
        loadingDialog = new LoadingDialog(getActivity());
        LinearLayoutManager manager = new LinearLayoutManager(recyclerView.getContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);//设置列表垂直排列
        recyclerView.setRefreshProgressStyle(22);//下拉ProgressBar样式
        recyclerView.setLaodingMoreProgressStyle(7);//上拉ProgressBar样式
        recyclerView.setLayoutManager(manager);
        //不支持加载更多
        recyclerView.setPullRefreshEnabled(true);
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setLoadingListener(this);
        // The adapter shares the same courseList instance that loadCourses clears and fills.
        courseAdapter = new CourseDetailAdapter(getActivity(), courseList);
        courseAdapter.setListener(this);
        recyclerView.setAdapter(courseAdapter);

    }

    @Override
    public void initData(Bundle savedInstanceState) {

    }

    @Override
    public void loadData() {

    }

    /**
     * 获取老师所有课程列表：300022
     */
    private void loadCourses(final boolean loadMore){
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        UploadService.getInstance().sendRequest(ApiUrls.MY_LESSON_GROUP_LIST, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String json) {
                if(loadMore) recyclerView.loadMoreComplete();
                else recyclerView.refreshComplete();
                CourseListBean listBean = GsonUtils.fromJson(json, CourseListBean.class);
                if(listBean != null){
                    if(listBean.getCode() == 0){
                        // Clearing happens only for a refresh, so existing items survive a
                        // load-more response.
                        if(!loadMore) courseList.clear();
                        if(listBean.getLesson_group_list() != null){
                            courseList.addAll(listBean.getLesson_group_list());
                        }
                        courseAdapter.notifyDataSetChanged();
                    }else {
                        // Error codes keep the previous list and toast the server's message.
                        ToastUtils.showToast(listBean.getError_msg());
                    }
                    // Reached for error codes too, so an error on an empty list ends in empty
                    // state 2 rather than failure state 1.
                    updateLoadingState();
                }
            }

            @Override
            public void onFail(int requestId, Exception exception) {
                ToastUtils.showToast("获取课程失败");
                if(loadMore) recyclerView.loadMoreComplete();
                else recyclerView.refreshComplete();
                // Failure state 1 is the one whose click listener, set in initView, calls
                // loadCourses(false).
                showLoadingFailure();
            }
        });
    }

    private void updateLoadingState(){
        if(loadingView != null){
            if(courseList.isEmpty()){
                loadingView.setLoadingType(2);
            }else {
                loadingView.reset();
            }
        }
    }

    private void showLoadingFailure(){
        if(loadingView != null){
            loadingView.setLoadingType(1);
        }
    }

    @Override
    public void onItemClick(View v, int position) {
        //点击课程
        CourseDetailActivity.start(getActivity(), courseList.get(position));
    }

    @Override
    public void onRefresh() {
        loadCourses(false);
    }

    /**
     * Empty because load-more is disabled in initView.
     */
    @Override
    public void onLoadMore() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, for example after returning from CourseAddActivity, so new or
        // edited courses appear. The null check skips the call until initView has set the list.
        if(recyclerView != null){
            recyclerView.refresh();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissed and nulled so the dialog does not outlive the fragment.
        if(loadingDialog != null){
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
