/*
 * Lets the teacher pick exercises from the pages of one book chapter and send their ids on to
 * homework setup. start passes the book, chapter id and title as extras; onCreate reads them,
 * initTitleBar wires the list, adapter, buttons and scroll listener, then loadPages fetches the
 * chapter's pages. onPagesLoaded copies each cross-page exercise onto the next page and builds the
 * page-number range used by the picker and the page label. Choices come back through the adapter's
 * callbacks, which keep selectedExams and the page frames in step, while the scroll listener
 * completes picker jumps and highlights the last visible page.
 */
package com.evtenia.dingdinglaoshi.ui.book;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bigkoo.pickerview.OptionsPickerView;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.velmenex.imagesharelib.ImagePagerActivity;
import com.velmenex.imagesharelib.ImagePagerSplicingActivity;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.ChooseHomeworkAdapter;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.BaseImageInfo;
import com.evtenia.dingdinglaoshi.bean.BookInfo;
import com.evtenia.dingdinglaoshi.bean.BookPageBean;
import com.evtenia.dingdinglaoshi.bean.BookPageInfo;
import com.evtenia.dingdinglaoshi.bean.ExamInfo;
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.DensityUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.LoadingView;
import com.evtenia.dingdinglaoshi.view.PageChooseFrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 选择作业
 */
