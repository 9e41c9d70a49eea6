/*
 * Shows a student's books as one swipeable tab per subject and lets the student pick a grade from
 * a grid popup. The subject names loaded from a string array supply both the tab titles and the
 * BookListFragment built for each page. The chosen grade is kept in currentGrade and exposed
 * through getGrade. It starts from UserPrefs and is updated either by the popup's selection
 * callback or, in onResume, when UserPrefs flags that the grade was changed elsewhere. After a new
 * grade is picked, the visible page's fragment is run through onResume again.
 */
package com.evtenia.dingdinglaoshi.ui.book;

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
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.SingleChoiceAdapter;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.utils.DensityUtils;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;

public class StudentBookActivity extends BaseActivity implements View.OnClickListener, SingleChoiceAdapter.OnItemSelectListener {

    private PopupWindow gradePopup;
    /**
     * Grades are 1-based here, while popup grid positions are 0-based, so position 2 maps to grade
     * 3. The value is read from UserPrefs when the activity object is constructed.
     */
    private int currentGrade = UserPrefs.getInstance().getGradeInt();//当前选定的年级

    private TextView gradeText;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private SubjectPagerAdapter pagerAdapter;
    private LoadingDialog loadingDialog;
    private String[] subjects;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_practice);
        initTitleBar();
    }

    public void initTitleBar() {
        // Loaded before the pager adapter is attached, because getCount, getItem and getPageTitle
        // index straight into this array.
        subjects = getResources().getStringArray(R.array.subject_course_choose);
        setTitleRes(R.string.student_practice);
        gradeText = (TextView) findViewById(R.id.tv_grade);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The tabs take their count and titles from the pager adapter, so both follow the subjects
        // array.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        //设置用来翻页的适配器
        pagerAdapter = new SubjectPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        gradeText.setText(GradeUtils.toGradeName(UserPrefs.getInstance().getGradeInt()));
        gradeText.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is consumed and cleared. A grade change made on another screen is therefore
        // applied once, refreshing currentGrade and the label, and later resumes leave them alone.
        if (UserPrefs.getInstance().isChangeGrade()) {
            currentGrade = UserPrefs.getInstance().getGradeInt();
            gradeText.setText(GradeUtils.toGradeName(UserPrefs.getInstance().getGradeInt()));
            UserPrefs.getInstance().setChangeGrade(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both windows are dismissed here so that no dialog or popup stays attached to the
        // destroyed activity.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (gradePopup != null) {
            gradePopup.dismiss();
            gradePopup = null;
        }
    }

    //显示年级选择弹窗
    private void showGradePopup(View view) {
        // The popup is built on first use only, and later calls reuse the same window and grid.
        createGradePopup();
        if (!gradePopup.isShowing()) {
            // Below API 24 the popup drops down 11dp under the clicked view. From API 24 on, it is
            // placed at an absolute position: the view's on-screen top plus its height plus 11dp,
            // which matches the height set in createGradePopup.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                gradePopup.showAsDropDown(view, 0, DensityUtils.dpToPx(11));
            } else {
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                int y = location[1];
                gradePopup.showAtLocation(view, Gravity.NO_GRAVITY, 0, y + view.getHeight() + DensityUtils.dpToPx(11));
            }
        }
    }

    private void createGradePopup() {
        if (gradePopup == null) {
            gradePopup = new PopupWindow(this);
            View contentView = View.inflate(this, R.layout.pop_layout_screen_live, null);
            gradePopup.setContentView(contentView);

            // Taps on the title are caught by its own listener, which onClick ignores, so they do
            // not fall through to the content view's listener.
            contentView.findViewById(R.id.tv_title).setOnClickListener(this);
            contentView.setOnClickListener(this);

            GridView gridview = (GridView) contentView.findViewById(R.id.gridview);
            String[] list = getResources().getStringArray(R.array.grade);
            SingleChoiceAdapter adapter = new SingleChoiceAdapter(this, list);
            adapter.setListener(this);
            // Highlights the grade that is current when the popup is first built, converting the
            // 1-based grade to a 0-based grid position.
            adapter.setSelectedPosition(currentGrade - 1);
            gridview.setAdapter(adapter);

            // The translucent black background dims the screen below the list. Outside touches
            // plus the focusable flag let the popup close on a tap outside it or on the back key.
            gradePopup.setBackgroundDrawable(new ColorDrawable(0x40000000));
            gradePopup.setOutsideTouchable(true);
            gradePopup.setFocusable(true);
            gradePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            // From API 24 on, the height is computed so that the popup ends at the screen bottom.
            // For example, with a 1920px screen, the label's top at 200px, its height 100px and
            // 11dp equal to 33px, the height is 1920 - 200 - 100 - 33 = 1587px. Earlier versions
            // simply match the parent.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                gradePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int screenHeight = dm.heightPixels;
                int[] location = new int[2];
                gradeText.getLocationOnScreen(location);
                int y = location[1];
                gradePopup.setHeight(screenHeight - y - gradeText.getHeight() - DensityUtils.dpToPx(11));
            }
        }
    }

    @Override
    public void onItemSelected(int position, String data) {
        // The popup closes on every pick. Picking the grade already in use changes nothing else.
        gradePopup.dismiss();
        if (currentGrade != position + 1) {
            gradeText.setText(data);
            currentGrade = position + 1;
            try {
                // For a FragmentPagerAdapter, instantiateItem returns the fragment already held
                // for that page when one exists, so the visible page's onResume runs again. Any
                // exception here, such as a failed cast, is swallowed, and the new grade stays in
                // place.
                BookListFragment currentFragment = (BookListFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
                currentFragment.onResume();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the grade currently selected on this screen, 1-based.
     */
    public int getGrade() {
        return currentGrade;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_grade) {
            showGradePopup(view);
        } else if (view.getId() == R.id.pop_root) {//点击弹窗外退出
            gradePopup.dismiss();
        } else if (view.getId() == R.id.tv_title) {//过滤掉点击title的情况
        }
    }

    /**
     * Creates one page per entry in subjects. Each page is a BookListFragment built from that
     * subject name, and the same name is used as the tab title.
     */
    class SubjectPagerAdapter extends FragmentPagerAdapter {

        public SubjectPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return BookListFragment.newInstance(subjects[position]);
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
