/*
 * Shows the top-level chapters of one book passed in through the intent and sends taps deeper into
 * the chapter tree. The book arrives as a Serializable under "book_info"; without it the title is
 * empty, nothing loads and taps are ignored. Chapters are requested with parent_chapter 0 on every
 * onResume, so the list also reloads when the user comes back from a deeper screen. A chapter with
 * has_child 1 opens RecordThirdActivity with its id as the parent; any other chapter opens
 * RecordFourthActivity.
 */
package com.evtenia.dingdinglaoshi.ui.record;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.RecordChapterAdapter;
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
 * Description: 第二层级目录
 */

public class RecordSecondActivity extends BaseActivity implements ItemClickListener {

    private XRecyclerView recyclerView;

    private RecordChapterAdapter adapter;

    private BookInfo book;
    /**
     * Given to RecordChapterAdapter once; loadChapters refills this same list.
     */
    private List<ChapterInfo> chapters = new ArrayList<>();

    /**
     * The book is stored under "book_info", the key onCreate reads back.
     */
    public static void start(Activity activity, BookInfo bookInfo) {
        Intent intent = new Intent(activity, RecordSecondActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("book_info", bookInfo);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_second);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            book = (BookInfo) extras.getSerializable("book_info");
        }
        // Only sets up the title and list; the first load happens in onResume, which runs after
        // onCreate.
        initTitleBar();
    }

    private void initTitleBar() {
        setTitle(book == null ? "" : book.getBookname());
        recyclerView = (XRecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setLaodingMoreProgressStyle(7);
        // Pull-to-refresh and load-more are both off, so onResume is the only trigger for
        // loadChapters.
        recyclerView.setPullRefreshEnabled(false);
        recyclerView.setLoadingMoreEnabled(false);

        adapter = new RecordChapterAdapter(this, chapters);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Does nothing without a book. parent_chapter "0" asks for the book's root chapters, the level
     * RecordThirdActivity's parentId then descends from.
     */
    private void loadChapters() {
        if (book != null) {
            Map<String, String> map = UserPrefs.getInstance().getLoginParams();
            map.put("book_id", book.getId() + "");
            map.put("parent_chapter", "0");
            UploadService.getInstance().sendRequest(ApiUrls.GET_CHILDERN_CHAPTERS, map, new ResultCallback() {
                @Override
                public void onSuccess(int requestId, String response) {
                    ChapterListBean bean = GsonUtils.fromJson(response, ChapterListBean.class);
                    // On any error the previous chapters stay on screen and a message is
                    // shown.
                    if (bean == null) {
                        ToastUtils.showToast(R.string.connect_error);
                    } else if (bean.getCode() != 0) {
                        ToastUtils.showToast(bean.getError_msg());
                    } else {
                        // Success replaces the list wholesale; a null childer_chapters clears the
                        // screen.
                        chapters.clear();
                        if (bean.getChilder_chapters() != null) {
                            chapters.addAll(bean.getChilder_chapters());
                        }
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onFail(int requestId, Exception e) {
                    ToastUtils.showToast(R.string.connect_error);
                }
            });
        }
    }

    /**
     * The heading for the next screen joins chapter_name and chapter_title with a full-width
     * colon: a name "A" and title "B" give "A：B". has_child 1 means the chapter is opened as a
     * further level, and any other value goes straight to the fourth screen with the chapter id.
     */
    @Override
    public void onItemClick(View v, int position) {
        if (book != null) {
            ChapterInfo chapterInfo = chapters.get(position);
            if (chapterInfo.getHas_child() == 1) {
                String name=chapterInfo.getChapter_name() + "：" + chapterInfo.getChapter_title();
                RecordThirdActivity.start(this,name,
                        chapterInfo.getId(),book);
            } else {
                String title=chapterInfo.getChapter_name() + "：" + chapterInfo.getChapter_title();
                RecordFourthActivity.start(this, book, chapterInfo.getId(), title);
            }
        }
    }

    /**
     * Reloading here refreshes the chapters after every return from a screen opened on top.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadChapters();
    }
}
