/*
 * Lists the books for one subject and the host activity's grade that the user does not have yet.
 * Books the user ticks go into the activity's shared selection. initData takes the subject from
 * the fragment's arguments. initView wires the list, the retry on failure and the adapter, handing
 * the adapter the activity's selection list. loadBooks calls the not-my-book endpoint and refills
 * the books list in place. The fragment must sit inside ChooseBookActivity, since it casts
 * getActivity() to that class for the selection, the grade and count updates.
 */
package com.evtenia.dingdinglaoshi.ui.book;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.ChoosePracticeAdapter;
import com.evtenia.dingdinglaoshi.base.BaseFragment;
import com.evtenia.dingdinglaoshi.bean.BookInfo;
import com.evtenia.dingdinglaoshi.bean.NotBookListBean;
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
 * 选择书籍列表
 */
public class ChooseBookListFragment extends BaseFragment implements XRecyclerView.LoadingListener, ChoosePracticeAdapter.SelectionListener {

    /**
     * "全部" means no course filter; it also stays when no arguments are set.
     */
    private String subject = "全部";

    private LoadingDialog loadingDialog;
    private LoadingView loadingView;
    private XRecyclerView recyclerView;
    private ChoosePracticeAdapter adapter;

    private List<BookInfo> books = new ArrayList<>();

    /**
     * The subject goes into the arguments Bundle, which Android restores when it recreates the
     * fragment.
     */
    public static ChooseBookListFragment newInstance(String subject) {
        ChooseBookListFragment fragment = new ChooseBookListFragment();
        Bundle args = new Bundle();
        args.putString("subject", subject);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        if (getArguments() != null) {
            this.subject = getArguments().getString("subject");
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_choose_book;
    }

    @Override
    public void initView() {
        // Views come from contentView, the layout BaseFragment inflates from getLayoutResId.
        recyclerView = (XRecyclerView) contentView.findViewById(R.id.recycler_view);
        loadingView = (LoadingView) contentView.findViewById(R.id.loading_view);
        // The failure state's retry reloads the whole list.
        loadingView.setFailureOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBooks(false);
            }
        });

        loadingDialog = new LoadingDialog(getActivity());

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(recyclerView.getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setLaodingMoreProgressStyle(7);
        // Pull-to-refresh is on and load-more is off, so the list itself only ever calls
        // onRefresh.
        recyclerView.setPullRefreshEnabled(true);
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setLoadingListener(this);

        adapter = new ChoosePracticeAdapter(getActivity(), books);
        // The adapter works on the activity's live list, so ticks survive tab switches and are
        // shared across subjects.
        adapter.setSelectedBooks(((ChooseBookActivity) getActivity()).initTitleBar());
        adapter.setSelectionListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void loadData() {
        loadBooks(false);
    }

    public void refreshComplete() {
        // Guarded because the activity may call this before initView has created the list.
        if (recyclerView != null) {
            recyclerView.refresh();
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
    public void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Each tick or untick redraws the activity's selected-count label.
     */
    @Override
    public void onSelectionChanged() {
        ((ChooseBookActivity) getActivity()).updateSelectedCount();
    }

    private void loadBooks(boolean loadMore) {
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        // The course is sent only for a real subject; an empty subject or "全部" asks for all
        // courses.
        if (!TextUtils.isEmpty(subject) && !"全部".equals(subject)) {
            params.put("course", subject);
        }
        // The grade comes from the host activity. If that cast or call fails, the exception is
        // printed and the saved preference grade is sent instead.
        try {
            int grade = ((ChooseBookActivity) getActivity()).getGrade();
            params.put("grade", "" + grade);
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            params.put("grade", "" + UserPrefs.getInstance().getGradeInt());
        }

        UploadService.getInstance().sendRequest(ApiUrls.NOT_MY_BOOK_LIST, params, new ResultCallback() {
            @Override
            public void onSuccess(int requestCode, String response) {
                // The refresh spinner is stopped first on success and on failure, so it never
                // keeps spinning after a response.
                if (recyclerView != null) {
                    recyclerView.refreshComplete();
                }
                NotBookListBean result = GsonUtils.fromJson(response, NotBookListBean.class);
                if (result == null) {
                    ToastUtils.showToast(R.string.connect_error);
                    showLoadFailure();
                } else if (result.getCode() != 0) {
                    ToastUtils.showToast(result.getError_msg());
                    showLoadFailure();
                } else {

                    // Cleared first so reloads don't duplicate rows; a null book list ends as an
                    // empty list and shows the empty state.
                    books.clear();
                    if (result.getNot_my_book_list() != null) {
                        books.addAll(result.getNot_my_book_list());
                    }
                    adapter.notifyDataSetChanged();
                    updateEmptyState();
                }
            }

            @Override
            public void onFail(int requestCode, Exception e) {
                if (recyclerView != null) {
                    recyclerView.refreshComplete();
                }
                ToastUtils.showToast(R.string.connect_error);
                showLoadFailure();
            }
        });
    }

    /**
     * Shows type 2 when no books came back, otherwise clears the loading view so the list shows.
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
     * Type 1 is the failure state, whose click listener retries the load.
     */
    private void showLoadFailure() {
        if (loadingView != null) {
            loadingView.setLoadingType(1);
        }
    }

}
