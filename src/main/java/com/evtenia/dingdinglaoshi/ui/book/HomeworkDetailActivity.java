/*
 * Displays an assignment's book pages in a vertical list, passing the assignment's exam ids to the
 * adapter, and marks the assignment read for non-teachers. onCreate copies the exam ids and pages
 * out of the AssignmentInfo extra. An exam that crosses onto the following page is first copied
 * into that page's exam list with its vertical offset shifted. A scroll listener tracks the last
 * visible page, highlights that page's cross-page part and dims the page before it. The listener
 * is removed in onDestroy.
 */
package com.evtenia.dingdinglaoshi.ui.book;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.BookPageAdapter;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.AssignmentInfo;
import com.evtenia.dingdinglaoshi.bean.BookPageInfo;
import com.evtenia.dingdinglaoshi.bean.ExamInfo;
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.DensityUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.HomeWorkFrameLayout;
import com.evtenia.dingdinglaoshi.view.LoadingView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 作业详情页面
 *
 */
public class HomeworkDetailActivity extends BaseActivity implements ItemClickListener {

    private RecyclerView recyclerView;
    private LoadingView loadingView;
    private BookPageAdapter adapter;
    private AssignmentInfo assignment;

    /**
     * Filled in onCreate before initTitleBar hands the same list to BookPageAdapter.
     */
    private List<BookPageInfo> pages = new ArrayList<>();
    private List<Integer> examIds = new ArrayList<>();

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            onPageScrolled(layoutManager);
        }
    };
    /**
     * Last visible adapter position already handled. -1 means no scroll callback has acted yet.
     */
    private int lastPosition = -1;

    /**
     * Acts only when the last visible position changes. On the first change away from position 0
     * it only dims the page before. Otherwise it highlights the new last page and dims the one
     * before it, e.g. moving from 2 to 3 highlights 3 and dims 2.
     */
    private void onPageScrolled(LinearLayoutManager layoutManager) {
        int lastPo = layoutManager.findLastVisibleItemPosition();
        if(lastPosition != lastPo) {
            if(lastPosition == -1 && lastPo != 0) {
                lastPosition = lastPo;
                hidePreviousPage(layoutManager, lastPo);
            } else {
                lastPosition = lastPo;
                try {
                    // findViewByPosition returns null for a position without an attached view. The
                    // resulting exception is caught and printed, so that page is simply skipped.
                    View view = layoutManager.findViewByPosition(lastPo);
                    HomeWorkFrameLayout pageFrameLayout = view.findViewById(R.id.fl_page);
                    pageFrameLayout.highlightCrossPage();
                    hidePreviousPage(layoutManager, lastPo);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
    }

    private void hidePreviousPage(LinearLayoutManager layoutManager, int lastPo) {
        // Position 0 has no previous page to dim.
        if (lastPo - 1 >= 0) {
            try {
                View view = layoutManager.findViewByPosition(lastPo - 1);
                HomeWorkFrameLayout prePageFrameLayout = view.findViewById(R.id.fl_page);
                prePageFrameLayout.dimCrossPage();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    public static void start(Activity activity, AssignmentInfo assignment) {
        Intent intent = new Intent(activity, HomeworkDetailActivity.class);
        intent.putExtra("info", assignment);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homework_detail);
        assignment = (AssignmentInfo) getIntent().getSerializableExtra("info");
        if (assignment != null) {
            if (assignment.getExam_id_list() != null) {
                examIds.addAll(assignment.getExam_id_list());
            }
            List<BookPageInfo> examInfos = assignment.getExam_pages();
            if (examInfos != null && !examInfos.isEmpty()) {
                int size = examInfos.size();
                for (int i = 0; i < size; i++) {
                    BookPageInfo info = examInfos.get(i);
                    // The last page is skipped because there is no following page to carry its
                    // cross-page exam onto.
                    if (info.getCrosspage_exam() != null && i != size - 1) {
                        BookPageInfo nextPage = examInfos.get(i + 1);
                        // A new ExamInfo is built from the crossing exam and marked as not
                        // crossing, so the next page draws it as an ordinary item.
                        ExamInfo examInfo = new ExamInfo(info.getCrosspage_exam());
                        examInfo.setCrosspage(0);
                        List<Integer> upleft = examInfo.getUpleft();
                        if (upleft != null && upleft.size() > 1) {
                            // The second coordinate is moved up by the current page's height plus
                            // 6dp. For example, 1300 on a 1200-pixel page at 3x density gives 1300
                            // - 1200 - 18 = 82.
                            upleft.set(1, upleft.get(1) - info.getHeight() - DensityUtils.dpToPx(6.0F));
                        }
                        // Pages without exams get a list created so the carried item can be added.
                        if (nextPage.getExam_list() == null) {
                            nextPage.setExam_list(new ArrayList<>());
                        }
                        nextPage.getExam_list().add(examInfo);
                    }
                }
                // Added only after the adjustment loop, so the adapter sees the carried exams.
                pages.addAll(examInfos);
            }
        }

        initTitleBar();
        // Runs after the UI is built and never blocks it.
        markAsRead();
    }

    private void initTitleBar() {
        setTitleRes(R.string.homework_detail);
        recyclerView = findViewById(R.id.recycler_view);
        loadingView = findViewById(R.id.loading_view);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addOnScrollListener(scrollListener);

        adapter = new BookPageAdapter(this, pages, examIds);
        adapter.setItemClickListener(this);
        adapter.setTransformed(assignment.getCopyright_status() == 0);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(View view, int position) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(recyclerView != null) {
            if(scrollListener != null) {
                // Removing the listener and nulling the field stops further scroll callbacks from
                // reaching this activity after destruction.
                recyclerView.removeOnScrollListener(scrollListener);
                scrollListener = null;
            }
        }
    }

    private void markAsRead() {
        // Skipped when there is no assignment, when already_read is 1, or for a teacher account.
        if (assignment == null || assignment.getAlready_read() == 1 ||
                UserPrefs.getInstance().isTeacher())
            return;
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("assignment_id", assignment.getId() + "");
        // Sent with no callback, so a failure is not reported and the local already_read flag is
        // not updated.
        UploadService.getInstance().sendRequest(ApiUrls.READ_ASSIGNMENT, params, null);
    }
}