public class ChooseHomeworkActivity extends BaseActivity implements View.OnClickListener,
        ChooseHomeworkAdapter.ExamChangeListener, ItemClickListener {
    private BookInfo bookInfo;
    private String title;
    private int chapterId;

    /**
     * Built on the first switch-page tap after pages exist, and filled from pageNumbers at that
     * moment.
     */
    private OptionsPickerView<Integer> pagePicker;
    /**
     * Consecutive page numbers from firstPageNumber, one per loaded page; subtracting
     * firstPageNumber from a picked number gives the list position.
     */
    private ArrayList<Integer> pageNumbers = new ArrayList<>();

    private RecyclerView recyclerView;
    private TextView titleView;
    private Button chooseButton;
    private LoadingView loadingView;

    private TextView pageView;
    private TextView switchPageView;
    /**
     * Page numbers of the first and last loaded pages, shown in the page label; both 0 until pages
     * arrive.
     */
    private int firstPageNumber = 0;
    private int lastPageNumber = 0;

    private List<BookPageInfo> pageList = new ArrayList<>();
    /**
     * Exercises ticked so far, in the order chosen; shared with the adapter and turned into ids by
     * the choose button.
     */
    private List<ExamInfo> selectedExams = new ArrayList<>();
    private ChooseHomeworkAdapter adapter;
    /**
     * Set when a picker jump targets a page below the visible rows; the next onScrolled then
     * aligns that page's top with the list's top.
     */
    private boolean pendingScroll = false;
    private int targetPosition = 0;

    /**
     * Last visible position seen by checkLastVisiblePage; -1 until the first scroll event, so the
     * first pass can be told apart.
     */
    private int lastVisiblePosition = -1;
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int firstPosition = layoutManager.findFirstVisibleItemPosition();
            // 设置当前页码信息
            pageView.setText((firstPageNumber + firstPosition) + "/(" + firstPageNumber + "~" + lastPageNumber + ") 共" + pageList.size() + "页");

            // scrollToPositionWithOffset only brought the target into layout; its child index is
            // its position minus the first visible position, and scrolling by that child's top
            // puts it flush at the top. The flag is cleared first so the scrollBy's own onScrolled
            // does not repeat this.
            if (pendingScroll) {
                pendingScroll = false;
                int subPosition = targetPosition - layoutManager.findFirstVisibleItemPosition();
                if (subPosition >= 0 && subPosition < recyclerView.getChildCount()) {
                    View child = recyclerView.getChildAt(subPosition);
                    int top = child.getTop();
                    recyclerView.scrollBy(0, top);
                }
            }

            // 判断最后面题目
            checkLastVisiblePage(layoutManager);
        }
    };

    /**
     * Acts only when the last visible position changes. On the first change, unless that position
     * is 0, it only dims the page above; after that it highlights the last visible page's frame
     * and dims the one before it. Exceptions, such as a null view for a position not laid out, are
     * logged and skipped.
     */
    private void checkLastVisiblePage(LinearLayoutManager layoutManager) {
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        if (lastVisiblePosition != lastVisibleItemPosition) {
            if (lastVisiblePosition == -1 && lastVisibleItemPosition != 0) {
                // 第一次dim
                lastVisiblePosition = lastVisibleItemPosition;
                releasePreviousPage(layoutManager, lastVisibleItemPosition);
            } else {
                // 高亮当前页
                lastVisiblePosition = lastVisibleItemPosition;
                try {
                    // findViewByPosition returns null for positions not currently laid out; the
                    // resulting NullPointerException ends in the catch below.
                    View lastChild = layoutManager.findViewByPosition(lastVisiblePosition);
                    PageChooseFrameLayout pageFrameLayout = (PageChooseFrameLayout) lastChild.findViewById(R.id.fl_page);
                    pageFrameLayout.highlightCrossPageFrame();

                    // 取消上一页高亮
                    releasePreviousPage(layoutManager, lastVisibleItemPosition);

                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
    }

    /**
     * Dims the cross-page frame of the row just above the given position; position 0 has no such
     * row and is skipped.
     */
    private void releasePreviousPage(LinearLayoutManager layoutManager, int lastVisibleItemPosition) {
        // 取消上一页高亮
        int previousPosition = lastVisibleItemPosition - 1;
        if (previousPosition >= 0) {
            try {
                View beforeLastChild = layoutManager.findViewByPosition(previousPosition);
                PageChooseFrameLayout prePageFrameLayout = (PageChooseFrameLayout) beforeLastChild.findViewById(R.id.fl_page);
                prePageFrameLayout.dimCrossPageFrame();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * The extra keys must match those read in onCreate; BookInfo travels as a Serializable.
     */
    public static void start(Activity activity, BookInfo bookInfo, int chapterId, String title) {
        Intent intent = new Intent(activity, ChooseHomeworkActivity.class);
        Bundle args = new Bundle();
        args.putSerializable("book_info", bookInfo);
        args.putInt("chapter_id", chapterId);
        args.putString("name", title);
        intent.putExtras(args);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_homework);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            bookInfo = (BookInfo) extras.getSerializable("book_info");
            chapterId = extras.getInt("chapter_id");
            title = extras.getString("name");
        }
        // Views and adapter must exist before loadPages, whose callback notifies the adapter.
        initTitleBar();
        loadPages();
    }

    /**
     * Item clicks are registered on the adapter but need no action here.
     */
    @Override
    public void onItemClick(View v, int position) {

    }

    @Override
    public void onExamChosen(ExamInfo examInfo, int position) {
        // contains uses ExamInfo's equals, so choosing the same exercise again adds no second
        // entry and the count stays right.
        if (!selectedExams.contains(examInfo)) {
            selectedExams.add(examInfo);
        }
        titleView.setText("已选择" + selectedExams.size() + "题");

        // 勾选当前页面
        try {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            // The frame at position + 1 is updated in place instead of rebinding the row; if that
            // row is off screen the lookup gives null and the exception is only logged.
            View child = layoutManager.findViewByPosition(position + 1);
            PageChooseFrameLayout pageFrameLayout = (PageChooseFrameLayout) child.findViewById(R.id.fl_page);
            pageFrameLayout.setExamChosen(examInfo, true);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void onExamUnchosen(ExamInfo examInfo, int position) {
        // Removing an exercise that is not in the list changes nothing, but the count and frame
        // are still refreshed.
        selectedExams.remove(examInfo);
        titleView.setText("已选择" + selectedExams.size() + "题");

        // 取消勾选当前页面
        try {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            View child = layoutManager.findViewByPosition(position + 1);
            PageChooseFrameLayout pageFrameLayout = (PageChooseFrameLayout) child.findViewById(R.id.fl_page);
            pageFrameLayout.setExamChosen(examInfo, false);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void onExamDetailClick(ExamInfo examInfo) {
        if (examInfo != null) {
            List<BaseImageInfo> image = examInfo.getImage();
            if (image != null && !image.isEmpty()) {
                // With two or more images only the first two full-size URLs are shown joined; with
                // one, its small URL is passed next to the full one.
                if (image.size() > 1) {
                    // 拼接显示
                    String url = image.get(0).getImgurl();
                    String url2 = image.get(1).getImgurl();
                    ImagePagerSplicingActivity.start(this, new String[]{url}, new String[]{url2}, true);
                } else {
                    // 单张显示
                    ImagePagerActivity.start(this, new String[]{image.get(0).getImgsmallurl()},
                            new String[]{image.get(0).getImgurl()}, true);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_choose) {
            // Nothing is sent until at least one exercise is chosen; otherwise the book id and the
            // selected ids, serialised to JSON by GsonUtils, go to HomeWorkSettingActivity.
            if (selectedExams.isEmpty()) {
                ToastUtils.showToast(R.string.please_choose_practice);
            } else {
                ArrayList<Integer> integers = getSelectedIds();
                HomeWorkSettingActivity.start(this, bookInfo.getId(), GsonUtils.toJson(integers));
            }
        } else if (v.getId() == R.id.tv_switch_page) {
            // 切换页面
            if (pageList.isEmpty()) {
                ToastUtils.showToast(R.string.no_page_can_choose);
            } else {
                // Built once and reused for later taps.
                if (pagePicker == null) {
                    initPagePicker();
                }
                pagePicker.show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (recyclerView != null && scrollListener != null) {
            // The scroll listener is removed and dropped, and the picker dismissed, so neither
            // outlives the activity.
            recyclerView.removeOnScrollListener(scrollListener);
            scrollListener = null;
        }
        if (pagePicker != null) {
            pagePicker.dismiss();
            pagePicker = null;
        }
    }

    private void initTitleBar() {
        setTitle(title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        loadingView = (LoadingView) findViewById(R.id.loading_view);
        titleView = (TextView) findViewById(R.id.tv_btn_title);
        chooseButton = (Button) findViewById(R.id.btn_choose);
        pageView = (TextView) findViewById(R.id.tv_page);
        switchPageView = (TextView) findViewById(R.id.tv_switch_page);
        switchPageView.setOnClickListener(this);
        chooseButton.setOnClickListener(this);
        LinearLayoutManager layout = new LinearLayoutManager(this);
        layout.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layout);

        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        // Turning off change animations and zeroing their duration makes notify calls rebind rows
        // in place without the default cross-fade.
        animator.setSupportsChangeAnimations(false);
        recyclerView.getItemAnimator().setChangeDuration(0L);
        adapter = new ChooseHomeworkAdapter(this, pageList);
        adapter.setClickListener(this);
        adapter.setChangeListener(this);
        // The adapter receives the same selectedExams list this activity edits.
        adapter.setChosenExams(selectedExams);
        adapter.setTransform(bookInfo.getCopyright_status() == 0);
        recyclerView.setAdapter(adapter);

        // The scroll listener is added after the adapter, so its first call finds the layout
        // manager and pages set up.
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * 加载数据
     */
    private void loadPages() {
        // Without a book there is no id to send, so nothing is requested and the list stays empty.
        if (bookInfo == null) {
            return;
        }
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("book_id", bookInfo.getId() + "");
        params.put("chapter_id", chapterId + "");
        // Failures and server errors only show a toast; the page list keeps what it had.
        UploadService.getInstance().sendRequest(ApiUrls.GET_PAGES_BY_CHAPTER, params, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String result) {
                BookPageBean bean = GsonUtils.fromJson(result, BookPageBean.class);
                if (bean == null) {
                    ToastUtils.showToast(R.string.connect_error);
                } else {
                    if (bean.getCode() != 0) {
                        ToastUtils.showToast(bean.getError_msg());
                    } else {
                        onPagesLoaded(bean.getPage_list());
                    }
                }
            }

            @Override
            public void onFail(int requestId, Exception e) {
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    /**
     * 加载数据成功
     */
    private void onPagesLoaded(List<BookPageInfo> examInfos) {
        // Reset before processing so a reload keeps no old pages or page bounds.
        pageList.clear();
        firstPageNumber = 0;
        lastPageNumber = 0;

        if (examInfos != null && !examInfos.isEmpty()) {
            // 处理跨页题目
            int count = examInfos.size();
            for (int i = 0; i < count; i++) {
                BookPageInfo info = examInfos.get(i);
                ExamInfo crosspage_exam = info.getCrosspage_exam();
                if (crosspage_exam == null) {
                    continue;
                }

                int nextIndex = i + 1;
                // The last page has no page after it, so its cross-page exercise is not copied
                // anywhere.
                if (i == count - 1) {
                    // 最后一页，不添加跨页
                } else {
                    // 将跨页加入到下页，显示位置上移本页高度
                    BookPageInfo nextInfo = examInfos.get(nextIndex);
                    // The copy has its cross-page flag cleared and its offset moved up by this
                    // page's height plus 6dp in pixels, so it is drawn starting above the next
                    // page's top. Example: a value of 900 on a page 1000 high, with 6dp as 18px,
                    // becomes 900 - 1000 - 18 = -118.
                    ExamInfo cross = new ExamInfo(crosspage_exam);
                    cross.setCrosspage(0);
                    List<Integer> upleft = cross.getUpleft();
                    // Adjusted only when upleft holds at least two values; index 1 is the
                    // coordinate reduced by the page height.
                    if (upleft != null && upleft.size() > 1) {
                        upleft.set(1, upleft.get(1) - info.getHeight() - DensityUtils.dpToPx(6.0F));
                    }

                    if (nextInfo.getExam_list() == null) {
                        // A page with no exercises gets an empty list so the copy can be added.
                        nextInfo.setExam_list(new ArrayList<ExamInfo>());
                    }
                    nextInfo.getExam_list().add(cross);
                }
            }
            // Pages are added after the copies are placed, so the adapter sees the copies in the
            // next pages' lists.
            pageList.addAll(examInfos);

            // 更新页码
            if (!pageList.isEmpty()) {
                firstPageNumber = pageList.get(0).getPage_number();
                lastPageNumber = pageList.get(pageList.size() - 1).getPage_number();
                // Example: first page number 12 with five pages fills 12 to 16; lastPageNumber is
                // read from the last page itself.
                int size = firstPageNumber + pageList.size();
                for (int i = firstPageNumber; i < size; i++) {
                    pageNumbers.add(i);
                }
            }
        }
        // Notified even when no pages arrived, so the list shows the cleared state.
        adapter.notifyDataSetChanged();
    }

    /**
     * 初始化页面选择器
     */
    private void initPagePicker() {
        pagePicker = new OptionsPickerView<>(this);
        pagePicker.setPicker(pageNumbers);
        pagePicker.setCyclic(false);
        pagePicker.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                if (recyclerView != null) {
                    // Example: with pages from 12, picker index 3 is page 15, which is list
                    // position 3.
                    int toPositon = pageNumbers.get(options1) - firstPageNumber;
                    targetPosition = toPositon;

                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int first = layoutManager.findFirstVisibleItemPosition();
                    int last = layoutManager.findLastVisibleItemPosition();

                    // At or above the first visible row the list jumps with top offset 0; a
                    // visible row is scrolled by its child's top; a row further down is first
                    // brought into layout and pendingScroll finishes the alignment in the next
                    // onScrolled.
                    if (toPositon <= first) {
                        layoutManager.scrollToPositionWithOffset(toPositon, 0);
                    } else if (toPositon <= last) {
                        View child = recyclerView.getChildAt(toPositon - first);
                        int top = child.getTop();
                        recyclerView.scrollBy(0, top);
                    } else {
                        layoutManager.scrollToPositionWithOffset(toPositon, 0);
                        pendingScroll = true;
                    }
                }
            }
        });
    }

    /**
     * 获取所有选中的题目id
     */
    private ArrayList<Integer> getSelectedIds() {
        // Ids keep the order in which exercises were chosen.
        ArrayList<Integer> ids = new ArrayList<>();
        for (ExamInfo info : selectedExams) {
            ids.add(info.getId());
        }
        return ids;
    }
}
