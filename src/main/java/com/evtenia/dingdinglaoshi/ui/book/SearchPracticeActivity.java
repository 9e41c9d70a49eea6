/*
 * Shows the chapters of the book passed in the intent and lets the user either open a chapter or
 * jump straight to a page number. onCreate reads the book, binds the views and loads the chapters
 * under parent_chapter 0; the results refill the chapters list that the adapter displays. Tapping
 * a chapter opens a further chapter list if the chapter has children, or its practice list
 * otherwise. The confirm button opens the practice list for the typed page.
 */
package com.evtenia.dingdinglaoshi.ui.book;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.SearchPracticeAdapter;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.BookInfo;
import com.evtenia.dingdinglaoshi.bean.ChapterInfo;
import com.evtenia.dingdinglaoshi.bean.ChapterListBean;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchPracticeActivity extends BaseActivity implements View.OnClickListener, ItemClickListener {

    /**
     * Read once in onCreate from the "book" extra that start adds. When it is missing, no title is
     * set, no chapters load and chapter taps do nothing.
     */
    private BookInfo book;

    private EditText searchEdit;
    private Button   confirmButton;
    private XRecyclerView recyclerView;

    private List<ChapterInfo> chapters = new ArrayList<>();
    private SearchPracticeAdapter adapter;

    public static void start(Activity context, BookInfo book) {
        Intent intent = new Intent(context, SearchPracticeActivity.class);
        intent.putExtra("book", book);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_practice);

        book = (BookInfo) getIntent().getSerializableExtra("book");

        initTitleBar();
        loadChapters();
    }


    private void initTitleBar() {
        if (null != book) {
            setTitle(book.getBookname());
        }

        searchEdit     = (EditText) findViewById(R.id.edit);
        confirmButton  = (Button)   findViewById(R.id.confirm);
        recyclerView   = (XRecyclerView) findViewById(R.id.recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setLaodingMoreProgressStyle(7);
        // Neither pull-to-refresh nor load-more is enabled; the list is filled only by
        // loadChapters.
        recyclerView.setPullRefreshEnabled(false);
        recyclerView.setLoadingMoreEnabled(false);

        adapter = new SearchPracticeAdapter(this, chapters);
        recyclerView.setAdapter(adapter);
        adapter.setClickListener(this);

        confirmButton.setOnClickListener(this);
        searchEdit.clearFocus();
    }

    private void loadChapters() {
        if (null != book) {
            Map<String, String> params = UserPrefs.getInstance().getLoginParams();
            // The book id and parent_chapter 0 select which chapters the server returns.
            params.put("book_id", "" + book.getId());
            params.put("parent_chapter", "0");

            UploadService.getInstance().sendRequest(ApiUrls.GET_CHILDERN_CHAPTERS, params, new ResultCallback() {
                @Override
                public void onSuccess(int requestType, String response) {
                    ChapterListBean bean = GsonUtils.fromJson(response, ChapterListBean.class);

                    if (null == bean) {
                        ToastUtils.showToast(R.string.connect_error);
                        return;
                    }

                    // A parse failure or non-zero code keeps the old list. Success replaces it,
                    // and a null chapter list leaves it empty.
                    if (bean.getCode() != 0) {
                        ToastUtils.showToast(bean.getError_msg());
                        return;
                    }

                    chapters.clear();
                    if (null != bean.getChilder_chapters()) {
                        chapters.addAll(bean.getChilder_chapters());
                    }

                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onFail(int requestType, Exception e) {
                    ToastUtils.showToast(R.string.connect_error);
                }
            });

        }
    }

    @Override
    public void onItemClick(View view, int position) {
        if (null != book) {
            ChapterInfo chapter = chapters.get(position);
            // has_child 1 opens another chapter list under this chapter's id; any other value
            // opens the practices for the chapter. Both screens get the title
            // "<chapter_name>：<chapter_title>".
            if (chapter.getHas_child() == 1) {
                //当前目录还有子目录
                String title = chapter.getChapter_name() + "：" + chapter.getChapter_title();
                ChapterListActivity.start(this, title, chapter.getId(), book);
            } else {
                String title = chapter.getChapter_name() + "：" + chapter.getChapter_title();
                PracticeListActivity.launchByChapter(this, book, chapter.getId(), title);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.confirm) {
            String pageStr = searchEdit.getText().toString().trim();
            if (TextUtils.isEmpty(pageStr)) {
                ToastUtils.showToast(R.string.need_page);
            } else {
                // Input that doesn't parse as an int falls back to page 1: "12" opens page 12,
                // while "12a" or a number too large for int opens page 1.
                int page = 1;
                try {
                    page = Integer.parseInt(pageStr);
                } catch (Exception ignored) {

                }
                PracticeListActivity.launchByPage(this, book, page);
            }
        }
    }

}
