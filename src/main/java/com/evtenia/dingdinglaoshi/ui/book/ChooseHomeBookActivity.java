/*
 * Lets the user pick one book, from tabs per subject with a grade popup, and hands it back to the
 * caller. Fragments report a pick through setSelectedBook, and initTitleBar exposes the current
 * grade. The choose button puts the book into a result intent with RESULT_OK and finishes, so the
 * result only reaches a caller that started this for a result. A grade change calls stopRefresh on
 * the current page and its neighbours.
 */
package com.evtenia.dingdinglaoshi.ui.book;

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
import com.evtenia.dingdinglaoshi.bean.BookInfo;
import com.evtenia.dingdinglaoshi.utils.DensityUtils;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;

/**
 * 选择练习主页
 */
public class ChooseHomeBookActivity extends BaseActivity implements View.OnClickListener,
        SingleChoiceAdapter.OnItemSelectListener {

    private String[] subjects;
    /**
     * One-based grade, first read from the saved preference; the popup's position plus one
     * afterwards.
     */
    private int grade = UserPrefs.getInstance().getGradeInt();

    /**
     * Only the latest pick is kept; null until a fragment reports one.
     */
    private BookInfo selectedBook;

    private TextView gradeView;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private Button chooseButton;
    private TextView selectedView;

    private LoadingDialog loadingDialog;
    private PopupWindow gradePopup;
    private ChooseHomeBookPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_home_book);

        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Applies a grade change flagged elsewhere, then clears the flag so it is applied once.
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
        if (gradePopup != null) {
            gradePopup.dismiss();
            gradePopup = null;
        }
    }

    @Override
    public void onItemSelected(int selectedPosition, String data) {
        gradePopup.dismiss();
        // Tapping the third cell sets grade 3; picking the current grade only closes the popup.
        if (grade != (selectedPosition + 1)) {
            gradeView.setText(data);
            grade = selectedPosition + 1;

            refreshFragments();
        }
    }

    /**
     * Each call replaces the previous pick, so the label always reads one book.
     */
    public void setSelectedBook(BookInfo selectedBook) {
        this.selectedBook = selectedBook;
        selectedView.setText("已选择1本");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_grade) {
            showGradePopup(v);
        } else if (v.getId() == R.id.pop_root) {
            gradePopup.dismiss();
        } else if (v.getId() == R.id.tv_title) {

        } else if (v.getId() == R.id.btn_choose) {
            // Without a pick the page stays open and shows a hint.
            if (selectedBook == null) {
                ToastUtils.showToast(R.string.no_choose_book);
            } else {
                Intent intent = new Intent();
                // The caller reads the book from the "book" extra.
                intent.putExtra("book", selectedBook);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // No result is set here, so a caller waiting for one receives RESULT_CANCELED.
        super.onBackPressed();
    }

    /**
     * Exposes the current grade.
     */
    public int initTitleBar() {
        return grade;
    }

    private void initViews() {
        subjects = getResources().getStringArray(R.array.subject_course_choose);
        setTitleRes(R.string.student_choose_practice);

        gradeView = (TextView) findViewById(R.id.tv_grade);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        chooseButton = (Button) findViewById(R.id.btn_choose);
        selectedView = (TextView) findViewById(R.id.tv_btn_title);

        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        pagerAdapter = new ChooseHomeBookPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        gradeView.setText(GradeUtils.toGradeName(UserPrefs.getInstance().getGradeInt()));

        gradeView.setOnClickListener(this);
        chooseButton.setOnClickListener(this);
    }

    private void showGradePopup(View view) {
        initGradePopup();
        if (!gradePopup.isShowing()) {
            // Below API 24 the popup drops down 11dp under the anchor; from 24 on it is placed by
            // screen position below the anchor.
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
        // Built once; the grid's checked cell reflects the grade at creation only.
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
            adapter.setSelectedPosition(grade - 1);
            gridview.setAdapter(adapter);

            gradePopup.setBackgroundDrawable(new ColorDrawable(0x40000000));
            gradePopup.setOutsideTouchable(true);
            gradePopup.setFocusable(true);

            gradePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            // From API 24 on, the height runs from 11dp below the grade label to the bottom of the
            // screen.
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
     * Covers the current page and both neighbours, each in its own try so one failure does not
     * skip the rest. On the first page the previous index is −1 and is skipped; on the last, the
     * next index equals getCount and is skipped.
     */
    private void refreshFragments() {
        // 刷新当前页面
        try {
            ChooseHomeBookListFragment fragment = (ChooseHomeBookListFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
            fragment.stopRefresh();
        } catch (Exception e) {
            // do nothing
        }
        // 刷新下个页面
        try {
            int nextPosition = viewPager.getCurrentItem() + 1;
            if (nextPosition < pagerAdapter.getCount()) {
                ChooseHomeBookListFragment nextFragment = (ChooseHomeBookListFragment) pagerAdapter.instantiateItem(viewPager, nextPosition);
                nextFragment.stopRefresh();
            }
        } catch (Exception e) {
            // do nothing
        }
        // 刷新上个页面
        try {
            int prePosition = viewPager.getCurrentItem() - 1;
            if (prePosition >= 0) {
                ChooseHomeBookListFragment preFragment = (ChooseHomeBookListFragment) pagerAdapter.instantiateItem(viewPager, prePosition);
                preFragment.stopRefresh();
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * One page per subject; the same subjects array supplies the titles and the count.
     */
    class ChooseHomeBookPagerAdapter extends FragmentPagerAdapter {

        public ChooseHomeBookPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return ChooseHomeBookListFragment.newInstance(subjects[position]);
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
