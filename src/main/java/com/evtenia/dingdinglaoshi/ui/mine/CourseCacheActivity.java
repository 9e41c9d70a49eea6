/*
 * Shows the courses stored in the local course table as a vertical list and opens a detail screen
 * for the tapped one. onCreate first wires the list view and adapter to courseList, then appends
 * the stored courses to that same list. A tap's position indexes courseList to pick the course to
 * open.
 */
package com.evtenia.dingdinglaoshi.ui.mine;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.CourseBriefAdapter;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.CourseDetailInfo;
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;
import com.evtenia.dingdinglaoshi.database.CourseDetailDao;
import com.evtenia.dingdinglaoshi.ui.live.CourseCacheDetailActivity;
import com.evtenia.dingdinglaoshi.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 缓存课程列表
 */
public class CourseCacheActivity extends BaseActivity implements ItemClickListener {
    private XRecyclerView recyclerView; // 列表
    private CourseBriefAdapter adapter;
    /**
     * Shared by the adapter, given it in initTitleBar, and by onItemClick, which looks up the
     * tapped course by position here.
     */
    private List<CourseDetailInfo> courseList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_cache);
        initTitleBar();
        // A null result from the DAO leaves courseList empty rather than failing.
        List<CourseDetailInfo> cacheLesson = CourseDetailDao.getInstance().getAll();
        if (cacheLesson != null) {
            courseList.addAll(cacheLesson);
        }
        Logger.logError("data = " + cacheLesson);
    }

    /**
     * Besides the title it builds the list, so it must run after setContentView, because
     * findViewById needs the inflated layout.
     */
    private void initTitleBar() {
        setTitleRes(R.string.course_cache);
        recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager manager = new LinearLayoutManager(recyclerView.getContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        // Pull-to-refresh and load-more are both turned off because every row comes from the local
        // table in one read.
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setPullRefreshEnabled(false);
        adapter = new CourseBriefAdapter(this, courseList);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(View v, int position) {
        // The click position is used directly as an index into courseList.
        CourseCacheDetailActivity.launch(this, courseList.get(position));
    }

}
