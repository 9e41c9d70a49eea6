/*
 * Loads and lists the user's own books for one subject from ApiUrls.MY_BOOK_LIST. refreshList
 * (called on resume) asks the recycler view to refresh. Loading itself happens in the registered
 * onRefresh callback, which runs loadBooks. A successful response replaces the whole list,
 * notifies the adapter and switches loadingView between its no-data and normal states. A failure
 * shows the error state, whose retry button calls loadBooks directly. Each request carries the
 * login parameters, the course unless the subject is "全部" or empty, and the host activity's grade.
 */
package com.evtenia.dingdinglaoshi.ui.book;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.StudentPracticeAdapter;
import com.evtenia.dingdinglaoshi.base.BaseFragment;
import com.evtenia.dingdinglaoshi.bean.BookInfo;
import com.evtenia.dingdinglaoshi.bean.MyBookListBean;
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;
import com.evtenia.dingdinglaoshi.view.LoadingView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 我的课本列表
 */

public class BookListFragment extends BaseFragment implements XRecyclerView.LoadingListener, ItemClickListener {
    private List<BookInfo> books = new ArrayList<>();

    private XRecyclerView recyclerView;
    private StudentPracticeAdapter bookAdapter;
    private LoadingDialog progressDialog;
    private LoadingView loadingView;
    /**
     * "全部" means no course filter; newInstance replaces it with the tab's subject.
     */
    private String subject = "全部";

    /**
     * The subject travels in the fragment arguments, so it is restored when the fragment is
     * recreated.
     */
    public static BookListFragment newInstance(String subject) {
        BookListFragment fragment = new BookListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("subject", subject);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        if (getArguments() != null) {
            // getString returns null when the key is missing; loadBooks then sends no course.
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
                // The retry loads directly, without going through the recycler view's refresh.
                loadBooks(false);
            }
        });

        progressDialog = new LoadingDialog(getActivity());

        LinearLayoutManager manager = new LinearLayoutManager(recyclerView.getContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setLaodingMoreProgressStyle(7);
        recyclerView.setPullRefreshEnabled(true);
        // Load-more is off, so the list is only ever reloaded in full.
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setLoadingListener(this);
        bookAdapter = new StudentPracticeAdapter(getActivity(), books);
        bookAdapter.setClickListener(this);
        recyclerView.setAdapter(bookAdapter);
    }

    @Override
    public void loadData() {

    }

    private void loadBooks(boolean loadMore) {
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        if(!TextUtils.isEmpty(subject) && !"全部".equals(subject)) {
            map.put("course", subject);//课程可以不传
        }

        try {
            // The grade is read from the hosting MyBookActivity or StudentBookActivity. Any other
            // host makes the cast throw, and the grade saved in UserPrefs is sent instead.
            int grade = getActivity() instanceof StudentBookActivity
                    ? ((StudentBookActivity) getActivity()).getGrade() : ((MyBookActivity)getActivity()).getGrade();
            // The grade is sent as its decimal string: grade 3 becomes "3".
            map.put("grade", grade + "");
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            map.put("grade", UserPrefs.getInstance().getGradeInt() + "");
        }

        UploadService.getInstance().sendRequest(ApiUrls.MY_BOOK_LIST, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String result) {
                // refreshComplete runs first in both callbacks, so the pull-to-refresh indicator
                // stops whatever the outcome.
                if (recyclerView != null) {
                    recyclerView.refreshComplete();
                }
                MyBookListBean bean = GsonUtils.fromJson(result, MyBookListBean.class);
                // A null bean means the response could not be parsed; a non-zero code is a server
                // error whose message is shown.
                if (bean == null) {
                    ToastUtils.showToast(R.string.connect_error);
                    showLoadError();
                } else {
                    if (bean.getCode() != 0) {
                        ToastUtils.showToast(bean.getError_msg());
                        showLoadError();
                    } else {
                        // The list is replaced rather than appended to, and a null my_book_list
                        // leaves it empty.
                        books.clear();
                        if(bean.getMy_book_list() != null){
                            books.addAll(bean.getMy_book_list());
                        }
                        bookAdapter.notifyDataSetChanged();
                        updateLoadingState();
                    }
                }
            }

            @Override
            public void onFail(int requestId, Exception exception) {
                if (recyclerView != null) {
                    recyclerView.refreshComplete();
                }
                ToastUtils.showToast(R.string.connect_error);
                showLoadError();
            }
        });
    }

    private void updateLoadingState(){
        if(loadingView != null){
            // An empty result shows the no-data state instead of a blank list.
            if(books.isEmpty()){
                loadingView.setLoadingType(2);//无数据
            }else{
                loadingView.reset();
            }
        }
    }

    private void showLoadError(){
        if(loadingView != null){
            loadingView.setLoadingType(1);//网络加载失败
        }
    }

    @Override
    public void onItemClick(View v, int position) {//进入课程详情
        // The position is used directly as an index into books.
        BookInfo bookInfo = books.get(position);
        if(bookInfo != null){
            SearchPracticeActivity.start(getActivity(),bookInfo);
        }
    }

    @Override
    public void onRefresh() {
        loadBooks(false);
    }

    @Override
    public void onLoadMore() {
        loadBooks(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every time the fragment resumes, the list is reloaded.
        refreshList();
    }

    public void refreshList() {
        if (recyclerView != null) {
            Logger.logError("refreshLast recyclerview = course = " + subject);
            recyclerView.refresh();
        }
    }

    @Override
    public void onDestroy() {
        // The loading dialog is dismissed so no window is left showing after the fragment is
        // destroyed.
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
