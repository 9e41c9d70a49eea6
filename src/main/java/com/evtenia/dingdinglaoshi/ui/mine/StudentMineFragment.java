/*
 * Student "mine" page: a header with profile data read from UserPrefs and four shortcut buttons
 * sits above a list of NameValue rows drawn by MineAdapter together with the icons array.
 * refreshHeader both fills the header views and rebuilds the rows in a fixed order, which lets
 * onResume and the homework callback write to rows by index and lets onItemClick dispatch by
 * position. On each resume the fragment syncs the VIP row with UserPrefs and rebuilds everything
 * when UserPrefs flags updated user info. It also asks the server for the homework flag, and the
 * reply rewrites the homework row's value. Each change to the rows is followed by
 * notifyDataSetChanged.
 */
package com.evtenia.dingdinglaoshi.ui.mine;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.velmenex.imagesharelib.ImageLoader;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.MineAdapter;
import com.evtenia.dingdinglaoshi.base.BaseFragment;
import com.evtenia.dingdinglaoshi.bean.AssignmentFlagBean;
import com.evtenia.dingdinglaoshi.bean.NameValue;
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.ui.book.MyBookActivity;
import com.evtenia.dingdinglaoshi.ui.book.MyReportBookActivity;
import com.evtenia.dingdinglaoshi.ui.book.StudentHomeWorkActivity;
import com.evtenia.dingdinglaoshi.ui.live.StudentMyCourseActivity;
import com.evtenia.dingdinglaoshi.ui.recommend.MyFollowTeacherActivity;
import com.evtenia.dingdinglaoshi.ui.recommend.StudentCoachHistoryActivity;
import com.evtenia.dingdinglaoshi.utils.ActivityNavigator;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StudentMineFragment extends BaseFragment implements View.OnClickListener, ItemClickListener {

	private XRecyclerView recyclerView;
	private ImageView headImg;
	private TextView tvName;
	private ImageView ivSex;
	private ImageView ivVip;
	private TextView tvSchool;
	private TextView tvGrade;

	private MineAdapter adapter;
	/**
	 * After refreshHeader the rows are, by index: VIP, homework, reported exercise book, district,
	 * area, course cache, settings. Index 0 and 1 are written directly elsewhere, so reordering
	 * them breaks onResume, the homework reply and onItemClick.
	 */
	private List<NameValue> items = new ArrayList<>();
	/**
	 * One icon per row in the same order as the rows; the homework and reported-book rows share
	 * the homework icon.
	 */
	private int[] icons = new int[] {
			R.mipmap.icon_mine_vip,
			R.mipmap.icon_mine_homework,
			R.mipmap.icon_mine_homework,
			R.mipmap.icon_school_district,
			R.mipmap.icon_area,
			R.mipmap.icon_course_cache,
			R.mipmap.icon_setting
	};
	/**
	 * The VIP state last drawn, so onResume redraws only when UserPrefs now reports a different
	 * value.
	 */
	private boolean isVip = false;
	/**
	 * The teacher name from the latest homework reply, used to build the homework row's label.
	 */
	private String latestTeacher = "";

	@Override
	public void initData(Bundle savedInstanceState) {
		// This four-row list has no VIP or homework rows; refreshHeader clears it and rebuilds the
		// seven rows the index-based code relies on.
		items.clear();
		String area = UserPrefs.getInstance().getProvince()
				+ "-" + UserPrefs.getInstance().getCity();
		items.add(new NameValue("所属学区", UserPrefs.getInstance().getDistrict()));
		items.add(new NameValue("行政区域", area));
		items.add(new NameValue("课程缓存", ""));
		items.add(new NameValue("设置", ""));
	}

	@Override
	public int getLayoutResId() {
		return R.layout.fragment_mine2;
	}

	@Override
	public void initView() {
		recyclerView = (XRecyclerView) contentView.findViewById(R.id.recycler_view);

		// initHeader calls refreshHeader, so the rows already hold all seven entries when the
		// adapter is built below.
		initHeader();

		LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
		// Paging and pull-to-refresh are both off because the list is a fixed menu.
		recyclerView.setLoadingMoreEnabled(false);
		recyclerView.setPullRefreshEnabled(false);
		adapter = new MineAdapter(getActivity(), items, icons);
		adapter.setClickListener(this);
		recyclerView.setAdapter(adapter);
	}

	private void initHeader() {
		// Inflated without a parent and then attached to the list through addHeaderView rather
		// than placed in the fragment layout.
		View view = getActivity().getLayoutInflater().inflate(R.layout.header_mine2, null);
		headImg = (ImageView) view.findViewById(R.id.head_img);
		ImageView iconRight = (ImageView) view.findViewById(R.id.icon_right);
		ivSex = (ImageView) view.findViewById(R.id.iv_sex);
		tvName = (TextView) view.findViewById(R.id.tv_name);
		tvSchool = (TextView) view.findViewById(R.id.tv_school);
		tvGrade = (TextView) view.findViewById(R.id.tv_grade);
		ivVip = (ImageView) view.findViewById(R.id.iv_vip);
		TextView myCourse = (TextView) view.findViewById(R.id.tv_my_course);
		TextView myCoach = (TextView) view.findViewById(R.id.tv_my_coach);
		TextView myTeacher = (TextView) view.findViewById(R.id.tv_my_teacher);
		TextView practice = (TextView) view.findViewById(R.id.tv_practice);

		myCourse.setOnClickListener(this);
		myCoach.setOnClickListener(this);
		myTeacher.setOnClickListener(this);
		practice.setOnClickListener(this);

		iconRight.setOnClickListener(this);

		refreshHeader();
		// 添加头部视图
		recyclerView.addHeaderView(view);
	}

	private void refreshHeader() {
		// Clears and refills the rows, so every call leaves exactly seven rows in the fixed order
		// whatever was there before.
		items.clear();
		isVip = UserPrefs.getInstance().hasVip();
		String area = UserPrefs.getInstance().getProvince()
				+ "-" + UserPrefs.getInstance().getCity();
		items.add(new NameValue("VIP会员", isVip ? "已开通" : "立即开通"));
		items.add(new NameValue("作业", ""));
		items.add(new NameValue("提报的习题本", ""));
		items.add(new NameValue("所属学区", UserPrefs.getInstance().getDistrict()));
		items.add(new NameValue("行政区域", area));
		items.add(new NameValue("课程缓存", ""));
		items.add(new NameValue("设置", ""));

		// The literal comes first in equals, so a null sex value falls to the male icon, as does
		// any value other than "女".
		if("女".equals(UserPrefs.getInstance().getSex())) {
			ivSex.setImageResource(R.mipmap.icon_women);
		} else {
			ivSex.setImageResource(R.mipmap.icon_men);
		}

		tvName.setText(UserPrefs.getInstance().getRealName());
		String school = UserPrefs.getInstance().getSchoolName();
		// An empty or null school name shows the "未设置学校" placeholder instead of a blank line.
		if(TextUtils.isEmpty(school)) {
			school = "未设置学校";
		}
		tvSchool.setText(school);
		tvGrade.setText(GradeUtils.toGradeName(UserPrefs.getInstance().getGradeInt()));
		ImageLoader.getInstance().loadWithDefault(getActivity(),
				UserPrefs.getInstance().getHeadImg(),
				headImg, R.mipmap.icon_head_portrait_man);
		ivVip.setImageResource(UserPrefs.getInstance().hasVip() ?
				R.mipmap.icon_vip : R.mipmap.icon_no_vip);
	}

	@Override
	public void loadData() {

	}

	@Override
	public void onResume() {
		super.onResume();

		// Only the VIP row's value changes here; the header's VIP badge is redrawn only when
		// refreshHeader runs.
		if(UserPrefs.getInstance().hasVip() != isVip) {
			isVip = UserPrefs.getInstance().hasVip();
			items.get(0).setValue(isVip ? "已开通" : "立即开通");
			adapter.notifyDataSetChanged();
		}

		// The flag is consumed: it is cleared after the rebuild, so later resumes skip the rebuild
		// until something sets it again.
		if(UserPrefs.getInstance().isUpdateUserInfo()) {
			refreshHeader();
			UserPrefs.getInstance().setUpdateUserInfo(false);

			adapter.notifyDataSetChanged();
		}

		// Runs on every resume, so the homework row is refreshed each time the page comes back
		// into view.
		requestAssignmentFlag();
	}

	/**
	 * 获取作业最新状态
	 */
	private void requestAssignmentFlag() {
		Map<String, String> params = UserPrefs.getInstance().getLoginParams();
		UploadService.getInstance().sendRequest(ApiUrls.NEW_ASSIGNMENT_FLAG, params,
				new ResultCallback() {

					@Override
					public void onSuccess(int requestCode, String result) {
						AssignmentFlagBean bean = GsonUtils.fromJson(result, AssignmentFlagBean.class);
						// Only a parsed reply with code 0 changes anything; a null bean, a
						// non-zero code or a failed request leave the homework row as it was.
						if(bean != null && bean.getCode() == 0) {
							String teacher = bean.getLatest_assignment_teacher();
							if(!TextUtils.equals(teacher, latestTeacher)) {
								latestTeacher = teacher;
							}
							// Index 1 is the homework row. With a flag of 3 and teacher name T the
							// value becomes "新作业 T老师"; with a flag above 0 and no name it is "新作业
							// " with a trailing space; with 0 or less it is cleared to "".
							NameValue nameValue = items.get(1);
							if(bean.getNew_assignment_flag() > 0) {
								String value = "新作业 ";
								if(!TextUtils.isEmpty(latestTeacher)) {
									value = "新作业 " + latestTeacher + "老师";
								}
								nameValue.setValue(value);
							} else {
								nameValue.setValue("");
							}

							// The adapter is told separately whether new homework exists, apart
							// from the text value.
							adapter.setHasNewHomework(bean.getNew_assignment_flag() > 0);
							adapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onFail(int requestCode, Exception e) {

					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// These cases cover the header's buttons; list rows come through onItemClick instead.
		case R.id.icon_right:
			PersonInfoActivity.start(getActivity());
			break;
		case R.id.tv_my_course:
			StudentMyCourseActivity.start(getActivity());
			break;
		case R.id.tv_my_coach:
			ActivityNavigator.startActivity(getActivity(), StudentCoachHistoryActivity.class);
			break;
		case R.id.tv_my_teacher:
			ActivityNavigator.startActivity(getActivity(), MyFollowTeacherActivity.class);
			break;
		case R.id.tv_practice:
			MyBookActivity.start(getActivity());
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(View v, int position) {
		// Positions match the row order built by refreshHeader: 0 VIP, 1 homework, 2 reported
		// book, 5 course cache, 6 settings; 3 and 4 (district and area) have no action.
		if(position == 5) {
			ActivityNavigator.startActivity(getActivity(), CourseCacheActivity.class);
		} else if(position == 6) {
			ActivityNavigator.startActivity(getActivity(), SettingActivity.class);
		} else if(position == 0) {
			PersonVipActivity.start(getActivity());
		} else if(position == 1) {
			StudentHomeWorkActivity.start(getActivity());
		} else if(position == 2) {
			MyReportBookActivity.start(getActivity());
		}
	}

}
