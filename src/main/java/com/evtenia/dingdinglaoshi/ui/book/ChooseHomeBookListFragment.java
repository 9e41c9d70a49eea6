/*
 * Shows the books a teacher can pick for the home screen, filtered by the subject passed in
 * through newInstance's arguments. initData reads the subject, and initView builds the
 * pull-to-refresh list with an adapter over bookList. Initial load, pull-to-refresh and a tap on
 * the failure view all call loadBookList. That method adds course, grade and region filters to the
 * stored login parameters, and its callback replaces bookList and sets the loading view. A picked
 * book is passed to the hosting ChooseHomeBookActivity, which the grade lookup also expects as
 * host.
 */
package com.evtenia.dingdinglaoshi.ui.book;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.HomeBookAdapter;
import com.evtenia.dingdinglaoshi.base.BaseFragment;
import com.evtenia.dingdinglaoshi.bean.BookInfo;
import com.evtenia.dingdinglaoshi.bean.BookListBean;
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
 * 选择首页书本
 */
public class ChooseHomeBookListFragment extends BaseFragment implements XRecyclerView.LoadingListener, HomeBookAdapter.OnBookChangeListener {
    /**
     * Defaults to the all-subjects label; while it is that label or empty, no course filter is
     * sent.
     */
    private String subject = "全部";
    /**
     * Given to the adapter once in initView; each load clears and refills this same list instead
     * of assigning a new one, so the adapter keeps seeing current data.
     */
    private List<BookInfo> bookList = new ArrayList<>();

    private XRecyclerView recyclerView;
    private HomeBookAdapter adapter;
    private LoadingDialog loadingDialog;
    private LoadingView loadingView;

    public static ChooseHomeBookListFragment newInstance(String subject) {
        ChooseHomeBookListFragment fragment = new ChooseHomeBookListFragment();
        Bundle args = new Bundle();
        args.putString("subject", subject);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        if (getArguments() != null) {
            // Bundle.getString gives null when the key is missing, which loadBookList treats like
            // the all-subjects case.
            subject = getArguments().getString("subject");
        }
    }


    @Override
    public int getLayoutResId() {
        return R.layout.fragment_choose_home_book;
    }

    @Override
    public void initView() {
        recyclerView = (XRecyclerView) contentView.findViewById(R.id.recycler_view);
        loadingView = (LoadingView) contentView.findViewById(R.id.loading_view);
        loadingView.setFailureOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBookList(false);
            }
        });
        // 加载提示窗口
        loadingDialog = new LoadingDialog(getActivity());
        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setLaodingMoreProgressStyle(7);
        recyclerView.setPullRefreshEnabled(true);
        // Only pull-to-refresh is on, so scrolling to the end does not reach onLoadMore.
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setLoadingListener(this);
        adapter = new HomeBookAdapter(getActivity(), bookList);
        adapter.setOnBookChangeListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void loadData() {
        loadBookList(false);
    }

    /**
     * 停止刷新
     */
    public void stopRefresh() {
        // Guards calls made before initView has created the list.
        if (recyclerView != null) {
            recyclerView.refresh();
        }
    }

    @Override
    public void onRefresh() {
        loadBookList(false);
    }

    @Override
    public void onLoadMore() {
        // The flag does not change the request: loadBookList sends the same parameters and
        // replaces the list either way.
        loadBookList(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null) {
            // Dismissed and dropped so a dialog shown from this fragment does not outlive it.
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void onBookChange(BookInfo bookInfo) {
        ((ChooseHomeBookActivity) getActivity()).setSelectedBook(bookInfo);
    }

    /**
     * 加载书籍列表
     */
    private void loadBookList(boolean isLoadMore) {
        // The login parameters from UserPrefs form the base request; the filters below are added
        // to this map.
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        // 课程
        if (!TextUtils.isEmpty(subject) && !"全部".equals(subject)) {
            map.put("course", subject);
        }
        // 年级
        try {
            // The grade is the int returned by the host's initTitleBar; if the host is missing or
            // of another type, the exception is logged and the stored grade from UserPrefs is sent
            // instead.
            int grade = ((ChooseHomeBookActivity) getActivity()).initTitleBar();
            map.put("grade", grade + "");
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            map.put("grade", UserPrefs.getInstance().getGradeInt() + "");
        }
        // 地区
        String province = UserPrefs.getInstance().getProvince();
        if (!TextUtils.isEmpty(province)) {
            map.put("province", province);
            // City is sent only together with a non-empty province, even if the city value itself
            // is empty.
            map.put("city", UserPrefs.getInstance().getCity());
        }

        UploadService.getInstance().sendRequest(ApiUrls.GET_BOOK_LIST, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String result) {
                if (recyclerView != null) {
                    // Stops the refresh animation on every outcome, before the response is parsed.
                    recyclerView.refreshComplete();
                }
                BookListBean bean = GsonUtils.fromJson(result, BookListBean.class);
                // An unparsable response is handled like a connection error.
                if (bean == null) {
                    ToastUtils.showToast(R.string.connect_error);
                    showLoadError();
                } else {
                    if (bean.getCode() != 0) {
                        ToastUtils.showToast(bean.getError_msg());
                        showLoadError();
                    } else {
                        // On success the list is replaced, not appended; a null book_list leaves
                        // it empty.
                        bookList.clear();
                        if (bean.getBook_list() != null) {
                            bookList.addAll(bean.getBook_list());
                        }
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
                showLoadError();
            }
        });
    }

    /**
     * 刷新加载状态
     */
    private void updateLoadingState() {
        if (loadingView != null) {
            // An empty result gets loading type 2, distinct from type 1 set by showLoadError, so
            // an empty list and a failed request look different.
            if (bookList.isEmpty()) {
                loadingView.setLoadingType(2);
            } else {
                loadingView.reset();
            }
        }
    }

    /**
     * 显示加载错误信息
     */
    private void showLoadError() {
        if (loadingView != null) {
            loadingView.setLoadingType(1);
        }
    }
}
