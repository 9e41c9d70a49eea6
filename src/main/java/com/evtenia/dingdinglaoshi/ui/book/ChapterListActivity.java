/*
 * Shows the child chapters under one chapter of a book and opens the practice list for the chapter
 * the user taps. start puts the book name, the parent chapter id and the book into the intent, and
 * onCreate reads them back before it builds the list. The adapter is given the chapters list
 * itself. loadChapters asks the server for the children of parentId, and its callback refills that
 * same list in place, then notifies the adapter. A tap looks up the chapter by its position in
 * that list and passes it on with the book.
 */
package com.evtenia.dingdinglaoshi.ui.book;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.SearchPracticeAdapter;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.BookInfo;
import com.evtenia.dingdinglaoshi.bean.ChapterInfo;
import com.evtenia.dingdinglaoshi.bean.ChapterListBean;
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

/**
 * 选择章节页面
 */
public class ChapterListActivity extends BaseActivity implements ItemClickListener {

    /**
     * The next three fields are filled by initIntent from the extras that start writes.
     */
    private String bookName;
    /**
     * The chapter whose children are requested; 0 if the extra is missing.
     */
    private int parentId;
    private BookInfo book;

    private XRecyclerView recyclerView;
    private SearchPracticeAdapter adapter;

    /**
     * The adapter's backing list, so it is cleared and refilled rather than reassigned; a new list
     * would leave the adapter showing the old one.
     */
    private List<ChapterInfo> chapters = new ArrayList<>();

    /**
     * The extra keys here must match the ones initIntent reads; the book travels as a
     * Serializable, which initIntent casts back to BookInfo.
     */
    public static void start(Activity context, String bookName, int parentId, BookInfo book) {
        Intent intent = new Intent(context, ChapterListActivity.class);
        intent.putExtra("name", bookName);
        intent.putExtra("id", parentId);
        intent.putExtra("book", book);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapter_list);

        // Must run first, because initTitleBar uses bookName as the title.
        initIntent();

        initTitleBar();

        // Runs after initTitleBar, so the adapter exists when the response callback calls
        // notifyDataSetChanged.
        loadChapters();
    }

    private void initIntent() {
        Intent intent = getIntent();
        bookName = intent.getStringExtra("name");
        parentId = intent.getIntExtra("id", 0);
        book = (BookInfo) intent.getSerializableExtra("book");
    }

    private void initTitleBar() {
        setTitle(bookName);

        recyclerView = (XRecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Pull-to-refresh and load-more are both turned off, so the list is only filled by the
        // single request in loadChapters.
        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setLaodingMoreProgressStyle(7);
        recyclerView.setPullRefreshEnabled(false);
        recyclerView.setLoadingMoreEnabled(false);

        adapter = new SearchPracticeAdapter(this, chapters);
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    private void loadChapters() {
        // Without a book no request is sent and the list stays empty.
        if (book != null) {
            Map<String, String> params = UserPrefs.getInstance().getLoginParams();
            // Ids are sent as strings, for example book id 12 with parent 3 sends book_id "12" and
            // parent_chapter "3".
            params.put("book_id", "" + book.getId());
            params.put("parent_chapter", "" + parentId);
            UploadService.getInstance().sendRequest(ApiUrls.GET_CHILDERN_CHAPTERS, params, new ResultCallback() {
                @Override
                public void onSuccess(int requestCode, String response) {
                    ChapterListBean result = GsonUtils.fromJson(response, ChapterListBean.class);
                    // A response that does not parse is reported like a connection failure; a
                    // nonzero code shows the server's own message and leaves the list unchanged.
                    if (result == null) {
                        ToastUtils.showToast(R.string.connect_error);
                    } else if (result.getCode() != 0) {
                        ToastUtils.showToast(result.getError_msg());
                    } else {

                        // Clearing first keeps a repeated load from duplicating rows; a null child
                        // list leaves the list empty.
                        chapters.clear();
                        if (result.getChilder_chapters() != null) {
                            chapters.addAll(result.getChilder_chapters());
                        }
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onFail(int requestCode, Exception e) {
                    ToastUtils.showToast(R.string.connect_error);
                }
            });
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // The practice list needs the book, so taps do nothing when it is missing; null entries
        // are skipped as well.
        if (book != null) {
            ChapterInfo info = chapters.get(position);
            if (info != null) {
                PracticeListActivity.launchByChapter(this, book, info.getId(), info.getChapter_title());
            }
        }
    }

}
