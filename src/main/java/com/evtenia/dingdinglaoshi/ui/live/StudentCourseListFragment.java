/*
 * Shows a student's course lists as scrollable tabs, one page per subject string, under a grade
 * label that opens a popup grid for choosing the grade. initView links the TabLayout to the
 * ViewPager, whose CoursePagerAdapter builds one CourseListFragment per subject. Choosing a new
 * grade in the popup updates selectedGrade and re-runs onResume on the page currently shown.
 * onResume reloads the grade from UserPrefs when its change flag is set, clears the flag and
 * discards the cached popup.
 */
package com.evtenia.dingdinglaoshi.ui.live;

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
import com.evtenia.dingdinglaoshi.base.BaseFragment;
import com.evtenia.dingdinglaoshi.utils.DensityUtils;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;

public class StudentCourseListFragment extends BaseFragment implements View.OnClickListener, SingleChoiceAdapter.OnItemSelectListener {

	private TextView gradeText;
	private TabLayout tabLayout;
	private ViewPager viewPager;

	private String[] courseSubjects;
	private CoursePagerAdapter pagerAdapter;
	private PopupWindow gradePopup;
	/**
	 * One-based grade number, while popup grid positions are zero-based; for example, position 2
	 * becomes grade 3. It is read from UserPrefs when the fragment is constructed.
	 */
	private int selectedGrade = UserPrefs.getInstance().getGradeInt();
	private LoadingDialog loadingDialog;


	@Override
	public void initData(Bundle savedInstanceState) {
		// getCount and getPageTitle index this array, so it must be loaded before initView sets
		// the adapter.
		courseSubjects = getResources().getStringArray(R.array.subject_course_choose);
	}

	@Override
	public int getLayoutResId() {
		return R.layout.fragment_course_student;
	}

	@Override
	public void initView() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			View view = contentView.findViewById(R.id.toolbar);
			// Adds 25 dp of top padding, converted to pixels; at a density of 3.0 that is 75 px.
			view.setPadding(0, (int) (25 * getResources().getDisplayMetrics().density), 0, 0);
		}

		gradeText = (TextView) contentView.findViewById(R.id.tv_grade);
		tabLayout = (TabLayout) contentView.findViewById(R.id.tab_layout);
		viewPager = (ViewPager) contentView.findViewById(R.id.viewpager);
		tabLayout.setupWithViewPager(viewPager);
		tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		// Uses the child fragment manager because the pages are nested inside this fragment.
		pagerAdapter = new CoursePagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(pagerAdapter);

		gradeText.setText(GradeUtils.toGradeName(UserPrefs.getInstance().getGradeInt()));
        gradeText.setOnClickListener(this);
	}

	@Override
	public void loadData() {

	}

	@Override
	public void onResume() {
		super.onResume();
		// Clearing the flag below means this sync runs once per change. The popup is discarded
		// because its adapter's selection is fixed when the popup is built.
		if (UserPrefs.getInstance().isChangeGrade()) {
			selectedGrade = UserPrefs.getInstance().getGradeInt();
			gradeText.setText(GradeUtils.toGradeName(UserPrefs.getInstance().getGradeInt()));
			if (gradePopup != null) {
				gradePopup.dismiss();
				gradePopup = null;
			}
			UserPrefs.getInstance().setChangeGrade(false);
		}
	}

	@Override
	public void onDestroy() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		if (gradePopup != null) {
			gradePopup.dismiss();
			gradePopup = null;
		}
		super.onDestroy();
	}

	private void showGradePopup(View v) {
		initGradePopup();
		// initGradePopup builds the popup only once and later calls reuse it.
		if (!gradePopup.isShowing()) {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				gradePopup.showAsDropDown(v, 0, DensityUtils.dpToPx(11));
			} else {
				// Place the popup just below the anchor using screen coordinates
				int[] location = new int[2];
				v.getLocationOnScreen(location);
				int y = location[1];
				// Places the popup 11 dp below the anchor's bottom edge in screen coordinates; an
				// anchor at y=100 with height 48 and 11 dp = 33 px gives y=181.
				gradePopup.showAtLocation(v, Gravity.NO_GRAVITY, 0,  v.getHeight() + y + DensityUtils.dpToPx(11));
			}
		}
	}

	private void initGradePopup() {
		if (gradePopup == null) {
			gradePopup = new PopupWindow(getActivity());
			View view = View.inflate(getActivity(), R.layout.pop_layout_screen_live, null);
			gradePopup.setContentView(view);
			view.findViewById(R.id.tv_title).setOnClickListener(this);
			view.setOnClickListener(this);
			GridView gridview = (GridView) view.findViewById(R.id.gridview);
			String[] grades = getResources().getStringArray(R.array.grade);
			SingleChoiceAdapter adapter = new SingleChoiceAdapter(getActivity(), grades);
			adapter.setListener(this);
			// Converts the grade back to a grid position so the current grade appears selected.
			adapter.setSelectedPosition(selectedGrade - 1);
			gridview.setAdapter(adapter);
			gradePopup.setBackgroundDrawable(new ColorDrawable(0x40000000));
			gradePopup.setOutsideTouchable(true);
			gradePopup.setFocusable(true);
			gradePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				gradePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			} else {
				// Fill the remaining screen height below the grade label
				DisplayMetrics dm = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
				int height = dm.heightPixels;
				int[] location = new int[2];
				gradeText.getLocationOnScreen(location);
				int y = location[1];
				// Makes the popup reach the bottom of the screen; for example, 1920 - 100 - 48 -
				// 33 = 1739 px.
				gradePopup.setHeight(height - y - gradeText.getHeight() - DensityUtils.dpToPx(11));
			}
		}
	}
	
	@Override
	public void onItemSelected(int position, String data) {
		gradePopup.dismiss();
		// Choosing the grade that is already selected only closes the popup.
		if (selectedGrade != position + 1) {
			gradeText.setText(data);
			selectedGrade = position + 1;
			try {
				// instantiateItem returns the page fragment the adapter already holds for the
				// current position. Calling onResume on it makes that page re-run its resume
				// logic. Any exception from the lookup or cast is ignored, and the new selection
				// stays in place.
				CourseListFragment fragment = (CourseListFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
				fragment.onResume();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_grade) {
			showGradePopup(v);
		} else if (v.getId() == R.id.pop_root) {
            // The popup's root view is the dimmed area around the grid, so tapping it closes the
            // popup.
            gradePopup.dismiss();
		} else if (v.getId() == R.id.tv_title) {

        }
	}

    public int getSelectedGrade() {
        return selectedGrade;
    }
	
	class CoursePagerAdapter extends FragmentPagerAdapter {

		public CoursePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls this only when it holds no fragment yet for the given
			// position.
			return CourseListFragment.newInstance(courseSubjects[position]);
		}

		@Override
		public int getCount() {
			return courseSubjects.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return courseSubjects[position];
		}
		
	}

}
