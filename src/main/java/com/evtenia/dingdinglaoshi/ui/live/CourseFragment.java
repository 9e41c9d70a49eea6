/*
 * Course tab screen that shows a title and the user's grade name, and links a TabLayout to a
 * ViewPager with one tab per entry of the subject string array. The tab titles and count come from
 * subjectNames through the inner pager adapter.
 */
package com.evtenia.dingdinglaoshi.ui.live;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseFragment;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

public class CourseFragment extends BaseFragment {
    private TextView titleView;
    private TextView subjectView;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private SubjectPagerAdapter pagerAdapter;
    private String[] subjectNames;

    @Override
    public void initData(Bundle savedInstanceState) {
        // getCount and getPageTitle read this array, so it must be set before the adapter is
        // attached in initView.
        subjectNames = getResources().getStringArray(R.array.subject_teacher_middle_high);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_course;
    }

    @Override
    public void initView() {
        titleView = (TextView) contentView.findViewById(R.id.title);
        subjectView = (TextView) contentView.findViewById(R.id.tv_subject);
        tabLayout = (TabLayout) contentView.findViewById(R.id.tab_layout);
        viewPager = (ViewPager) contentView.findViewById(R.id.viewpager);

        titleView.setText(R.string.curriculum);
        // The stored grade number is converted to its display name.
        subjectView.setText(GradeUtils.toGradeName(UserPrefs.getInstance().getGradeInt()));
        // Once the adapter is set below, the linked TabLayout takes its tabs from the adapter's
        // page titles.
        tabLayout.setupWithViewPager(viewPager);
        pagerAdapter = new SubjectPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    public void loadData() {

    }

    /**
     * Page count and titles come from subjectNames, with position used directly as the array
     * index.
     */
    class SubjectPagerAdapter extends FragmentPagerAdapter {

        public SubjectPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return null;
        }

        @Override
        public int getCount() {
            return subjectNames.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return subjectNames[position];
        }
    }
}
