/*
 * Shows the child chapters of one unit of a book and opens ChooseHomeworkActivity for the tapped
 * chapter. start packs the unit title, the BookInfo and the parent chapter id into a Bundle.
 * onCreate unpacks them, builds the list around an adapter over the chapters list, then requests
 * the children of parentId. The request callback refills that same list in place and notifies the
 * adapter, so the adapter and onItemClick read the same data.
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
 * 布置作业-章节列表页
 */
public class HomeworkChapterListActivity extends BaseActivity implements ItemClickListener {
    private String chapterTitle;
    private XRecyclerView recyclerView;
    private SearchPracticeAdapter adapter;
    /**
     * Owned by this activity and shared with the adapter. It is cleared and refilled in place,
     * never replaced, so the adapter keeps seeing the current contents.
     */
    private List<ChapterInfo> chapters;
    private BookInfo bookInfo;
    /**
     * Parent chapter whose children are loaded. It is 0 when the extra is missing, because
     * Bundle.getInt defaults to 0, and 0 is what the unit list sends for its first level.
     */
    private int parentId;

    public static void start(Activity from, String unitTitle, int id, BookInfo bookInfo) {
        Intent intent = new Intent(from, HomeworkChapterListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("name", unitTitle);
        bundle.putSerializable("book_info", bookInfo);
        bundle.putInt("parent_id", id);
        intent.putExtras(bundle);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapter_list);

        // Created before initTitleBar so the adapter is given a non-null list.
        chapters = new ArrayList<>();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            chapterTitle = bundle.getString("name");
            bookInfo = (BookInfo) bundle.getSerializable("book_info");
            parentId = bundle.getInt("parent_id");
        }
        initTitleBar();
        loadChapters();
    }

    private void initTitleBar() {
        // Without extras chapterTitle is null and the title is set to null.
        setTitle(chapterTitle);
        recyclerView = (XRecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setLaodingMoreProgressStyle(7);
        // Pull-to-refresh and load-more are both off, so the list is filled only by the single
        // loadChapters call in onCreate.
        recyclerView.setPullRefreshEnabled(false);
        recyclerView.setLoadingMoreEnabled(false);

        adapter = new SearchPracticeAdapter(this, chapters);
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    private void loadChapters() {
        // Without book info no request is sent and the list stays empty.
        if (bookInfo != null) {
            Map<String, String> params = UserPrefs.getInstance().getLoginParams();
            params.put("book_id", bookInfo.getId() + "");
            params.put("parent_chapter", parentId + "");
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
                        // A null child list is treated as empty: the list has already been
                        // cleared, so the screen shows nothing.
                        if (chapterListBean.getChilder_chapters() != null) {
                            chapters.addAll(chapterListBean.getChilder_chapters());
                        }
                        // Notified even when nothing was added, so rows from an earlier load
                        // disappear.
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
            // The click position is used directly as an index into chapters, so it relies on the
            // adapter reporting positions in that list's order.
            ChapterInfo chapterInfo = chapters.get(position);
            // Joins name and title with a full-width colon, e.g. "Unit 1" and "Numbers" become
            // "Unit 1：Numbers".
            String title = chapterInfo.getChapter_name() + "：" + chapterInfo.getChapter_title();
            ChooseHomeworkActivity.start(this, bookInfo, chapterInfo.getId(), title);
        }
    }
}
