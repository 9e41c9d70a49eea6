/*
 * Shows the pages of a practice book as a vertical list and lets the user open, view, share or
 * request recorded explanations for the exercises on them. It has two modes chosen by the launch
 * extras: a whole chapter, with a page counter and a page picker, or a single page padded with its
 * neighbours. In both modes an exercise that crosses from one page onto the next is copied onto
 * the next page with its top coordinate shifted. The scroll listener keeps the counter current,
 * finishes picker jumps and highlights or dims cross-page exercises. Opening an explanation goes
 * through a chain of purchase, trial and membership checks, and the results of the buy and
 * membership screens resume it.
 */
package com.evtenia.dingdinglaoshi.ui.book;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.bigkoo.pickerview.OptionsPickerView;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.mob.moblink.ActionListener;
import com.mob.moblink.MobLink;
import com.mob.moblink.Scene;
import com.velmenex.imagesharelib.ImageLoader;
import com.velmenex.imagesharelib.ImagePagerActivity;
import com.velmenex.imagesharelib.ImagePagerSplicingActivity;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.PracticePageAdapter;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.BaseImageInfo;
import com.evtenia.dingdinglaoshi.bean.BaseResult;
import com.evtenia.dingdinglaoshi.bean.BookInfo;
import com.evtenia.dingdinglaoshi.bean.BookPageBean;
import com.evtenia.dingdinglaoshi.bean.BookPageInfo;
import com.evtenia.dingdinglaoshi.bean.ExamInfo;
import com.evtenia.dingdinglaoshi.bean.ProAndCity;
import com.evtenia.dingdinglaoshi.bean.SearchPageBean;
import com.evtenia.dingdinglaoshi.bean.TryoutBean;
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.ui.mine.ChargeVipActivity;
import com.evtenia.dingdinglaoshi.ui.mine.PayOrderActivity;
import com.evtenia.dingdinglaoshi.ui.replay.CoachReplayActivity;
import com.evtenia.dingdinglaoshi.utils.DensityUtils;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;
import com.evtenia.dingdinglaoshi.view.LoadingView;
import com.evtenia.dingdinglaoshi.view.StudentPageFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own click listener for the page switcher and the adapter's exam listener.
 * The adapter calls back here for image taps, explanations, recording requests and sharing.
 */
public class PracticeListActivity extends BaseActivity implements View.OnClickListener, PracticePageAdapter.PracticeExamListener, ItemClickListener {

    private RecyclerView recyclerView;
    private PracticePageAdapter adapter;
    /**
     * The adapter shares this list, so every change to it must be followed by a
     * notifyDataSetChanged call.
     */
    private List<BookPageInfo> pageList = new ArrayList<>();

    private BookInfo bookInfo;
    private String title;
    /**
     * The page requested in single-page mode. It is sent to the server as page_number.
     */
    private int pageNumber = 1;
    private View topContainer;
    private TextView pageText;
    private TextView switchPageText;
    private OptionsPickerView<Integer> pickerView;
    /**
     * The picker's choices, one consecutive page number per list entry. It is filled only in
     * chapter mode.
     */
    private ArrayList<Integer> pageNumbers = new ArrayList<>();
    /**
     * The first and last page numbers of the loaded chapter. Both stay 0 in single-page mode,
     * where the counter they feed is hidden.
     */
    private int minPageNumber = 0;
    private int maxPageNumber = 0;
    private Dialog buyDialog;
    private int boughtStatus = 0;//是否已经购买：0: 未购买，1: 已购买
    /**
     * The exercise from the latest explanation request, kept so it can be opened after a
     * membership purchase returns.
     */
    private ExamInfo pendingExam;
    private int chapterId;
    private LoadingDialog loadingDialog;
    private LoadingView loadingView;
    /**
     * Set by the page picker when the target lay below the screen. The next scroll callback then
     * snaps that page to the top.
     */
    private boolean pendingScroll = false;
    private int scrollTargetPosition = 0;
    /**
     * The -1 start value lets onLastVisibleChanged treat its first call differently.
     */
    private int lastVisiblePosition = -1;

