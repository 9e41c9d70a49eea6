/*
 * Shows one level of a book's chapter tree below a given parent chapter, using the same layout and
 * adapter as RecordSecondActivity. The title, book and parent id come from the intent extras.
 * Chapters are fetched on every onResume with parent_chapter set to that parent id. A tapped
 * chapter with has_child 1 starts another instance of this activity one level deeper, so each
 * level stacks its own screen. Any other chapter opens RecordFourthActivity.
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
 * 章节详情页
 * ---- 第三层目录
 */

public class RecordThirdActivity extends BaseActivity implements ItemClickListener {

    private XRecyclerView recyclerView;

    private RecordChapterAdapter adapter;

    private BookInfo book;
    private List<ChapterInfo> chapters = new ArrayList<>();
    private int parentId;
    private String title;

    /**
     * The extras keys "name", "book_info" and "parent_id" must match the ones onCreate reads.
     */
    public static void start(Activity activity, String title, int parentId, BookInfo bookInfo) {
        Intent intent = new Intent(activity, RecordThirdActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("name", title);
        bundle.putSerializable("book_info", bookInfo);
        bundle.putInt("parent_id", parentId);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the second screen's layout, so the same recycler_view id is looked up.
        setContentView(R.layout.activity_record_second);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            title = extras.getString("name");
            book = (BookInfo) extras.getSerializable("book_info");
            // Bundle.getInt returns 0 when the key is missing, and loadChapters would then request
            // the root level.
            parentId = extras.getInt("parent_id");
        }

        initTitleBar();
    }

    private void initTitleBar() {
        // The title comes straight from the "name" extra and is null if no extras were passed.
        setTitle(title);
        recyclerView = (XRecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setLaodingMoreProgressStyle(7);
        recyclerView.setPullRefreshEnabled(false);
        recyclerView.setLoadingMoreEnabled(false);

        adapter = new RecordChapterAdapter(this, chapters);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Same request as RecordSecondActivity except that parent_chapter is this screen's parentId,
     * for example "12" for the children of chapter 12. Nothing is sent without a book.
     */
    private void loadChapters() {
        if (book != null) {
            Map<String, String> map = UserPrefs.getInstance().getLoginParams();
            map.put("book_id", book.getId() + "");
            map.put("parent_chapter", parentId + "");
            UploadService.getInstance().sendRequest(ApiUrls.GET_CHILDERN_CHAPTERS, map, new ResultCallback() {
                @Override
                public void onSuccess(int requestId, String response) {
                    ChapterListBean bean = GsonUtils.fromJson(response, ChapterListBean.class);
                    // On any error the previous chapters stay visible and a message is
                    // shown.
                    if (bean == null) {
                        ToastUtils.showToast(R.string.connect_error);
                    } else if (bean.getCode() != 0) {
                        ToastUtils.showToast(bean.getError_msg());
                    } else {
                        // On success the list is replaced in full, and a null childer_chapters
                        // leaves it empty.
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
     * A chapter that has children pushes a new instance of this activity with that chapter's id as
     * its parent, so a chapter three levels deep puts two of these screens on the stack. A leaf
     * opens RecordFourthActivity with the joined "name：title" heading.
     */
    @Override
    public void onItemClick(View v, int position) {
        if (book != null) {
            ChapterInfo chapterInfo = chapters.get(position);
            if (chapterInfo.getHas_child() == 1) {
                String name=chapterInfo.getChapter_name() + "：" + chapterInfo.getChapter_title();
                start(this, name,
                        chapterInfo.getId(), book);
            } else {
                String title=chapterInfo.getChapter_name() + "：" + chapterInfo.getChapter_title();
                RecordFourthActivity.start(this, book, chapterInfo.getId(), title);
            }
        }
    }

    /**
     * Loading in onResume also refreshes this level after returning from a deeper level or from
     * the fourth screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadChapters();
    }
}
