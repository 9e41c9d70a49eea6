/*
 * Lists the top-level units of a book as the first step of choosing homework. A tapped unit goes
 * either to its chapter list or straight to ChooseHomeworkActivity. start passes only the
 * BookInfo. onCreate reads it, builds the list over the chapters list, then requests the children
 * of parent chapter 0. HomeworkChapterListActivity uses the same endpoint and adapter with the
 * tapped unit's id as parent, so the two screens differ mainly in the parent id sent and the
 * has_child branch on click.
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
 * 布置作业-单元列表页
 */
public class HomeworkUnitListActivity extends BaseActivity implements ItemClickListener {
    private XRecyclerView recyclerView;
    private SearchPracticeAdapter adapter;
    /**
     * Shared with the adapter and refilled in place by loadUnits, so onItemClick indexes the same
     * data the list shows.
     */
    private List<ChapterInfo> chapters;
    private BookInfo bookInfo;

    public static void start(Activity from, BookInfo bookInfo) {
        Intent intent = new Intent(from, HomeworkUnitListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("book_info", bookInfo);
        intent.putExtras(bundle);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapter_list);
        chapters = new ArrayList<>();
        if (getIntent().getExtras() != null) {
            // Without extras bookInfo stays null: no title is set, no request is sent and clicks
            // are ignored.
            bookInfo = (BookInfo) getIntent().getExtras().getSerializable("book_info");
        }
        initTitleBar();
        loadUnits();
    }

    private void initTitleBar() {
        if (bookInfo != null) {
            setTitle(bookInfo.getBookname());
        }
        recyclerView = (XRecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Only the list is configured here; pull-to-refresh and load-more are disabled, so units
        // load once per onCreate.
        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setLaodingMoreProgressStyle(7);
        recyclerView.setPullRefreshEnabled(false);
        recyclerView.setLoadingMoreEnabled(false);
        adapter = new SearchPracticeAdapter(this, chapters);
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    private void loadUnits() {
        if (bookInfo != null) {
            Map<String, String> params = UserPrefs.getInstance().getLoginParams();
            params.put("book_id", bookInfo.getId() + "");
            // Parent chapter 0 is sent for this first level. The chapter screen sends the tapped
            // unit's id instead.
            params.put("parent_chapter", "0");
            UploadService.getInstance().sendRequest(ApiUrls.GET_CHILDERN_CHAPTERS, params, new ResultCallback() {
                @Override
                public void onSuccess(int requestId, String response) {
                    ChapterListBean chapterListBean = GsonUtils.fromJson(response, ChapterListBean.class);
                    if (chapterListBean == null) {
                        ToastUtils.showToast(R.string.connect_error);
                        return;
                    }
                    if (chapterListBean.getCode() == 0) {
                        chapters.clear();
                        // A null child list leaves the cleared list empty.
                        if (chapterListBean.getChilder_chapters() != null) {
                            chapters.addAll(chapterListBean.getChilder_chapters());
                        }
                        // Notified after the clear as well, so an empty reply still removes old
                        // rows.
                        adapter.notifyDataSetChanged();

                    } else {
                        //加载失败
                        ToastUtils.showToast(chapterListBean.getError_msg());
                    }
                }

                @Override
                public void onFail(int requestId, Exception ex) {
                    ToastUtils.showToast(R.string.connect_error);
                    //加载失败
                }
            });
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        if (bookInfo != null) {
            ChapterInfo chapterInfo = chapters.get(position);
            // has_child 1 opens the next level. Any other value sends the unit's own id to
            // ChooseHomeworkActivity.
            if (chapterInfo.getHas_child() == 1) {
                // Built as chapter name, full-width colon, title, e.g. "Unit 2：Shapes", and used
                // as the next screen's title.
                String name = chapterInfo.getChapter_name() + "：" + chapterInfo.getChapter_title();
                HomeworkChapterListActivity.start(this, name, chapterInfo.getId(), bookInfo);
            } else {
                String title = chapterInfo.getChapter_name() + "：" + chapterInfo.getChapter_title();
                ChooseHomeworkActivity.start(this, bookInfo, chapterInfo.getId(), title);
            }

        }
    }
}
