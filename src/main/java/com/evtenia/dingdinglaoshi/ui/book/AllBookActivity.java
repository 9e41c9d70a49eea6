/*
 * Shows books in one tab per subject for a selected grade, and lets the user change that grade or
 * report a missing book. The subject array drives GradePagerAdapter, which builds one
 * AllBookListFragment per subject name, and those fragments read the grade back through getGrade
 * when they load. Tapping the grade label opens a popup grid of grades. Picking a different grade
 * updates the grade field and asks the current tab and its neighbours to reload. onResume also
 * picks up a grade changed on another screen through the UserPrefs change flag.
 */
package com.evtenia.dingdinglaoshi.ui.book;

import android.app.Activity;
import android.app.Dialog;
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.SingleChoiceAdapter;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.ui.mine.ChargeVipActivity;
import com.evtenia.dingdinglaoshi.ui.recommend.ReportBookListActivity;
import com.evtenia.dingdinglaoshi.utils.DensityUtils;
import com.evtenia.dingdinglaoshi.utils.DialogUtils;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;

/**
 * 学生练习
 */

public class AllBookActivity extends BaseActivity implements View.OnClickListener, SingleChoiceAdapter.OnItemSelectListener {
    private TextView gradeText;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    private LoadingDialog progressDialog;
    private GradePagerAdapter pagerAdapter;
    /**
     * Grades are 1-based, while the popup grid is 0-based: grid position p means grade p + 1. The
     * value is read from UserPrefs when the activity object is constructed.
     */
    private int grade = UserPrefs.getInstance().getGradeInt();
    private PopupWindow gradePopup;
    private View vipBanner;
    private Button addButton;

    /**
     * Must be loaded before the pager adapter is attached, since getCount, getItem and
     * getPageTitle all index into it.
     */
    private String[] subjects;
    private Dialog reportDialog;

    public static void start(Activity activity){
        Intent intent = new Intent(activity,AllBookActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_practice);
        // Despite its name, initTitleBar performs all view setup for the screen.
        initTitleBar();
    }

