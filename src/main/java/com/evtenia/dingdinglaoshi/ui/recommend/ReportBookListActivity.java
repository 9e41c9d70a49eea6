/*
 * A report-list screen with one tabbed page per subject and a grade filter. The grade starts from
 * the stored preference and can be changed in a popup grid. Picking a different grade updates the
 * label and the grade field, then asks the visible page and its neighbours to reload their lists.
 * onResume also picks up a grade that the preferences flag as changed. The right title button
 * opens the report screen.
 */
package com.evtenia.dingdinglaoshi.ui.recommend;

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
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.SingleChoiceAdapter;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.ui.book.ReportBookActivity;
import com.evtenia.dingdinglaoshi.ui.book.ReportBookListFragment;
import com.evtenia.dingdinglaoshi.utils.DensityUtils;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

public class ReportBookListActivity extends BaseActivity implements View.OnClickListener, SingleChoiceAdapter.OnItemSelectListener {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TextView gradeText;

    private PopupWindow gradePopup;

    /**
     * Subject names, one pager page and tab title for each. They are read by SubjectPagerAdapter,
     * so they must be loaded before the adapter is created.
     */
    private String[] subjects;
    private SubjectPagerAdapter pagerAdapter;
    /**
     * A 1-based grade number, set when the activity object is built. Grid positions are 0-based,
     * so position = grade - 1 (grade 3 selects cell 2).
     */
    private int grade = UserPrefs.getInstance().getGradeInt();

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, ReportBookListActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_book_list);
        initViews();
    }

    private void initViews() {
        setRightTitleRes(R.string.report);
        showRightTitle();
        setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportBookActivity.start(ReportBookListActivity.this);
            }
        });
        setTitleRes(R.string.reported_book);

        subjects = getResources().getStringArray(R.array.subject_course_choose);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        gradeText = (TextView) findViewById(R.id.tv_grade);
        // Tabs take their titles from getPageTitle, so scrollable mode lets a long subject list
        // run past the screen width.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        pagerAdapter = new SubjectPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The label shows the stored grade's name, which matches the initial value of grade.
        gradeText.setText(GradeUtils.toGradeName(UserPrefs.getInstance().getGradeInt()));
        gradeText.setOnClickListener(this);
    }

    /**
     * Builds the popup on first use, then shows it 11dp below the grade label unless it is already
     * showing.
     */
    private void showGradePopup(View view) {
        initGradePopup();
        if (!gradePopup.isShowing()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                gradePopup.showAsDropDown(view, 0, DensityUtils.dpToPx(11.0F));
            } else {
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                int y = location[1];
                gradePopup.showAtLocation(view, Gravity.NO_GRAVITY, 0, view.getHeight() + y + DensityUtils.dpToPx(11.0F));
            }
        }
    }

    /**
     * Builds the popup only once; later calls return at once, so its grid keeps whatever selection
     * it was built with.
     */
    private void initGradePopup() {
        if (gradePopup == null) {
            gradePopup = new PopupWindow(ReportBookListActivity.this);
            View view = View.inflate(ReportBookListActivity.this, R.layout.pop_layout_screen_live, null);
            gradePopup.setContentView(view);
            view.findViewById(R.id.tv_title).setOnClickListener(this);
            // The popup root is registered for clicks; onClick dismisses the popup when the
            // clicked id is pop_root.
            view.setOnClickListener(this);
            GridView gridview = (GridView) view.findViewById(R.id.gridview);
            String[] grades = getResources().getStringArray(R.array.grade);
            SingleChoiceAdapter adapter = new SingleChoiceAdapter(this, grades);
            adapter.setListener(this);
            // Preselects the cell for the current grade, e.g. grade 1 → position 0.
            adapter.setSelectedPosition(grade - 1);
            gridview.setAdapter(adapter);
            gradePopup.setBackgroundDrawable(new ColorDrawable(0x40000000));
            gradePopup.setOutsideTouchable(true);
            gradePopup.setFocusable(true);
            gradePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                gradePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int height = dm.heightPixels;
                int[] location = new int[2];
                gradeText.getLocationOnScreen(location);
                int y = location[1];
                gradePopup.setHeight(height - y - gradeText.getHeight() - DensityUtils.dpToPx(11.0F));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Takes a grade change flagged in preferences and clears the flag, so it is applied only
        // once. The pages are not reloaded here.
        if (UserPrefs.getInstance().isChangeGrade()) {
            grade = UserPrefs.getInstance().getGradeInt();
            gradeText.setText(GradeUtils.toGradeName(UserPrefs.getInstance().getGradeInt()));
            UserPrefs.getInstance().setChangeGrade(false);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_grade) {
            showGradePopup(view);
        } else if (view.getId() == R.id.pop_root) {
            gradePopup.dismiss();
        } else if (view.getId() == R.id.tv_title) {

        }
    }

    @Override
    public void onItemSelected(int position, String data) {
        gradePopup.dismiss();
        if (grade != position + 1) {
            gradeText.setText(data);
            grade = position + 1;
            refreshFragments();
        }
    }

    // Refreshes the current page and its adjacent pages.
    private void refreshFragments() {
        // instantiateItem hands back the fragment already attached at that position, or makes one
        // through getItem. Each page is in its own try, so a failure skips only that page. At item
        // 0 the previous index is -1 and is skipped; at the last item the next index equals
        // getCount and is skipped.
        try {
            ReportBookListFragment fragment = (ReportBookListFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
            fragment.refreshList();
        } catch (Exception e) {
        }
        try {
            int index = viewPager.getCurrentItem() + 1;
            if (index < pagerAdapter.getCount()) {
                ReportBookListFragment fragment = (ReportBookListFragment) pagerAdapter.instantiateItem(viewPager, index);
                fragment.refreshList();
            }
        } catch (Exception e) {
        }

        try {
            int index = viewPager.getCurrentItem() - 1;
            if (index >= 0) {
                ReportBookListFragment fragment = (ReportBookListFragment) pagerAdapter.instantiateItem(viewPager, index);
                fragment.refreshList();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        // The popup is dismissed before super.onDestroy so its window does not outlive the
        // activity; nulling it means a later initGradePopup would build a new one.
        if (gradePopup != null) {
            gradePopup.dismiss();
            gradePopup = null;
        }
        super.onDestroy();
    }

    /**
     * Returns the grade as last chosen in the popup or picked up in onResume.
     */
    public int getGrade() {
        return grade;
    }

    /**
     * A FragmentPagerAdapter keeps the fragments it has made attached and reuses them, which is
     * why refreshFragments can reach them through instantiateItem.
     */
    class SubjectPagerAdapter extends FragmentPagerAdapter {
        public SubjectPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return ReportBookListFragment.newInstance(subjects[position]);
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
