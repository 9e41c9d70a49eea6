/*
 * Sets up the screen header and a two-tab pager of course introduction and discussion fragments,
 * with no whiteboard. The constructor finds the views, connects the tabs to the pager through the
 * adapter, and then creates the fragments and sets the title text. A reflective helper reshapes
 * the tab strip so the tabs share its width evenly with fixed side margins. releaseHandler empties
 * and drops the handler.
 */
package com.evtenia.dingdinglaoshi.ui.replay;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.CourseDetailInfo;
import com.evtenia.dingdinglaoshi.bean.OutlineInfo;
import com.evtenia.dingdinglaoshi.ui.coach.CourseDiscussFragment;
import com.evtenia.dingdinglaoshi.ui.coach.CourseIntroduceFragment;
import com.evtenia.dingdinglaoshi.utils.DensityUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the course title and the course info / discussion tabs.
 */
public class ReplayTabView {

    private AppBarLayout appBarLayout;
    private TextView titleView;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * The length of this array sets the adapter's page count, so it must match the two fragments
     * added in initFragments.
     */
    private int[] tabTitleIds = {R.string.course_info, R.string.discuss};
    private List<Fragment> fragments = new ArrayList<>();
    private Activity activity;
    private View rootView;
    private OutlineInfo outlineInfo;
    private CourseDetailInfo courseDetailInfo;

    /**
     * initViews runs first because initFragments writes the title into titleView.
     */
    public ReplayTabView(Activity activity, View rootView, OutlineInfo outlineInfo, CourseDetailInfo courseDetailInfo) {
        this.activity = activity;
        this.rootView = rootView;
        this.outlineInfo = outlineInfo;
        this.courseDetailInfo = courseDetailInfo;
        initViews();
        initFragments();
    }

    private void initFragments() {
        fragments.add(CourseIntroduceFragment.newInstance(outlineInfo, courseDetailInfo));
        fragments.add(CourseDiscussFragment.newInstance(outlineInfo, courseDetailInfo));
        titleView.setText(outlineInfo.getTitle());
    }

    /**
     * Nothing in this class posts to the handler; releaseHandler only empties and drops it.
     */
    private Handler handler = new Handler();

    private void initViews() {
        appBarLayout = (AppBarLayout) rootView.findViewById(R.id.appbar);
        // Top padding is 25 times the display density, e.g. 75 px at density 3.0, and is applied
        // only on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            appBarLayout.setPadding(0, (int) (25 * activity.getResources().getDisplayMetrics().density), 0, 0);
        }
        titleView = (TextView) rootView.findViewById(R.id.title);
        rootView.findViewById(R.id.left_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });

        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // The activity must be an AppCompatActivity to supply the support FragmentManager, or the
        // cast throws.
        TabPagerAdapter adapter = new TabPagerAdapter(((AppCompatActivity) activity).getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        // The TabLayout's first child is taken as the LinearLayout of tab views; dividers go
        // between tabs with 14 dp padding.
        LinearLayout linearLayout = (LinearLayout) tabLayout.getChildAt(0);
        linearLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        linearLayout.setDividerDrawable(ContextCompat.getDrawable(activity, R.drawable.vertical_line_shape));
        linearLayout.setDividerPadding(DensityUtils.dpToPx(14.0F));

        setTabDividerMargins(tabLayout, 42, 42);
    }

    /**
     * 设置tabLayout分割线的左右margin
     */
    public void setTabDividerMargins(TabLayout tabs, int leftDip, int rightDip) {
        try {
            Class<?> tabLayout = tabs.getClass();
            Field tabStrip = null;
            try {
                tabStrip = tabLayout.getDeclaredField("slidingTabIndicator");
            } catch (NoSuchFieldException e) {
                ThrowableExtension.printStackTrace(e);
            }

            tabStrip.setAccessible(true);
            LinearLayout ll_tab = null;
            try {
                ll_tab = (LinearLayout) tabStrip.get(tabs);
            } catch (IllegalAccessException e) {
                ThrowableExtension.printStackTrace(e);
            }

            int left = DensityUtils.dpToPx(leftDip);
            int right = DensityUtils.dpToPx(rightDip);

            for (int i = 0; i < ll_tab.getChildCount(); i++) {
                View child = ll_tab.getChildAt(i);
                child.setPadding(0, 0, 0, 0);
                // Width 0 with weight 1 gives each tab an equal share of the width left after
                // margins, e.g. half each for two tabs.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                params.leftMargin = left;
                params.rightMargin = right;
                child.setLayoutParams(params);
                child.invalidate();
            }

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Returns the prebuilt fragments by position and takes the page titles from tabTitleIds.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return tabTitleIds.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return activity.getResources().getString(tabTitleIds[position]);
        }
    }

    /**
     * Removes all queued messages and sets the handler to null; a second call does nothing because
     * of the null check.
     */
    public void releaseHandler() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }
}