    public void initTitleBar() {
        subjects = getResources().getStringArray(R.array.subject_course_choose);
        setTitleRes(R.string.student_practice);

        setRightTitleRes(R.string.no_find_book);
        setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//未找到课本
                showReportDialog();
            }
        });
        showRightTitle();

        gradeText = (TextView) findViewById(R.id.tv_grade);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        vipBanner = findViewById(R.id.rl_open_vip);
        addButton = (Button)findViewById(R.id.btn_add_practice);

        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        pagerAdapter = new GradePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The label shows the grade stored in UserPrefs, which at this point equals the grade
        // field.
        gradeText.setText(GradeUtils.toGradeName(UserPrefs.getInstance().getGradeInt()));

        gradeText.setOnClickListener(this);
        vipBanner.setOnClickListener(this);
        addButton.setOnClickListener(this);

        // The banner is hidden, though its click handler is still registered above.
        vipBanner.setVisibility(View.GONE);
    }

    /**
     * The dialog is built on the first call and kept in reportDialog; later calls show the kept
     * instance. Its confirm button opens ReportBookListActivity and its cancel button opens
     * ReportBookActivity.
     */
    private void showReportDialog(){
        if(reportDialog != null){
            reportDialog.show();
        }else{
            reportDialog = DialogUtils.createChoiceDialog(this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(v.getId() == R.id.confirm){
                        ReportBookListActivity.start(AllBookActivity.this);
                    }else if(v.getId() == R.id.cancel){
                        ReportBookActivity.start(AllBookActivity.this);
                    }
                }
            });
        }
    }

    /**
     * One fragment per subject, with the position used as an index into subjects.
     * FragmentPagerAdapter keeps created fragments attached, which is what lets refreshFragments
     * get existing fragments back through instantiateItem.
     */
    class GradePagerAdapter extends FragmentPagerAdapter {

        public GradePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return AllBookListFragment.newInstance(subjects[position]);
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

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared after it is read, so each grade change made elsewhere updates the
        // label once.
        if (UserPrefs.getInstance().isChangeGrade()) {
            grade = UserPrefs.getInstance().getGradeInt();
            gradeText.setText(GradeUtils.toGradeName(UserPrefs.getInstance().getGradeInt()));
            UserPrefs.getInstance().setChangeGrade(false);
        }
    }

    @Override
    public void onDestroy() {
        // Dismisses any open dialog or popup so no window is left showing when the activity goes
        // away.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (gradePopup != null) {
            gradePopup.dismiss();
            gradePopup = null;
        }

        if(reportDialog != null){
            reportDialog.dismiss();
            reportDialog = null;
        }

        super.onDestroy();
    }

    private void showGradePopup(View v) {
        // The popup is built on first use only.
        initGradePopup();
        if(!gradePopup.isShowing()){
            // Below Android N the popup is dropped 11dp under the anchor. From N on, it is placed
            // at absolute screen coordinates: with an anchor top at y=200, height 48 and 11dp =
            // 33px, its top is at y=281.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                gradePopup.showAsDropDown(v, 0, DensityUtils.dpToPx(11));
            } else {
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                int y = location[1];
                gradePopup.showAtLocation(v, Gravity.NO_GRAVITY, 0, v.getHeight() + y + DensityUtils.dpToPx(11));
            }
        }
    }

    private void initGradePopup() {
        if (gradePopup == null) {
            gradePopup = new PopupWindow(this);

            View view = View.inflate(this, R.layout.pop_layout_screen_live, null);
            gradePopup.setContentView(view);
            view.findViewById(R.id.tv_title).setOnClickListener(this);
            view.setOnClickListener(this);

            GridView gridview = (GridView) view.findViewById(R.id.gridview);
            String[] grades = getResources().getStringArray(R.array.grade);
            SingleChoiceAdapter adapter = new SingleChoiceAdapter(this, grades);
            adapter.setListener(this);
            // The highlighted cell is set only when the popup is first built, from the grade at
            // that moment.
            adapter.setSelectedPosition(grade - 1);
            gridview.setAdapter(adapter);

            // A translucent background, together with outside-touchable and focusable, lets a
            // touch outside the popup or the back key dismiss it.
            gradePopup.setBackgroundDrawable(new ColorDrawable(0x40000000));
            gradePopup.setOutsideTouchable(true);
            gradePopup.setFocusable(true);
            gradePopup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            // Below N the popup fills the window. From N on, its height is the screen height minus
            // everything down to the gradeText bottom and the 11dp gap: 1920 - 200 - 48 - 33 =
            // 1639, so it ends at the screen bottom.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                gradePopup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
            } else {
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int height = dm.heightPixels;
                int[] location = new int[2];
                gradeText.getLocationOnScreen(location);
                int y = location[1];
                gradePopup.setHeight(height - y - gradeText.getHeight() - DensityUtils.dpToPx(11));
            }
        }
    }


    @Override
    public void onItemSelected(int position, String data) {
        // The popup always closes. The grade and lists change only when a different grade is
        // picked: position 2 means grade 3, and re-picking the current grade does nothing.
        gradePopup.dismiss();
        if (this.grade != position + 1) {
            gradeText.setText(data);
            grade = position + 1;
            refreshFragments();
        }
    }

    /**
     * Refreshes the visible tab and the tabs directly left and right of it. Each is in its own try
     * block, so a missing or failing neighbour does not stop the others. Tabs further away reload
     * through their own onResume.
     */
    private void refreshFragments() {
        try {
            AllBookListFragment fragment = (AllBookListFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
            fragment.refreshList();
        } catch (Exception e) {
        }

        try {
            int index = viewPager.getCurrentItem() + 1;
            if (index < pagerAdapter.getCount()) {
                AllBookListFragment fragment = (AllBookListFragment) pagerAdapter.instantiateItem(viewPager, index);
                fragment.refreshList();
            }
        } catch (Exception e) {
        }

        try {
            int index = viewPager.getCurrentItem() - 1;
            if (index >= 0) {
                AllBookListFragment fragment = (AllBookListFragment) pagerAdapter.instantiateItem(viewPager, index);
                fragment.refreshList();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_grade) {
            showGradePopup(v);

        } else if (v.getId() == R.id.pop_root) {
            // A tap on the popup root closes it, while a tap on tv_title is deliberately ignored.
            gradePopup.dismiss();

        } else if (v.getId() == R.id.tv_title) {

        } else if (v.getId() == R.id.rl_open_vip) {
            ChargeVipActivity.start(AllBookActivity.this);
        }else if(v.getId() == R.id.btn_add_practice){
            ChooseBookActivity.start(AllBookActivity.this);
        }
    }

    /**
     * Read by AllBookListFragment when it builds its request.
     */
    public int getGrade(){
        return grade;
    }
}
