/*
 * Lists textbook requests for one subject and lets the user support a request by tapping it. Each
 * onResume calls refreshList, which triggers the recycler view's refresh and so onRefresh and
 * loadBooks(false). loadBooks builds the query from the login parameters, the subject, the host's
 * grade and a fixed status, then replaces the books list shared with the adapter. Load results
 * drive the LoadingView: an error state on failure and an empty state when no books came back. A
 * tap posts a support request and, on success, updates that book in place instead of reloading.
 */
package com.evtenia.dingdinglaoshi.ui.book;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.ReportBookAdapter;
import com.evtenia.dingdinglaoshi.base.BaseFragment;
import com.evtenia.dingdinglaoshi.bean.BaseResult;
import com.evtenia.dingdinglaoshi.bean.BookInfo;
import com.evtenia.dingdinglaoshi.bean.ReportBookBean;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.ui.recommend.ReportBookListActivity;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.view.LoadingView;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 申报教材列表
 */
public class ReportBookListFragment extends BaseFragment implements
        XRecyclerView.LoadingListener, ItemClickListener {

    private XRecyclerView recyclerView;

    private LoadingView  loadingView;
    private LoadingDialog loadingDialog;

    private ReportBookAdapter adapter;
    /**
     * Shared with the adapter, so every change here is followed by notifyDataSetChanged. The
     * position in onItemClick indexes straight into this list.
     */
    private List<BookInfo> books = new ArrayList<>();

    /**
     * "全部", like an empty or null subject, means no course filter is sent; newInstance supplies
     * the real value through the arguments.
     */
    private String subject = "全部";

    public static ReportBookListFragment newInstance(String subject) {
        ReportBookListFragment fragment = new ReportBookListFragment();
        Bundle args = new Bundle();
        args.putString("subject", subject);
        fragment.setArguments(args);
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
        return R.layout.fragment_report_book_list;
    }

    @Override
    public void initView() {
        recyclerView = (XRecyclerView) contentView.findViewById(R.id.recycler_view);
        loadingView  = (LoadingView) contentView.findViewById(R.id.loading_view);
        // Tapping the loading view's failure state retries the first page.
        loadingView.setFailureOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBooks(false);
            }
        });

        loadingDialog = new LoadingDialog(getActivity());

        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setLaodingMoreProgressStyle(7);
        // Pull-to-refresh is the list's own trigger for loads; load-more is switched off here.
        recyclerView.setPullRefreshEnabled(true);
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setLoadingListener(this);

        adapter = new ReportBookAdapter(getActivity(), books);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
    }


    @Override
    public void loadData() {

    }

    /**
     * When loadMore is true, the id of the last book is sent as book_request_id, so the list must
     * not be empty then. In either mode, a successful response replaces the whole list.
     */
    private void loadBooks(final boolean loadMore) {
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();

        if (!TextUtils.isEmpty(subject)
                && !"全部".equals(subject)) {
            params.put("course", subject);
        }

        // The grade comes from the host ReportBookListActivity. If the host is another activity,
        // or there is no host, the call throws and the grade saved in UserPrefs is sent instead.
        try {
            int grade = ((ReportBookListActivity)getActivity()).getGrade();
            params.put("grade", "" + grade);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);

            params.put("grade", "" + UserPrefs.getInstance().getGradeInt());
        }

        params.put("status", "2");

        if (loadMore) {
            params.put("book_request_id", "" + books.get(books.size() - 1).getId());
        }

        UploadService.getInstance().sendRequest(ApiUrls.GET_BOOK_REQUEST_LIST, params, new ResultCallback() {
            @Override
            public void onSuccess(int requestType, String response) {
                // After a first-page load recyclerView.refreshComplete() is called, and after a load-more
                // recyclerView.loadMoreComplete() is called. This happens on success and failure alike.
                if (recyclerView != null && !loadMore) {
                    recyclerView.refreshComplete();
                }

                if (loadMore && recyclerView != null) {
                    recyclerView.loadMoreComplete();
                }

                ReportBookBean bean = GsonUtils.fromJson(response, ReportBookBean.class);

                if (bean == null) {
                    ToastUtils.showToast(R.string.connect_error);

                    showLoadError();
                    return;
                }

                if (bean.getCode() != 0) {
                    ToastUtils.showToast(bean.getError_msg());
                    showLoadError();
                    return;
                }

                // The list is cleared and refilled from the response, and a null book list leaves
                // it empty. updateEmptyState then picks the empty state or the normal state.
                books.clear();
                if (bean.getBookInfos() != null) {
                    books.addAll(bean.getBookInfos());
                }
                adapter.notifyDataSetChanged();
                updateEmptyState();
            }

            @Override
            public void onFail(int requestType, Exception e) {
                if (recyclerView != null && !loadMore) {
                    recyclerView.refreshComplete();
                }

                if (loadMore && recyclerView != null) {
                    recyclerView.loadMoreComplete();
                }

                ToastUtils.showToast(R.string.connect_error);
                showLoadError();
            }
        });
    }


    /**
     * Loading type 2 is set when the list is empty, and reset clears the overlay once books exist.
     */
    private void updateEmptyState() {
        if (loadingView != null) {
            if (books.isEmpty()) {
                loadingView.setLoadingType(2);
            } else {
                loadingView.reset();
            }
        }
    }


    /**
     * Sets loading type 1 after any failed or rejected load; books keeps its previous contents.
     */
    private void showLoadError() {
        if (loadingView != null) {
            loadingView.setLoadingType(1);
        }
    }



    /**
     * A book already supported only gets a toast. Otherwise a support request is sent with the
     * book's id, and a null parse or non-zero code counts as failure. Success marks the book
     * supported and raises its count locally, e.g. 4 supporters become 5, without reloading the
     * list.
     */
    @Override
    public void onItemClick(View view, int position) {
        final BookInfo book = books.get(position);
        if (book != null) {
            if (book.isAlreadySupport()) {
                ToastUtils.showToast(R.string.already_up);
            } else {
                Map<String, String> params = UserPrefs.getInstance().getLoginParams();
                params.put("book_request_id", "" + book.getId());
                UploadService.getInstance().sendRequest(ApiUrls.SUPPORT_BOOK_REQUEST, params, new ResultCallback() {
                    @Override
                    public void onSuccess(int requestType, String response) {
                        BaseResult result = GsonUtils.fromJson(response, BaseResult.class);
                        if (result == null || result.getCode() != 0) {
                            ToastUtils.showToast(R.string.up_fail);
                            return;
                        }

                        ToastUtils.showToast(R.string.up_success);

                        book.setAlreadySupport(true);
                        book.setSupporterCount(book.getSupporterCount() + 1);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFail(int requestType, Exception e) {
                        ToastUtils.showToast(R.string.connect_error);
                    }
                });
            }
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
        // Every resume reloads the first page through refreshList, so data changed on another
        // screen appears on return.
        super.onResume();

        refreshList();
    }

    /**
     * Does nothing before initView has bound recyclerView; otherwise the view's refresh leads
     * through onRefresh to loadBooks(false).
     */
    public void refreshList() {
        if (recyclerView != null) {
            Logger.logError("refreshLast recyclerview = course = " + subject);
            recyclerView.refresh();
        }
    }

    @Override
    public void onDestroy() {
        // Dismisses the dialog if it is still showing and drops the reference before the fragment
        // goes away.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        super.onDestroy();
    }
}
