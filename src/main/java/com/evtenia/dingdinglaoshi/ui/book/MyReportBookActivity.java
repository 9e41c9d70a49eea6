/*
 * Lists the book requests the user has reported and lets them upvote ("support") one. onCreate
 * sets up the pull-to-refresh list and then calls onRefresh directly for the first load. onRefresh
 * fetches MY_BOOK_REQUEST_LIST and replaces the contents of bookList, which the adapter shares.
 * Tapping an item posts SUPPORT_BOOK_REQUEST for that book, and on success updates the item
 * locally instead of reloading the list.
 */
package com.evtenia.dingdinglaoshi.ui.book;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.ReportBookAdapter;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.BaseResult;
import com.evtenia.dingdinglaoshi.bean.BookInfo;
import com.evtenia.dingdinglaoshi.bean.MyReportBookBean;
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyReportBookActivity extends BaseActivity implements XRecyclerView.LoadingListener, ItemClickListener {
    private XRecyclerView recyclerView;
    private ReportBookAdapter adapter;
    /**
     * The same list instance is handed to ReportBookAdapter, so it is always changed in place
     * (clear/addAll) and followed by notifyDataSetChanged rather than replaced.
     */
    private List<BookInfo> bookList = new ArrayList<>();

    /**
     * 启动该Activity
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, MyReportBookActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_report_book);

        // The adapter must exist before onRefresh runs, because its success callback calls
        // adapter.notifyDataSetChanged.
        initRecyclerView();

        // 加载数据
        onRefresh();
    }

    private void initRecyclerView() {
        // 设置标题
        setTitleRes(R.string.my_report_book);

        recyclerView = (XRecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager manager = new LinearLayoutManager(recyclerView.getContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);

        //设置刷新样式
        recyclerView.setRefreshProgressStyle(22);
        //设置加载更多样式
        recyclerView.setLaodingMoreProgressStyle(7);
        recyclerView.setPullRefreshEnabled(true);
        // Load-more is disabled, which is why onLoadMore() is empty.
        recyclerView.setLoadingMoreEnabled(false);
        //设置刷新监听
        recyclerView.setLoadingListener(this);

        adapter = new ReportBookAdapter(this, bookList);
        adapter.setListener(this);
        //为recyclerView设置adapter
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(View v, int pos) {
        // pos indexes straight into bookList, so it assumes the adapter reports positions in
        // bookList order.
        final BookInfo bookInfo = bookList.get(pos);
        if (bookInfo != null) {
            // An item already supported only gets a toast; no request is sent, so each user can
            // add at most one support per item from this screen.
            if(bookInfo.isAlreadySupport()) {
                ToastUtils.showToast(R.string.already_up);
            } else {
                Map<String, String> map = UserPrefs.getInstance().getLoginParams();
                // The id is sent as a string, e.g. book 42 is posted as book_request_id=42 along
                // with the login parameters.
                map.put("book_request_id", "" + bookInfo.getId());
                UploadService.getInstance().sendRequest(ApiUrls.SUPPORT_BOOK_REQUEST, map, new ResultCallback() {
                    @Override
                    public void onSuccess(int functionId, String response) {
                        // json转为BaseResult对象
                        BaseResult result = GsonUtils.fromJson(response, BaseResult.class);
                        // An unparseable response (null) and any non-zero code are both shown as a
                        // generic support failure, without the server's message.
                        if (result == null || result.getCode() != 0) {
                            ToastUtils.showToast(R.string.up_fail);
                        } else {
                            ToastUtils.showToast(R.string.up_success);
                            // On success the item is marked supported and its counter bumped by
                            // one locally, e.g. 7 becomes 8. The next tap then takes the
                            // already-supported branch without another request.
                            bookInfo.setAlreadySupport(true);
                            bookInfo.setSupporterCount(bookInfo.getSupporterCount()+1);
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFail(int functionId, Exception e) {
                        ToastUtils.showToast(R.string.connect_error);
                    }
                });
            }
        }
    }

    @Override
    public void onRefresh() {
        // Only the login parameters are sent; the server decides which requests belong to this
        // user.
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        UploadService.getInstance().sendRequest(ApiUrls.MY_BOOK_REQUEST_LIST, map, new ResultCallback() {
            @Override
            public void onSuccess(int functionId, String response) {
                // refreshComplete is called first on both success and failure so the
                // pull-to-refresh spinner always stops, whatever the response contains.
                if (recyclerView != null) {
                    recyclerView.refreshComplete();
                }
                // json转为MyReportBookBean对象
                MyReportBookBean result = GsonUtils.fromJson(response, MyReportBookBean.class);
                // Three outcomes: null parse gives a connection-error toast, a non-zero code shows
                // the server's error_msg, and only code 0 replaces the list.
                if (result == null) {
                    ToastUtils.showToast(R.string.connect_error);
                }
                // 解析后返回码非0（即失败）
                else if (result.getCode() != 0) {
                    ToastUtils.showToast(result.getError_msg());
                } else {
                    // The list is cleared before adding, so a successful response with no book
                    // list leaves the screen empty rather than showing stale items.
                    bookList.clear();
                    if (result.getBookInfos() != null) {
                        bookList.addAll(result.getBookInfos());
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFail(int functionId, Exception e) {
                if (recyclerView != null) {
                    recyclerView.refreshComplete();
                }
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    @Override
    public void onLoadMore() {
    }
}
