/*
 * Hosts the VIP card screen as two swipeable tabs in a ViewPager, with its tab labels driven by a
 * TabLayout. The unused-cards and used-cards fragments are created once and kept in a list. A
 * FragmentPagerAdapter serves them by position, and setupWithViewPager turns the adapter's page
 * titles into tab labels.
 */
package com.evtenia.dingdinglaoshi.ui.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class VipCardActivity extends BaseActivity {


    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * fragments and titles are parallel lists: the entry at index i of each belongs to the same
     * page. The adapter reads both by position, so they must always grow together.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private List<String> titles = new ArrayList<>();

    public static void start(Activity context) {
        // Any exception from building or starting the intent is printed and swallowed, so a failed
        // launch leaves the caller's screen as it was.
        try {
            Intent intent = new Intent(context, VipCardActivity.class);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_card);
        initTitleBar();
    }

    private void initTitleBar() {
        setTitleRes(R.string.my_vip_card);
        // The order of these adds sets the tab order, so position 0 is VipCardFragment under the
        // first title and position 1 is UsedVipCardFragment under the second.
        fragments.add(new VipCardFragment());
        fragments.add(new UsedVipCardFragment());
        titles.add("未使用");
        titles.add("已使用");
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        VipCardPagerAdapter adapter = new VipCardPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // setupWithViewPager builds the tabs from the adapter's getPageTitle values, which is why
        // the adapter is set on the pager first.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * This is a non-static inner class so that it can read the activity's fragments and titles
     * lists directly.
     */
    class VipCardPagerAdapter extends FragmentPagerAdapter {

        public VipCardPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the pre-built instance for the position, and the pager calls this when it
            // needs that page's fragment.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