    /**
     * Runs on every scroll, including ones started by scrollToPositionWithOffset and scrollBy.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int pos = manager.findFirstVisibleItemPosition();
            // The list position is turned into a page number by adding the chapter's first page
            // number. With pages 12 to 16 and position 2 on top, the counter reads 14/(12~16) 共5页.
            pageText.setText((minPageNumber + pos) + "/(" + minPageNumber + "~" + maxPageNumber + ")" + " 共" + pageList.size() + "页");

            //目标页滚入可见范围后，再将它对齐到顶部
            if (pendingScroll) {
                pendingScroll = false;
                // The target's index among the attached child views is its adapter position minus
                // the first visible position. The range check skips the snap if the target is not
                // attached.
                int childIndex = scrollTargetPosition - manager.findFirstVisibleItemPosition();
                if (childIndex >= 0 && childIndex < recyclerView.getChildCount()) {
                    View view = recyclerView.getChildAt(childIndex);
                    int top = view.getTop();
                    recyclerView.scrollBy(0, top);
                }
            }

            // Runs after any pending snap so that it sees the final layout.
            onLastVisibleChanged(manager);
        }
    };

    /**
     * Acts only when the last visible position changes. It highlights the cross-page exercise on
     * the newly revealed last page and dims the one on the page above it.
     */
    private void onLastVisibleChanged(LinearLayoutManager manager) {
        int pos = manager.findLastVisibleItemPosition();
        if (lastVisiblePosition != pos) {

            // On the first change the last position is recorded and the page above is dimmed, but
            // nothing is highlighted. A first value of 0 skips this branch and goes to the normal
            // path.
            if (lastVisiblePosition == -1 && pos != 0) {//首次回调时只处理上一页
                lastVisiblePosition = pos;
                releasePreviousPage(manager, pos);
                return;
            }

            lastVisiblePosition = pos;
            try {
                // A position with no attached view, or an item without fl_page, throws here. The
                // catch only logs it, so scrolling goes on.
                View itemView = manager.findViewByPosition(pos);
                StudentPageFrameLayout frameLayout = itemView.findViewById(R.id.fl_page);
                frameLayout.highlightCrossPage();

                releasePreviousPage(manager, pos);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Position 0 has no page above it, so nothing is dimmed there.
     */
    private void releasePreviousPage(LinearLayoutManager manager, int pos) {
        if ((pos - 1) >= 0) {
            try {
                View view = manager.findViewByPosition(pos - 1);
                StudentPageFrameLayout preFrameLayout = view.findViewById(R.id.fl_page);
                preFrameLayout.dimCrossPage();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Starts the activity in single-page mode. load is false, and the book name becomes the title.
     */
    public static void launchByPage(Activity activity, BookInfo book, int page) {

        Intent intent = new Intent(activity, PracticeListActivity.class);
        intent.putExtra("book", book);
        intent.putExtra("page", page);
        intent.putExtra("name", book.getBookname());
        intent.putExtra("load", false);
        activity.startActivity(intent);
    }

    /**
     * Starts the activity in chapter mode. load is true, the chapter id is passed, and the chapter
     * name becomes the title.
     */
    public static void launchByChapter(Activity activity, BookInfo book, int id, String name) {
        Intent intent = new Intent(activity, PracticeListActivity.class);
        intent.putExtra("book", book);
        intent.putExtra("id", id);
        intent.putExtra("name", name);
        intent.putExtra("load", true);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice_list);

        Intent intent = getIntent();
        // onCreate reads the extras before initTitleBar because the adapter setup reads bookInfo.
        bookInfo = (BookInfo) intent.getSerializableExtra("book");
        title = intent.getStringExtra("name");
        setTitle(title);

        // This must run before the mode branch below, which uses topContainer.
        initTitleBar();

        // load picks the mode. A missing extra means single-page mode with page 1 unless page is
        // given.
        boolean loadByChapter = intent.getBooleanExtra("load", false);
        if (loadByChapter) {
            topContainer.setVisibility(View.VISIBLE);
            chapterId = intent.getIntExtra("id", 0);
            loadChapterPages();
        } else {
            pageNumber = intent.getIntExtra("page", 1);
            topContainer.setVisibility(View.GONE);
            loadPageByNumber();
        }
    }

    /**
     * Finds the views, wires the vertical layout manager and scroll listener, and creates the
     * adapter over the shared pageList.
     */
    private void initTitleBar() {
        loadingDialog = new LoadingDialog(this);
        recyclerView = findViewById(R.id.recycler_view);
        loadingView = findViewById(R.id.loading_view);

        topContainer = findViewById(R.id.top_container);
        pageText = findViewById(R.id.tv_page);
        switchPageText = findViewById(R.id.tv_switch_page);
        switchPageText.setOnClickListener(this);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.addOnScrollListener(scrollListener);

        adapter = new PracticePageAdapter(this, pageList);
        adapter.setListener(this);
        adapter.setExamListener(this);
        adapter.setTransform(bookInfo.getCopyright_status() == 0);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Requests the chapter's pages with the login parameters plus book and chapter ids. A null or
     * nonzero-code reply shows a toast and leaves the list unchanged.
     */
    private void loadChapterPages() {
        if (bookInfo == null) {
            return;
        }

        // The login parameter map is extended here with this request's own keys.
        Map<String, String> paramsNew = UserPrefs.getInstance().getLoginParams();
        paramsNew.put("book_id", bookInfo.getId() + "");
        paramsNew.put("chapter_id", chapterId + "");

        UploadService.getInstance().sendRequest(ApiUrls.GET_PAGES_BY_CHAPTER, paramsNew, new ResultCallback() {
            @Override
            public void onSuccess(int taskCode, String result) {
                BookPageBean bookPageBean = GsonUtils.fromJson(result, BookPageBean.class);
                if (bookPageBean == null) {
                    ToastUtils.showToast(R.string.connect_error);
                    return;
                }

                if (bookPageBean.getCode() != 0) {
                    ToastUtils.showToast(bookPageBean.getError_msg());
                    return;
                }

                // Kept for onPlayback. Value 1 opens explanations without payment checks.
                boughtStatus = bookPageBean.getBought();

                // Also resets the page range and picker data, even for an empty or null page list.
                showChapterPages(bookPageBean.getPage_list());
            }

            @Override
            public void onFail(int taskCode, Exception e) {
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    /**
     * Requests the chosen page and its neighbours with the same error handling as the chapter
     * request.
     */
    private void loadPageByNumber() {
        if (bookInfo == null) {
            return;
        }

        Map<String, String> paramsNew = UserPrefs.getInstance().getLoginParams();
        paramsNew.put("book_id", bookInfo.getId() + "");
        paramsNew.put("page_number", pageNumber + "");

        UploadService.getInstance().sendRequest(ApiUrls.GET_THREE_PAGES, paramsNew, new ResultCallback() {
            @Override
            public void onSuccess(int taskCode, String result) {
                SearchPageBean searchPageBean = GsonUtils.fromJson(result, SearchPageBean.class);
                if (searchPageBean == null) {
                    ToastUtils.showToast(R.string.connect_error);
                    return;
                }
                if (searchPageBean.getCode() != 0) {
                    ToastUtils.showToast(searchPageBean.getError_msg());
                    return;
                }
                // Saved here too because explanations can be opened in single-page mode.
                boughtStatus = searchPageBean.getBought();
                showSearchResult(searchPageBean);
            }

            @Override
            public void onFail(int taskCode, Exception e) {
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    /**
     * Builds a list of one to three pages around the current page and scrolls the current page to
     * the top.
     */
    private void showSearchResult(SearchPageBean searchPageBean) {

        // The list is cleared first so that a reload replaces the pages.
        pageList.clear();

        // The previous page is shown only when it carries an exercise that runs onto the current
        // page.
        if (searchPageBean.getPrevious_page() != null && searchPageBean.getPrevious_page().getCrosspage_exam() != null) {
            pageList.add(searchPageBean.getPrevious_page());
        }

        if (searchPageBean.getCurrent_page() != null) {
            pageList.add(searchPageBean.getCurrent_page());
        }

        // The next page is shown only when the current page has an exercise that runs onto it.
        if (searchPageBean.getNext_page() != null && searchPageBean.getCurrent_page() != null && searchPageBean.getCurrent_page().getCrosspage_exam() != null) {
            pageList.add(searchPageBean.getNext_page());
        }

        if (!pageList.isEmpty()) {
            int size = pageList.size();
            // The last page is skipped because there is no page after it to receive its cross-page
            // exercise.
            for (int i = 0; i < size; i++) {
                BookPageInfo thisPage = pageList.get(i);
                if (thisPage.getCrosspage_exam() != null && i != (size - 1)) {
                    BookPageInfo nextPage = pageList.get(i + 1);

                    // A copy is edited so that the source page's own cross-page exercise keeps its
                    // coordinates.
                    ExamInfo crossPageExam = new ExamInfo(thisPage.getCrosspage_exam());

                    //在当前列表转换中，跨页练习题不再是原来意义上的跨页练习题了，将它看成是新的一页题的一部分
                    crossPageExam.setCrosspage(0);

                    //调整练习题的定位点
                    List<Integer> upleft = crossPageExam.getUpleft();
                    if (upleft != null && upleft.size() > 1) {
                        // This shifts the top-left y onto the next page's frame. It subtracts this
                        // page's height and the value DensityUtils.dpToPx gives for 6 dp. If that
                        // value is 12, a y of 1500 on a 1200-high page becomes 288.
                        upleft.set(1, upleft.get(1) - thisPage.getHeight() - DensityUtils.dpToPx(6.0F));
                    }

                    List<Integer> downright = crossPageExam.getDownright();
                    if (downright != null && downright.size() > 1) {
                        downright.set(1, downright.get(1));
                    }

                    // Pages without exercises get an empty list so the copy can be appended.
                    if (nextPage.getExam_list() == null) {
                        nextPage.setExam_list(new ArrayList<ExamInfo>());
                    }

                    nextPage.getExam_list().add(crossPageExam);
                }
            }
        }
        // Notifies before scrolling so the layout manager knows the new item count.
        adapter.notifyDataSetChanged();

        // indexOf finds the current page's position. With a previous page shown it is 1; if the
        // current page is absent it falls back to 0.
        int showPos = pageList.indexOf(searchPageBean.getCurrent_page());
        if (showPos < 0) {
            showPos = 0;
        }

        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        manager.scrollToPositionWithOffset(showPos, 0);
    }

    /**
     * Loads the chapter's pages and works out the chapter's page range for the counter and picker.
     */
    private void showChapterPages(List<BookPageInfo> infos) {
        pageList.clear();
        minPageNumber = 0;
        maxPageNumber = 0;
        pageNumbers.clear();

        if (infos != null && !infos.isEmpty()) {

            int size = infos.size();
            for (int i = 0; i < size; i++) {
                BookPageInfo thisPage = infos.get(i);
                // This uses the same cross-page copy as showSearchResult, but only the top-left
                // corner is adjusted here.
                if (thisPage.getCrosspage_exam() != null && i != (size - 1)) {
                    BookPageInfo nextPage = infos.get(i + 1);

                    ExamInfo crossExamInfo = new ExamInfo(thisPage.getCrosspage_exam());

                    //跨页练习题作为下一页的练习题显示
                    crossExamInfo.setCrosspage(0);

                    //调整练习题的定位点
                    List<Integer> upleft = crossExamInfo.getUpleft();
                    if (upleft != null && upleft.size() > 1) {
                        upleft.set(1, upleft.get(1) - thisPage.getHeight() - DensityUtils.dpToPx(6.0F));
                    }

                    if (nextPage.getExam_list() == null) {
                        nextPage.setExam_list(new ArrayList<ExamInfo>());
                    }

                    nextPage.getExam_list().add(crossExamInfo);
                }
            }

            // The pages are added only after their exercise lists have been updated.
            pageList.addAll(infos);
        }

        // The range comes from the first and last pages. An empty chapter leaves both at 0 and the
        // picker empty.
        if (!pageList.isEmpty()) {
            minPageNumber = pageList.get(0).getPage_number();
            maxPageNumber = pageList.get(pageList.size() - 1).getPage_number();

            // The picker gets one number per page counting up from the first page. With a first
            // page of 12 and 5 pages it lists 12 to 16, so page numbers are treated as
            // consecutive.
            int end = minPageNumber + pageList.size();
            for (int i = minPageNumber; i < end; i++) {
                pageNumbers.add(i);
            }
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * Item taps need no action here. The adapter's exam listener methods handle the exercise
     * actions.
     */
    @Override
    public void onItemClick(View view, int pos) {

    }

    /**
     * Checks run in order: operation account, bought book, free book, membership for the course,
     * matching grade. The first to pass opens the explanation; a failing membership check opens
     * the buy dialog instead.
     */
    @Override
    public void onPlayback(ExamInfo examInfo) {//查看详解
        // Stored before the null check, so a null call clears any earlier pending exercise.
        pendingExam = examInfo;
        if (examInfo == null) {
            return;
        }

        if (UserPrefs.getInstance().isOperation()) {
            openReplay(examInfo);
            return;
        }

        if (boughtStatus == 1)//已经购买
        {
            openReplay(examInfo);
            return;
        }

        // A price that fails to parse stays 0.0 and counts as free. For example, "0" or a
        // non-numeric price opens the explanation directly.
        if (bookInfo != null) {
            String bookPrice = bookInfo.getPrice();
            double dPrice = 0.0;
            try {
                dPrice = Double.parseDouble(bookPrice);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            if (dPrice <= 0.0) {
                openReplay(examInfo);
                return;
            }
        }

        // Members get no dialog, but they still have to pass the grade check below.
        if (!UserPrefs.getInstance().isVipCourse(bookInfo.getCourse())) {
            showBuyDialog(examInfo);
            return;
        }

        //年级不一致，不允许查看
        if (bookInfo.getGrade() != UserPrefs.getInstance().getGradeInt()) {
            ToastUtils.showToast(R.string.grade_not_common);
            return;
        }

        openReplay(examInfo);
    }

    /**
     * Shows the book's details with a trial or buy button and a membership button. Any open copy
     * is dismissed first so only one exists.
     */
    private void showBuyDialog(final ExamInfo info) {
        if (buyDialog != null) {
            buyDialog.dismiss();
            buyDialog = null;
        }

        View v = LayoutInflater.from(this).inflate(R.layout.dialog_buy_book, null);
        buyDialog = new Dialog(this, R.style.dialog);
        buyDialog.setContentView(v);
        buyDialog.setCanceledOnTouchOutside(true);
        buyDialog.show();

        ImageView imageView = (ImageView) v.findViewById(R.id.image);
        TextView gradeText = (TextView) v.findViewById(R.id.tv_grade);
        TextView nameText = (TextView) v.findViewById(R.id.tv_name);
        TextView pressText = (TextView) v.findViewById(R.id.tv_press);
        TextView tipText = (TextView) v.findViewById(R.id.tv_tip);
        Button trialButton = (Button) v.findViewById(R.id.confirm);
        Button openUpButton = (Button) v.findViewById(R.id.cancel);

        ImageLoader.getInstance().loadWithDefault(this, bookInfo.getCoverurl(), imageView, R.mipmap.icon_book_default);
        // The region shows 全国 unless the book lists areas, in which case the first area's city is
        // used.
        String province = "全国";
        List<ProAndCity> proAndCities = bookInfo.getArea();
        if (proAndCities != null && !proAndCities.isEmpty()) {
            province = proAndCities.get(0).getCity();
        }

        String course = province + " " + GradeUtils.toGradeName(bookInfo.getGrade()) + " " + bookInfo.getCourse();
        gradeText.setText(course);
        nameText.setText(bookInfo.getBookname());

        String press = bookInfo.getAuthor() + "编著" + "\n" + bookInfo.getPublisher();
        pressText.setText(press);

        // The trial count is read once. The message, the button label and the click branch all use
        // this same snapshot.
        final int tryCount = UserPrefs.getInstance().getTrailCount();
        String tips = "您好，您的免费试用剩余  " + tryCount + "  次，您可以点击下方按钮" + (tryCount > 0 ? "试用" : "购买") + "购买此练习册精讲，或开通会员后免费使用所有的练习册精讲。";
        tipText.setText(tips);
        openUpButton.setText(R.string.open_up_membership);
        if (tryCount > 0) {
            trialButton.setText(R.string.tryout);
        } else {
            trialButton.setText(R.string.buy_the_book);
        }

        v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buyDialog.dismiss();
            }
        });

        // The button starts a trial when trials remain, otherwise it starts a purchase, as its
        // label said when the dialog opened.
        trialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buyDialog.dismiss();
                if (tryCount > 0) {
                    tryoutBook(info);
                } else {
                    buyBook(info);
                }
            }
        });

        openUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buyDialog.dismiss();
                // Request code 2 marks the membership result in onActivityResult, which then opens
                // pendingExam.
                ChargeVipActivity.startForResult(PracticeListActivity.this, 2);
            }
        });
    }

    /**
     * Request code 1 marks the purchase result, which sets the book as bought and opens the
     * returned exercise.
     */
    private void buyBook(ExamInfo info) {
        PayOrderActivity.startWithBook(this, info, bookInfo, 1);
    }

    /**
     * Sends the trial request with only the login parameters. A reply with code 0 opens the
     * explanation; other replies only show a toast.
     */
    private void tryoutBook(final ExamInfo info) {
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        UploadService.getInstance().sendRequest(800004, params, new ResultCallback() {
            @Override
            public void onSuccess(int taskCode, String result) {
                TryoutBean tryoutBean = GsonUtils.fromJson(result, TryoutBean.class);
                if (tryoutBean == null) {
                    ToastUtils.showToast(R.string.connect_error);
                    return;
                }

                if (tryoutBean.getCode() != 0) {
                    ToastUtils.showToast(tryoutBean.getError_msg());
                    return;
                }

                openReplay(info);
            }

            @Override
            public void onFail(int taskCode, Exception e) {
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    /**
     * Opens the replay screen. The audio address is passed through ApiUrls.decodeUrl first.
     */
    private void openReplay(ExamInfo info) {
        CoachReplayActivity.start(this,
                info.getUploader_name(),
                ApiUrls.decodeUrl(info.getLessonaudio_url()),
                info.getDrawing_id(),
                info.getUploader(),
                info.getId());
    }

    /**
     * Opens the exercise's images, doing nothing when there are none.
     */
    @Override
    public void onBlankClick(ExamInfo examInfo) {
        if (examInfo == null) {
            return;
        }
        List<BaseImageInfo> images = examInfo.getImage();
        if (images == null || images.isEmpty()) {
            return;
        }

        // With two or more images, only the first two full-size addresses go to the splicing
        // viewer.
        if (images.size() > 1) {
            String url1 = images.get(0).getImgurl();
            String url2 = images.get(1).getImgurl();
            ImagePagerSplicingActivity.start(this, new String[]{url1}, new String[]{url2}, true);
        } else {
            //只有一张图时，同时传入小图和大图地址
            ImagePagerActivity.start(this, new String[]{images.get(0).getImgsmallurl()}, new String[]{images.get(0).getImgurl()}, true);
        }
    }

    /**
     * Asks the server for a recording of this exercise. The reply's message is shown whatever its
     * code, and a reply that fails to parse shows a connection error.
     */
    @Override
    public void onRequestRecord(final ExamInfo info) {
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("exam_id", info.getId() + "");
        UploadService.getInstance().sendRequest(ApiUrls.NEW_RECORD_REQUEST, params, new ResultCallback() {
            @Override
            public void onSuccess(int taskCode, String result) {
                BaseResult baseResult = GsonUtils.fromJson(result, BaseResult.class);
                if (baseResult == null) {
                    ToastUtils.showToast(R.string.connect_error);
                    return;
                }
                ToastUtils.showToast(baseResult.getError_msg());
            }

            @Override
            public void onFail(int taskCode, Exception e) {
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    /**
     * Sharing takes two async steps. MobLink turns a scene built from the user, exercise and flag
     * into an id, and the share is built only after that id arrives.
     */
    @Override
    public void onShare(final ExamInfo info) {
        Logger.logError("PracticeListActivity onShare");

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("user_id", UserPrefs.getInstance().getUserId());
        map.put("exam_id", info.getId() + "");
        map.put("flag", UserPrefs.getInstance().getFlag());

        Scene s = new Scene();
        s.path = "/exam";
        s.params = map;

        // A failed id lookup is only logged, so no share sheet appears.
        MobLink.getMobID(s, new ActionListener() {
            public void onResult(Object data) {
                Logger.logError("PracticeListActivity getMobID success");
                String mobid = (String) data;
                shareExam(info, mobid);
            }

            // The user gets no toast on this path.
            public void onError(Throwable t) {
                Logger.logError("PracticeListActivity getMobID onError ");
                ThrowableExtension.printStackTrace(t);
            }
        });
    }

    /**
     * Sets up the one-key share sheet. The link carries the MobLink id and exercise id, and the
     * target address adds the operation flag.
     */
    private void shareExam(final ExamInfo info, String mobid) {
        final OnekeyShare oks = new OnekeyShare();
        oks.setTitle("您的好友分享给您");
        oks.setTitleUrl("https://share.example/Public/html/exam_share.html?mobid=" + mobid + "&&id=" + info.getId());
        oks.setText("《" + bookInfo.getBookname() + "》" + title + "习题精讲，快去看看吧！");
        oks.setUrl("https://share.example/Public/html/exam_share.html?mobid=" + mobid + "&&id=" + info.getId() + "&&flag=" + UserPrefs.getInstance().getOperationFlag());

        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        // Runs for each chosen platform before it shares. Both named platforms get a logo image,
        // and the Wechat path also sets the share type and resets the address.
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
            @Override
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                if ("Wechat".equals(platform.getName())) {
                    paramsToShare.setImageUrl("https://share.example/Public/html/logo.png");
                    oks.setUrl("https://share.example/Public/html/exam_share.html?mobid=" + mobid + "&&id=" + info.getId() + "&&flag=" + UserPrefs.getInstance().getOperationFlag());

                    paramsToShare.setShareType(4); // 分享网页
                }
                if ("QQ".equals(platform.getName())) {
                    paramsToShare.setImageUrl("https://share.example/Public/html/logo.png");
                }
            }
        });

        // Reports the share outcome with a toast for completion, failure or cancellation.
        oks.setCallback(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                platform.getName();
                ToastUtils.showToast("分享完成");
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                ThrowableExtension.printStackTrace(throwable);
                ToastUtils.showToast("分享失败");
            }

            @Override
            public void onCancel(Platform platform, int i) {
                ToastUtils.showToast("分享取消");
            }
        });
        oks.show(this);
    }


    /**
     * Dismisses dialogs and removes the scroll listener so they do not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        if (buyDialog != null) {
            buyDialog.dismiss();
            buyDialog = null;
        }

        if (recyclerView != null && scrollListener != null) {
            recyclerView.removeOnScrollListener(scrollListener);
            scrollListener = null;
        }

        if (pickerView != null) {
            pickerView.dismiss();
            pickerView = null;
        }
    }

    /**
     * Only the page switcher is handled. It refuses to open when no pages are loaded.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        if (viewId == R.id.tv_switch_page) {
            if (pageList.isEmpty()) {
                ToastUtils.showToast(R.string.no_page_can_choose);
                return;
            }

            // The picker is built on first use and then reused. Its options are the pageNumbers
            // list as it stands.
            if (pickerView == null) {
                initPagePicker();
            }
            pickerView.show();
        }
    }

    /**
     * Creates the page picker and turns a chosen page number into a list position and a scroll.
     */
    private void initPagePicker() {
        pickerView = new OptionsPickerView<>(this);
        pickerView.setPicker(pageNumbers);
        pickerView.setCyclic(false);

        pickerView.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                if (recyclerView != null) {
                    // For example, choosing page 14 in a chapter starting at 12 gives position 2.
                    int realPosition = pageNumbers.get(options1) - minPageNumber;//页号减去起始页号即为列表中的位置
                    scrollTargetPosition = realPosition;

                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int firstPos = linearLayoutManager.findFirstVisibleItemPosition();
                    int lastPos = linearLayoutManager.findLastVisibleItemPosition();

                    // A target at or above the first visible row is placed at the top straight
                    // away.
                    if (realPosition <= firstPos) {
                        linearLayoutManager.scrollToPositionWithOffset(realPosition, 0);
                    } else if (realPosition <= lastPos) {
                        // A target already on screen is scrolled up by its view's top offset.
                        int top = recyclerView.getChildAt(realPosition - firstPos).getTop();
                        recyclerView.scrollBy(0, top);
                    } else {
                        linearLayoutManager.scrollToPositionWithOffset(realPosition, 0);
                        // A target below the screen is brought in, and the next onScrolled call
                        // snaps it to the top.
                        pendingScroll = true;
                    }
                }
            }
        });
    }

    /**
     * Resumes an explanation after the buy screen (code 1) or the membership screen (code 2)
     * returns OK. Other results change nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            try {
                Logger.logError("PracticeListActivity buy book ok");
                // Marking the book as bought lets later explanation requests skip the payment
                // checks.
                boughtStatus = 1;
                if (data != null) {
                    ExamInfo info = (ExamInfo) data.getSerializableExtra("data");
                    if (info != null) {
                        openReplay(info);
                    }
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            Logger.logError("PracticeListActivity buy vip success");
            // This is the exercise stored by the last onPlayback call.
            if (pendingExam != null) {
                openReplay(pendingExam);
            }
        }
    }
}
