/*
 * Shows the student's practice books as one swipeable tab per subject, with a tappable grade label
 * that filters what the tabs show. The subject array from resources drives both the ViewPager page
 * count and the tab titles through SubjectPagerAdapter, and each page is a BookListFragment built
 * for one subject. The selected grade lives in the grade field, starting from UserPrefs. It
 * changes either when a cell in the grade popup is picked, which then reloads the visible and
 * neighbouring fragments, or in onResume when UserPrefs flags that the grade was changed
 * elsewhere. getGrade exposes the current value.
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
import com.evtenia.dingdinglaoshi.ui.mine.ChargeVipActivity;
import com.evtenia.dingdinglaoshi.utils.DensityUtils;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;

public class MyBookActivity extends BaseActivity implements View.OnClickListener, SingleChoiceAdapter.OnItemSelectListener {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private SubjectPagerAdapter pagerAdapter;
    private String[] subjects;
    private View vipView;
    private Button addPracticeButton;

    private LoadingDialog loadingDialog;
    private TextView gradeView;
    /**
     * Grade is 1-based, as stored in UserPrefs; it is read once when the activity object is
     * constructed and is the value the popup preselects and onItemSelected compares against.
     */
    private int grade = UserPrefs.getInstance().getGradeInt();
    /**
     * Built lazily on the first grade tap and reused afterwards, so its grid selection is only
     * seeded once; it is released in onDestroy.
     */
    private PopupWindow gradePopup;

    /**
     * 启动该Activity
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, MyBookActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_practice);
        // 初始化标题栏
        initTitleBar();
    }

    /**
     * 初始化Views：标题栏&列表
     */
    public void initTitleBar() {
        // Must be loaded before the pager adapter is attached, because getCount and getPageTitle
        // index straight into this array.
        subjects = getResources().getStringArray(R.array.subject_course_choose);
        // 设置标题
        setTitleRes(R.string.student_practice);

        gradeView = (TextView)findViewById(R.id.tv_grade) ;
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        vipView = findViewById(R.id.rl_open_vip);
        addPracticeButton = (Button)findViewById(R.id.btn_add_practice);

        //将TabLayout和ViewPager进行关联，让两者联动起来
        tabLayout.setupWithViewPager(viewPager);
        //设置Tablayout的模式
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        //为TabLayout添加tab名称
        pagerAdapter = new SubjectPagerAdapter(getSupportFragmentManager());
        // Attaching the adapter after setupWithViewPager still works, since the TabLayout listens
        // for adapter changes and rebuilds one tab per getPageTitle entry.
        viewPager.setAdapter(pagerAdapter);

        // GradeUtils turns the 1-based grade number into its display name, e.g. the stored grade 3
        // becomes that grade's label.
        gradeView.setText(GradeUtils.toGradeName(UserPrefs.getInstance().getGradeInt()));

        gradeView.setOnClickListener(this);
        vipView.setOnClickListener(this);
        addPracticeButton.setOnClickListener(this);

        // The VIP row is hidden right away, so its click branch in onClick cannot be reached while
        // it stays GONE.
        vipView.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The change flag is a one-shot signal: it is cleared after use so that later resumes do
        // not reapply the grade. Only the label and field are updated here; the fragments are not
        // refreshed on this path.
        if (UserPrefs.getInstance().isChangeGrade()) {
            grade = UserPrefs.getInstance().getGradeInt() ;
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
        // Dismissing a still-showing popup before the window goes away avoids a leaked-window
        // error; nulling it lets a later initGradePopup rebuild it.
        if (gradePopup != null) {
            gradePopup.dismiss();
            gradePopup = null;
        }
    }

    @Override
    public void onClick(View v) {
        // One listener serves the grade label, the VIP row, the add button and the views inside
        // the popup, so views are told apart by id.
        if (v.getId() == R.id.tv_grade) {
            showGradePopup(v);
        } else if (v.getId() == R.id.pop_root) {    //点击关闭弹框层
            // Reached when the popup's background area (id pop_root) is tapped, giving a
            // tap-outside-the-grid-to-close behaviour.
            gradePopup.dismiss();
        } else if (v.getId() == R.id.tv_title) {
            //这里添加什么都不做的原因是：防止点击pop_content层向下传递消息
        } else if (v.getId() == R.id.rl_open_vip) {
            // 开通VIP会员
            ChargeVipActivity.start(this);
        } else if (v.getId() == R.id.btn_add_practice) {
            // 添加自主学习资料
            ChooseBookActivity.start(this);
        }
    }

    private void showGradePopup(View v) {
        initGradePopup();
        if (!gradePopup.isShowing()) {
            // Before Android N the popup is anchored below the label with an 11dp gap. From N on
            // it is placed at an absolute screen y instead: the label's top plus its height plus
            // the same 11dp, so it sits just under the label either way.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                gradePopup.showAsDropDown(v, 0, DensityUtils.dpToPx(11.0F));
            } else {
                //获取当前view的位置
                int[] location = new int[2];
                // The popup is placed from the label's on-screen position, not its position inside
                // the layout, because showAtLocation takes screen coordinates.
                v.getLocationOnScreen(location);
                int y = location[1];
                //设置弹出弹框的位置
                gradePopup.showAtLocation(v, Gravity.NO_GRAVITY, 0, y + v.getHeight() + DensityUtils.dpToPx(11.0F));
            }
        }
    }

    private void initGradePopup() {
        // The popup is only built when none exists, so all the listener, adapter and sizing work
        // below runs once per popup instance.
        if (gradePopup == null) {
            gradePopup = new PopupWindow(this);
            View view = View.inflate(this, R.layout.pop_layout_screen_live, null);
            gradePopup.setContentView(view);
            view.findViewById(R.id.tv_title).setOnClickListener(this);
            // The root view shares the activity's listener so taps on empty space close the popup;
            // tv_title also gets it so taps there are consumed instead of falling through to the
            // root.
            view.setOnClickListener(this);

            //根据数据提供适配器
            GridView gridview = (GridView) view.findViewById(R.id.gridview);
            String[] grades = getResources().getStringArray(R.array.grade);
            SingleChoiceAdapter adapter = new SingleChoiceAdapter(this, grades);
            adapter.setListener(this);
            // The adapter is 0-based while grade is 1-based, so grade 3 preselects grid position
            // 2.
            adapter.setSelectedPosition(grade-1);
            //设置数据
            gridview.setAdapter(adapter);

            //设置弹框的背景
            gradePopup.setBackgroundDrawable(new ColorDrawable(0x40000000));

            // Outside touch together with focusability lets the popup be dismissed by touching
            // outside it or pressing back.
            gradePopup.setOutsideTouchable(true);//外部可触摸
            gradePopup.setFocusable(true);//可聚焦

            //设置popupwindow显示的大小
            gradePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            // Before N a MATCH_PARENT height is used. From N on the height is computed as the
            // space left below the label, matching where showGradePopup places the window there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                gradePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int height = dm.heightPixels;
                //获取当前view的位置
                int[] location = new int[2];
                gradeView.getLocationOnScreen(location);
                int y = location[1];
                // Example: a 1920 px screen, label top at 200 px, label height 100 px and 11dp of
                // 33 px gives 1920 - 200 - 100 - 33 = 1587 px.
                gradePopup.setHeight(height - y - gradeView.getHeight() - DensityUtils.dpToPx(11.0F));
            }
        }
    }

    @Override
    public void onItemSelected(int index, String item) {
        gradePopup.dismiss();
        // Grid position index maps to grade index+1, so picking position 4 selects grade 5.
        // Reselecting the current grade only closes the popup with no reload.
        if (grade != index+1) {
            gradeView.setText(item);
            grade = index + 1;
            refreshFragments();
        }
    }

    //刷新数据，重新加载数据列表
    private void refreshFragments() {
        // The current page and its two neighbours are refreshed because the ViewPager keeps
        // adjacent pages alive. For an already-added page, instantiateItem of a
        // FragmentPagerAdapter returns the existing fragment. Each page is refreshed in its own
        // try, so a failure on one page does not stop the others.
        try {
            // 当前fragment刷新
            BookListFragment currentFragment = (BookListFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
            currentFragment.refreshList();
        } catch (Exception e) {

        }
        try {
            // 下一个fragment刷新
            int index = viewPager.getCurrentItem()+1;
            // On the last tab there is no next page, so index equals getCount and is skipped.
            if (index < pagerAdapter.getCount()) {
                BookListFragment currentFragment = (BookListFragment) pagerAdapter.instantiateItem(viewPager, index);
                currentFragment.refreshList();
            }
        } catch (Exception e) {

        }
        try {
            // 上一个fragment刷新
            int index = viewPager.getCurrentItem()-1;
            // On the first tab the previous index is -1 and is skipped.
            if (index >= 0) {
                BookListFragment currentFragment = (BookListFragment) pagerAdapter.instantiateItem(viewPager, index);
                currentFragment.refreshList();
            }
        } catch (Exception e) {

        }
    }

    /**
     * viewPager适配器，每个科目对应一个Fragment
     */
    class SubjectPagerAdapter extends FragmentPagerAdapter {
        public SubjectPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets only its subject name; anything grade-dependent has to be obtained
            // separately, for which getGrade is public.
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

    /**
     * Returns the grade last chosen in the popup or picked up in onResume, 1-based.
     */
    public int getGrade() {
        return grade;
    }
}
