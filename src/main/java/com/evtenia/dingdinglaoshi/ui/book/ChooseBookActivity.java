/*
 * Lets the user pick several books to add. Pages are subjects from the subject_course_choose
 * array, and a grade popup filters them. Each ChooseBookListFragment reads the grade through
 * getGrade and gets the activity's selectedBooks list through initTitleBar, so ticks made on any
 * tab land in one list. The fragment then calls updateSelectedCount. The choose button sends the
 * selected ids as a JSON array to the add-book endpoint and closes the page on success. Choosing a
 * different grade reloads only the tab on screen.
 */
package com.evtenia.dingdinglaoshi.ui.book;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.SingleChoiceAdapter;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.BaseResult;
import com.evtenia.dingdinglaoshi.bean.BookInfo;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.DensityUtils;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 选择书籍页面，按年级和科目分页，可多选后提交
 */
public class ChooseBookActivity extends BaseActivity implements View.OnClickListener,
        SingleChoiceAdapter.OnItemSelectListener {

    /**
     * Tab titles and per-page subject filter; filled in initViews before the pager adapter is set,
     * since getCount reads its length.
     */
    private String[] subjects;
    /**
     * One-based grade: the popup's cell position plus one, first read from the saved preference
     * when the activity is constructed.
     */
    private int grade = UserPrefs.getInstance().getGradeInt();

    /**
     * Shared with every tab's adapter, which adds and removes books on it; this class only reads
     * it.
     */
    private List<BookInfo> selectedBooks = new ArrayList<>();

    private TextView gradeView;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private Button chooseButton;
    private TextView selectedCountView;

    private LoadingDialog loadingDialog;
    /**
     * Built lazily on the first tap of the grade label and reused afterwards.
     */
    private PopupWindow gradePopup;
    private ChooseBookPagerAdapter pagerAdapter;

    public static void start(Activity context) {
        Intent intent = new Intent(context, ChooseBookActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_book);

        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Another screen can flag a grade change in the preferences; the flag is cleared after it
        // is applied, so it is taken up once.
        if (UserPrefs.getInstance().isChangeGrade()) {
            grade = UserPrefs.getInstance().getGradeInt();
            gradeView.setText(GradeUtils.toGradeName(UserPrefs.getInstance().getGradeInt()));
            UserPrefs.getInstance().setChangeGrade(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        // Dismissing a popup that may still be showing keeps its window from outliving the
        // activity.
        if (gradePopup != null) {
            gradePopup.dismiss();
            gradePopup = null;
        }
    }

    @Override
    public void onItemSelected(int selectedPosition, String data) {
        // Positions are zero-based, so tapping the third cell sets grade 3; picking the grade
        // already set only closes the popup.
        gradePopup.dismiss();
        if (grade != (selectedPosition + 1)) {
            gradeView.setText(data);
            grade = selectedPosition + 1;

            try {
                // instantiateItem returns the fragment the FragmentManager already holds for the
                // visible page, whose refreshComplete restarts its list refresh. Any failure, such
                // as a page without a view yet, is ignored. Other tabs pick up the new grade the
                // next time they load.
                ChooseBookListFragment fragment = (ChooseBookListFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
                fragment.refreshComplete();
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    @Override
    public void onClick(View v) {
        // tv_grade opens the popup, pop_root is the popup's root view so a tap on its dimmed area
        // closes it, and tv_title is registered but does nothing.
        if (v.getId() == R.id.tv_grade) {
            showGradePopup(v);
        } else if (v.getId() == R.id.pop_root) {
            gradePopup.dismiss();
        } else if (v.getId() == R.id.tv_title) {

        } else if (v.getId() == R.id.btn_choose) {
            // With nothing ticked, no request is sent.
            if (selectedBooks.isEmpty()) {
                ToastUtils.showToast("请选择书籍");
            } else {
                Map<String, String> params = UserPrefs.getInstance().getLoginParams();
                params.put("book_id_list", buildBookIdList());
                UploadService.getInstance().sendRequest(ApiUrls.ADD_BOOK, params, new ResultCallback() {
                    @Override
                    public void onSuccess(int requestCode, String response) {
                        BaseResult result = GsonUtils.fromJson(response, BaseResult.class);
                        if (result == null) {
                            ToastUtils.showToast(R.string.connect_error);
                        } else if (result.getCode() != 0) {
                            ToastUtils.showToast(result.getError_msg());
                        } else {
                            // On success the server's message is shown as the confirmation before
                            // the page closes.
                            ToastUtils.showToast(result.getError_msg());
                            finish();
                        }
                    }

                    @Override
                    public void onFail(int requestCode, Exception e) {
                        ToastUtils.showToast(R.string.connect_error);
                    }
                });
            }
        }
    }

    /**
     * Returns the live list, not a copy, so fragment adapters edit the activity's selection
     * directly.
     */
    public List<BookInfo> initTitleBar() {
        return selectedBooks;
    }

    public void updateSelectedCount() {
        // For example, three ticked books show "已选择3本".
        selectedCountView.setText("已选择" + selectedBooks.size() + "本");
    }

    /**
     * Read by each fragment when it builds its request.
     */
    public int getGrade() {
        return grade;
    }

    private void initViews() {
        subjects = getResources().getStringArray(R.array.subject_course_choose);
        setTitleRes(R.string.student_choose_practice);

        gradeView = (TextView) findViewById(R.id.tv_grade);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        chooseButton = (Button) findViewById(R.id.btn_choose);
        selectedCountView = (TextView) findViewById(R.id.tv_btn_title);

        // Tabs take their titles from the pager adapter's getPageTitle; scrollable mode lets many
        // subjects fit in one row.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        pagerAdapter = new ChooseBookPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        gradeView.setText(GradeUtils.toGradeName(UserPrefs.getInstance().getGradeInt()));

        gradeView.setOnClickListener(this);
        chooseButton.setOnClickListener(this);
    }

    private void showGradePopup(View view) {
        initGradePopup();
        if (!gradePopup.isShowing()) {
            // Below API 24 the popup drops down 11dp under the anchor. From 24 on, it is placed by
            // screen coordinates: with the anchor's top at 200px, a height of 120px and 11dp as
            // 33px, the popup's top is at 353px.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                gradePopup.showAsDropDown(view, 0, DensityUtils.dpToPx(11.0F));
            } else {
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                int y = location[1];
                gradePopup.showAtLocation(view, Gravity.NO_GRAVITY, 0, y + view.getHeight() + DensityUtils.dpToPx(11.0F));
            }
        }
    }

    private void initGradePopup() {
        // Built once; the grid's checked cell is set from the grade only here, at creation.
        if (gradePopup == null) {
            gradePopup = new PopupWindow(this);
            View view = View.inflate(this, R.layout.pop_layout_screen_live, null);
            gradePopup.setContentView(view);
            view.findViewById(R.id.tv_title).setOnClickListener(this);
            view.setOnClickListener(this);

            // gridview
            GridView gridview = (GridView) view.findViewById(R.id.gridview);
            String[] grades = getResources().getStringArray(R.array.grade);
            SingleChoiceAdapter adapter = new SingleChoiceAdapter(this, grades);
            adapter.setListener(this);
            // Converts the one-based grade to the grid's zero-based position.
            adapter.setSelectedPosition(grade - 1);
            gridview.setAdapter(adapter);

            // Translucent dark background behind the grid; touches outside the popup close it, and
            // focus lets it take input.
            gradePopup.setBackgroundDrawable(new ColorDrawable(0x40000000));
            gradePopup.setOutsideTouchable(true);
            gradePopup.setFocusable(true);

            gradePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            // Below API 24 it fills the screen. From 24 on, it stops at the screen bottom: a
            // 1920px screen, anchor top 200px, height 120px and 33px gap gives 1920 − 200 − 120 −
            // 33 = 1567px.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                gradePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                DisplayMetrics outMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
                int heightPixels = outMetrics.heightPixels;

                int[] location = new int[2];
                gradeView.getLocationOnScreen(location);
                int y = location[1];

                gradePopup.setHeight(heightPixels - y - gradeView.getHeight() - DensityUtils.dpToPx(11.0F));
            }
        }
    }

    /**
     * Serialises the ids as a JSON array, for example books 5 and 9 give "[5,9]".
     */
    private String buildBookIdList() {
        ArrayList<Integer> bookIds = new ArrayList<>();
        for (BookInfo info : selectedBooks) {
            bookIds.add(info.getId());
        }
        return GsonUtils.toJson(bookIds);
    }

    /**
     * One page per subject; FragmentPagerAdapter keeps the fragments it has made in the
     * FragmentManager, so getItem runs only the first time each position is needed.
     */
    class ChooseBookPagerAdapter extends FragmentPagerAdapter {

        public ChooseBookPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return ChooseBookListFragment.newInstance(subjects[position]);
        }

        @Override
        public int getCount() {
            return subjects.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return subjects[position];
        }
    }

}
