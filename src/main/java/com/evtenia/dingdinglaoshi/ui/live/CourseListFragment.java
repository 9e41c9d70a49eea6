/*
 * Shows a paged list of courses for one subject, loaded from the lesson group list endpoint.
 * Pull-to-refresh and the failure view's retry both call loadData(false), which replaces the list.
 * Scrolling to the end calls loadData(true), which appends the page that follows the last loaded
 * item's id. Request parameters combine the login params, an optional subject filter and a grade
 * taken from the parent fragment, falling back to the stored user grade. onResume refreshes every
 * time the fragment comes back, and tapping a row opens one of two detail screens depending on
 * whether the course was bought.
 */
package com.evtenia.dingdinglaoshi.ui.live;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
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
 * 直播课列表
 */

public class CourseListFragment extends BaseFragment implements XRecyclerView.LoadingListener,
        ItemClickListener {

    private XRecyclerView recyclerView;
    private CourseDetailAdapter adapter;
    private List<CourseDetailInfo> courseList = new ArrayList<>();

    private LoadingDialog progressDialog;
    private LoadingView loadingView;

    /**
     * "全部" is the default and means no course filter is sent; a null or empty subject is treated
     * the same way in loadData.
     */
    private String subject = "全部";

    public static CourseListFragment newInstance(String subject) {
        CourseListFragment fragment = new CourseListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("subject", subject);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        if (getArguments() != null) {
            subject = getArguments().getString("subject");
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_course_list;
    }

    @Override
    public void initView() {
        recyclerView = (XRecyclerView) contentView.findViewById(R.id.recycler_view);

        loadingView = (LoadingView) contentView.findViewById(R.id.loading_view);
        loadingView.setFailureOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData(false);
            }
        });

        progressDialog = new LoadingDialog(getActivity());

        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setLaodingMoreProgressStyle(7);
        recyclerView.setPullRefreshEnabled(true);
        recyclerView.setLoadingMoreEnabled(true);
        recyclerView.setLoadingListener(this);
        adapter = new CourseDetailAdapter(getActivity(), courseList);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The base class's no-argument loadData does nothing here; loading is driven by onRefresh,
     * onLoadMore and the failure view's retry instead.
     */
    @Override
    public void loadData() {

    }

    private void loadData(final boolean loadMore){
        Map<String,String> map = UserPrefs.getInstance().getLoginParams();
        if(!TextUtils.isEmpty(subject) && !"全部".equals(subject)){
            map.put("course", subject);
        }
        // The cast throws when the parent is another fragment type, and the call throws when there
        // is no parent at all; both fall back to the grade stored in UserPrefs.
        try {
            StudentCourseListFragment fragment = (StudentCourseListFragment) getParentFragment();
            int grade = fragment.getSelectedGrade();
            map.put("grade_group", grade+"");
        } catch (Exception e){
            e.printStackTrace();
            map.put("grade_group", UserPrefs.getInstance().getGradeInt()+"");
        }
        // The paging key is the id of the last loaded course; if it is 57, the request carries
        // lesson_group_id=57. With an empty list no key is sent, so a load-more fetches the first
        // page and appends it.
        if(loadMore && !courseList.isEmpty()) {
            map.put("lesson_group_id", courseList.get(courseList.size() - 1).getId() + "");
        }

        UploadService.getInstance().sendRequest(ApiUrls.GET_LESSON_GROUP_LIST, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                // The matching spinner is stopped before parsing, so it also stops when the
                // response cannot be parsed.
                if(loadMore){
                    recyclerView.loadMoreComplete();
                } else {
                    recyclerView.refreshComplete();
                }

                CourseListBean result = GsonUtils.fromJson(response, CourseListBean.class);
                // An unparseable response leaves the list and the loading view exactly as they
                // were.
                if (null != result) {
                    if (result.getCode() == 0) {
                        // Only a refresh clears the old rows; a load-more keeps them and appends.
                        if (!loadMore) {
                            courseList.clear();
                        }

                        if (result.getLesson_group_list() != null) {
                            courseList.addAll(result.getLesson_group_list());
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        ToastUtils.showToast(result.getError_msg());
                    }
                    // This also runs after an error code, so a server error on an empty list still
                    // shows the empty state.
                    updateEmptyState();
                }
            }

            @Override
            public void onFail(int requestId, Exception e) {
                ToastUtils.showToast("获取课程失败");
                if(loadMore){
                    recyclerView.loadMoreComplete();
                } else {
                    recyclerView.refreshComplete();
                }
                // The failure state is set even when rows are already shown from an earlier load.
                showLoadFailed();
            }
        });
    }

    /**
     * LoadingView type 2 marks an empty list and reset() clears the overlay; showLoadFailed uses
     * type 1 for a failed request.
     */
    private void updateEmptyState(){
        if(loadingView != null) {
            if (courseList.isEmpty()) {
                loadingView.setLoadingType(2);
            } else {
                loadingView.reset();
            }
        }
    }

    private void showLoadFailed(){
        if(loadingView != null) {
            loadingView.setLoadingType(1);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        CourseDetailInfo info = courseList.get(position);

        // Only a bought value of 1 opens StudentCourseDetailActivity; any other value opens
        // StudentMainCourseDetailActivity.
        if(info.getBought() == 1){
            StudentCourseDetailActivity.start(getActivity(), info);
        } else {
            StudentMainCourseDetailActivity.start(getActivity(), info);
        }
    }

    /**
     * onRefresh() reloads from the first page and onLoadMore() appends the next page.
     */
    @Override
    public void onRefresh() {
        loadData(false);
    }

    @Override
    public void onLoadMore() {
        loadData(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(recyclerView != null) {
            // Guarded because onResume can come before initView has set the field; each resume
            // reloads from the first page, so returning from a detail screen shows fresh data.
            recyclerView.refresh();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
