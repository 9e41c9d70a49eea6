/*
 * Lists books filtered by grade, course and area, and from them opens a book's chapter list, the
 * need-record page, or follows or unfollows a book. The filters start from UserPrefs values, and
 * empty ones become "全部", which loadBooks treats as no filter and leaves out of the request. Each
 * filter change (grade popup, course popup, area dialog) updates its label and calls loadBooks
 * again. loadBooks replaces bookList in place and sets the LoadingView state. The popups are built
 * on first use and reused, while the area dialog is rebuilt on every open. Back presses and
 * onDestroy dismiss these overlays.
 */
package com.evtenia.dingdinglaoshi.ui.record;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.RecordBookAdapter;
import com.evtenia.dingdinglaoshi.adapter.SingleChoiceAdapter;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.BaseResult;
import com.evtenia.dingdinglaoshi.bean.BookInfo;
import com.evtenia.dingdinglaoshi.bean.BookListBean;
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.ui.book.NeedRecordActivity;
import com.evtenia.dingdinglaoshi.utils.DensityUtils;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.LoadingView;
import com.evtenia.dingdinglaoshi.view.address.AllAddressDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Description: 录制课程
 */

public class RecordFirstActivity extends BaseActivity implements View.OnClickListener, XRecyclerView.LoadingListener,
        SingleChoiceAdapter.OnItemSelectListener, RecordBookAdapter.BookActionListener, ItemClickListener {

    private XRecyclerView recyclerView;

    private TextView gradeText;
    private TextView courseText;
    private TextView areaText;
    private LoadingView loadingView;

    /**
     * Both popups stay null until first shown, then are kept and reused; areaDialog is replaced
     * with a new instance on every open.
     */
    private PopupWindow gradePopup;
    private PopupWindow coursePopup;
    private AllAddressDialog areaDialog;

    private RecordBookAdapter adapter;

    /**
     * The same instance is handed to RecordBookAdapter in initViews; loadBooks clears and refills
     * it rather than reassigning it, then notifies the adapter.
     */
    private List<BookInfo> bookList = new ArrayList<>();

    /**
     * gradeId is both the grade filter and the selected index in the grade grid: onItemSelected
     * stores the tapped position here, and loadBooks sends it only when above 0. Tapping position
     * 3 sends grade=3, and position 0 sends no grade at all.
     */
    private int gradeId = UserPrefs.getInstance().getGradeInt();
    /**
     * These are read from UserPrefs when the activity object is constructed, before onCreate;
     * onCreate then turns empty values into "全部".
     */
    private String courseName = UserPrefs.getInstance().getCourse();
    private String province = UserPrefs.getInstance().getProvince();
    private String city = UserPrefs.getInstance().getCity();

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, RecordFirstActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_first);

        // Turning empty values into "全部" gives the labels something to show and makes loadBooks
        // skip the matching request parameter.
        if (TextUtils.isEmpty(courseName)) {
            courseName = "全部";
        }
        if (TextUtils.isEmpty(province)) {
            province = "全部";
        }
        if (TextUtils.isEmpty(city)) {
            city = "全部";
        }
        // initViews must run before loadBooks because the load callbacks use adapter and
        // loadingView, which initViews assigns.
        initViews();
        loadBooks();
    }

    private void initViews() {
        setTitleRes(R.string.search_practice);
        recyclerView = (XRecyclerView) findViewById(R.id.recycler_view);
        gradeText = (TextView) findViewById(R.id.tv_grade);
        courseText = (TextView) findViewById(R.id.tv_course);
        areaText = (TextView) findViewById(R.id.tv_area);
        loadingView = (LoadingView) findViewById(R.id.loading_view);

        // Tapping the failure state of the loading view retries the same filtered request.
        loadingView.setFailureOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBooks();
            }
        });

        gradeText.setOnClickListener(this);
        courseText.setOnClickListener(this);
        areaText.setOnClickListener(this);

        LinearLayoutManager manager = new LinearLayoutManager(recyclerView.getContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setLaodingMoreProgressStyle(7);
        // Only pull-to-refresh is enabled; load-more is off and onLoadMore is empty, so the whole
        // list comes from one request.
        recyclerView.setPullRefreshEnabled(true);
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setLoadingListener(this);

        adapter = new RecordBookAdapter(this, bookList);
        adapter.setListener(this);
        adapter.setChangeListener(this);
        recyclerView.setAdapter(adapter);

        // The first label uses toGradeName, while a later grid choice uses toGradeNameWithAll in
        // onItemSelected.
        gradeText.setText(GradeUtils.toGradeName(gradeId));
        courseText.setText(courseName);
        areaText.setText(city);
    }

    /**
     * Starts from the login parameter map and adds only the active filters. For example, gradeId
     * 2, course "全部", province "全部" and a chosen city send grade=2 and city, with no course or
     * province.
     */
    private void loadBooks() {
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        if (gradeId > 0) {
            map.put("grade", gradeId + "");
        }
        if (!TextUtils.isEmpty(courseName) && !"全部".equals(courseName)) {
            map.put("course", courseName);
        }
        if (!TextUtils.isEmpty(province) && !"全部".equals(province)) {
            map.put("province", province);
        }
        if (!TextUtils.isEmpty(city) && !"全部".equals(city)) {
            map.put("city", city);
        }
        // Both callbacks call recyclerView.refreshComplete() first, so it runs whether the response parses or
        // not.
        UploadService.getInstance().sendRequest(ApiUrls.GET_BOOK_LIST, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                if (recyclerView != null) {
                    recyclerView.refreshComplete();
                }
                BookListBean bean = GsonUtils.fromJson(response, BookListBean.class);
                // A body that fails to parse and a non-zero code both leave the old bookList
                // untouched. The loading state is then set from whatever is already listed, with
                // the server's error_msg shown for a non-zero code.
                if (bean == null) {
                    ToastUtils.showToast(R.string.connect_error);
                    updateLoadingState();
                } else if (bean.getCode() != 0) {
                    ToastUtils.showToast(bean.getError_msg());
                    updateLoadingState();
                } else {
                    // On success the list is replaced in full; a null book_list leaves it empty,
                    // and updateLoadingState then shows the empty type.
                    bookList.clear();
                    if (bean.getBook_list() != null) {
                        bookList.addAll(bean.getBook_list());
                    }
                    adapter.notifyDataSetChanged();
                    updateLoadingState();
                }
            }

            @Override
            public void onFail(int requestId, Exception e) {
                if (recyclerView != null) {
                    recyclerView.refreshComplete();
                }
                // A network failure switches LoadingView to type 1 even when books are already
                // listed, unlike the parse-failure path above.
                ToastUtils.showToast(R.string.connect_error);
                showLoadFailure();
            }
        });
    }

    /**
     * Sets loadingView to type 2 when there are no books and resets it otherwise; it is called
     * after every response that reaches onSuccess.
     */
    private void updateLoadingState() {
        if (loadingView != null) {
            if (bookList == null || bookList.isEmpty()) {
                loadingView.setLoadingType(2);
            } else {
                loadingView.reset();
            }
        }
    }

    private void showLoadFailure() {
        if (loadingView != null) {
            loadingView.setLoadingType(1);
        }
    }

    /**
     * A pull-down reruns the full filtered query with the current filter fields.
     */
    @Override
    public void onRefresh() {
        loadBooks();
    }

    @Override
    public void onLoadMore() {

    }

    /**
     * The position indexes bookList directly, and a tapped book opens its top-level chapters in
     * RecordSecondActivity.
     */
    @Override
    public void onItemClick(View v, int position) {
        BookInfo bookInfo = bookList.get(position);
        if (bookInfo != null) {
            RecordSecondActivity.start(this, bookInfo);
        }

    }

    @Override
    public void onClick(View v) {
        // pop_root clicks come from both popups' roots. Either popup may be open, so both are
        // dismissed. A title click matches no branch: its listener only keeps the tap from
        // reaching pop_root.
        if (v.getId() == R.id.tv_grade) {
            showGradePopup();
        } else if (v.getId() == R.id.tv_course) {
            showCoursePopup();
        } else if (v.getId() == R.id.tv_area) {
            showAreaDialog();
        } else if (v.getId() == R.id.pop_root) {
            if (gradePopup != null) {
                gradePopup.dismiss();
            }
            if (coursePopup != null) {
                coursePopup.dismiss();
            }
        }
    }

    /**
     * Builds the popup if needed and shows it once, doing nothing if it is already showing. Below
     * Android N it drops down 11dp under the label. From N on it is placed at an absolute y equal
     * to the label's screen top plus its height plus 11dp. With a top of 200px, a height of 40px
     * and dpToPx(11f) returning 33, y is 273.
     */
    private void showGradePopup() {
        createGradePopup();
        if (!gradePopup.isShowing()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                gradePopup.showAsDropDown(gradeText, 0, DensityUtils.dpToPx(11f));
            } else {
                int[] location = new int[2];
                gradeText.getLocationOnScreen(location);
                int y = location[1];
                gradePopup.showAtLocation(gradeText, Gravity.NO_GRAVITY, 0, gradeText.getHeight() + y + DensityUtils.dpToPx(11f));
            }
        }
    }

    /**
     * Same placement rules as showGradePopup, anchored to the course label.
     */
    private void showCoursePopup() {
        createCoursePopup();
        if (!coursePopup.isShowing()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                coursePopup.showAsDropDown(courseText, 0, DensityUtils.dpToPx(11f));
            } else {
                int[] location = new int[2];
                courseText.getLocationOnScreen(location);
                int y = location[1];
                coursePopup.showAtLocation(courseText, Gravity.NO_GRAVITY, 0, courseText.getHeight() + y + DensityUtils.dpToPx(11f));
            }
        }
    }

    /**
     * Runs its setup only on the first call. Root taps reach onClick and dismiss the popup. Title
     * taps also reach onClick but match no branch. Below N the height is MATCH_PARENT. From N on
     * it is the screen height minus the label's bottom edge minus 11dp, so the popup ends at the
     * bottom of the screen. For example, 1920 − 200 − 40 − 33 = 1647px.
     */
    private void createGradePopup() {
        if (gradePopup == null) {
            gradePopup = new PopupWindow(this);
            View view = View.inflate(this, R.layout.pop_layout_screen_live, null);
            gradePopup.setContentView(view);
            view.findViewById(R.id.tv_title).setOnClickListener(this);
            view.setOnClickListener(this);
            GridView gridview = (GridView) view.findViewById(R.id.gridview);
            String[] grades = getResources().getStringArray(R.array.grade_choose);
            SingleChoiceAdapter adapter = new SingleChoiceAdapter(this, grades);
            adapter.setListener(this);
            // The grid index is seeded from gradeId, because the grid position and the grade value
            // share one numbering.
            adapter.setSelectedPosition(gradeId);
            gridview.setAdapter(adapter);
            // A translucent black backdrop, with outside touch and focus enabled, lets taps
            // outside the grid and back presses close the popup.
            gradePopup.setBackgroundDrawable(new ColorDrawable(0x40000000));
            gradePopup.setOutsideTouchable(true);
            gradePopup.setFocusable(true);
            gradePopup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                gradePopup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
            } else {
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int height = dm.heightPixels;
                int[] location = new int[2];
                gradeText.getLocationOnScreen(location);
                int y = location[1];
                gradePopup.setHeight(height - y - gradeText.getHeight() - DensityUtils.dpToPx(11f));
            }
        }
    }

    /**
     * Shares the grade popup's layout and sizing but sets its own title and its own selection
     * listener, because the activity's onItemSelected handles grades.
     */
    private void createCoursePopup() {
        if (coursePopup == null) {
            coursePopup = new PopupWindow(this);
            View view = View.inflate(this, R.layout.pop_layout_screen_live, null);
            coursePopup.setContentView(view);
            TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
            tvTitle.setText(R.string.course);
            tvTitle.setOnClickListener(this);
            view.setOnClickListener(this);
            GridView gridview = (GridView) view.findViewById(R.id.gridview);
            String[] grades = getResources().getStringArray(R.array.subject_course_choose);
            SingleChoiceAdapter adapter = new SingleChoiceAdapter(this, grades);
            // A course pick stores the tapped string, updates the label, closes the popup and
            // reloads. If the string is "全部", loadBooks sends no course.
            adapter.setListener(new SingleChoiceAdapter.OnItemSelectListener() {
                @Override
                public void onItemSelected(int position, String data) {
                    courseName = data;
                    courseText.setText(courseName);
                    coursePopup.dismiss();
                    loadBooks();
                }
            });
            // The selected index is set only when the popup is first built: it is the index of
            // courseName in the array, or -1 if courseName is not in it.
            List<String> strings = Arrays.asList(grades);
            int position = -1;
            if (strings != null) {
                position = strings.indexOf(courseName);
            }
            adapter.setSelectedPosition(position);
            gridview.setAdapter(adapter);
            coursePopup.setBackgroundDrawable(new ColorDrawable(0x40000000));
            coursePopup.setOutsideTouchable(true);
            coursePopup.setFocusable(true);
            coursePopup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                coursePopup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
            } else {
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int height = dm.heightPixels;
                int[] location = new int[2];
                courseText.getLocationOnScreen(location);
                int y = location[1];
                coursePopup.setHeight(height - y - courseText.getHeight() - DensityUtils.dpToPx(11f));
            }
        }
    }

    /**
     * Any previous dialog is dismissed and dropped, and a fresh one is shown each time. The
     * listener is attached after show().
     */
    private void showAreaDialog() {
        if (areaDialog != null) {
            areaDialog.dismiss();
            areaDialog = null;
        }
        areaDialog = new AllAddressDialog(this, true);
        areaDialog.show();
        areaDialog.setOnAddressListener(new AllAddressDialog.OnCityAddressListener() {
            @Override
            public void onAddressSelected(String pro, String cit) {
                // The reload happens only when province or city actually changed. TextUtils.equals
                // also treats two nulls as equal. The label shows only the city.
                if (!TextUtils.equals(pro, province) || !TextUtils.equals(cit, city)) {
                    province = pro;
                    city = cit;
                    Logger.logError("province = " + province + ",city = " + city);
                    areaText.setText(cit);
                    loadBooks();
                }
            }
        });
    }

    /**
     * Back closes only the first overlay found open, checked in the order grade popup, course
     * popup, area dialog. The activity handles back itself only when none is open.
     */
    @Override
    public void onBackPressed() {
        if (gradePopup != null && gradePopup.isShowing()) {
            gradePopup.dismiss();
        } else if (coursePopup != null && coursePopup.isShowing()) {
            coursePopup.dismiss();
        } else if (areaDialog != null && areaDialog.isShowing()) {
            areaDialog.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Every overlay is dismissed and cleared before the activity is torn down, so none of their
     * windows stay attached to it.
     */
    @Override
    protected void onDestroy() {
        if (gradePopup != null) {
            gradePopup.dismiss();
            gradePopup = null;
        }
        if (coursePopup != null) {
            coursePopup.dismiss();
            coursePopup = null;
        }
        if (areaDialog != null) {
            areaDialog.dismiss();
            areaDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Callback from the grade grid only, since the course grid has its own listener. The tapped
     * position becomes gradeId directly, and position 0 removes the grade filter from the next
     * load.
     */
    @Override
    public void onItemSelected(int position, String data) {
        gradeId = position;
        gradeText.setText(GradeUtils.toGradeNameWithAll(gradeId));
        gradePopup.dismiss();
        loadBooks();
    }

    /**
     * The request carries only the login parameters and book_id. checked is used locally to pick
     * the toast and the stored is_focuse value. On failure the adapter is notified without
     * changing is_focuse, so the rows are redrawn from the old value.
     */
    @Override
    public void onFocusChanged(int position, final boolean checked) {
        // The book is captured as a final variable so the callback updates this same object, even
        // if bookList has been refilled before the response arrives.
        final BookInfo bookInfo = bookList.get(position);
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("book_id", bookInfo.getId() + "");
        UploadService.getInstance().sendRequest(ApiUrls.FOCUS_BOOK, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                BaseResult result = GsonUtils.fromJson(response, BaseResult.class);
                if (result == null || result.getCode() != 0) {
                    ToastUtils.showToast(R.string.connect_error);
                    adapter.notifyDataSetChanged();
                } else {
                    if (checked) {
                        ToastUtils.showToast("关注成功");
                    } else {
                        ToastUtils.showToast("取消成功");
                    }
                    bookInfo.setIs_focuse(checked ? 1 : 0);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFail(int requestId, Exception e) {
                ToastUtils.showToast(R.string.connect_error);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Opens NeedRecordActivity for the book at that position of bookList.
     */
    @Override
    public void onPositionClicked(int position) {
        BookInfo bookInfo = bookList.get(position);
        NeedRecordActivity.start(this, bookInfo);
    }
}
