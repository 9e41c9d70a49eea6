/*
 * Teacher "mine" page, built like the student page: a profile header above a list of six NameValue
 * rows drawn by MineMenuAdapter with the icons array. It has no VIP row, no homework request and
 * no item click listener set here. refreshHeader fills the header views and rebuilds the rows;
 * onResume repeats that only while UserPrefs.isUpdateUserInfo is set and then clears the flag. The
 * only header control with a listener is the right icon, which opens PersonInfoActivity.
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
import com.evtenia.dingdinglaoshi.adapter.MineMenuAdapter;
import com.evtenia.dingdinglaoshi.base.BaseFragment;
import com.evtenia.dingdinglaoshi.bean.NameValue;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * 老师个人中心
 */
public class TeacherMineFragment extends BaseFragment implements View.OnClickListener {

	private XRecyclerView recyclerView;
	private ImageView headImg;
	private TextView tvName;
	private ImageView ivSex;
	private TextView tvSchool;
	private TextView tvGrade;

	private MineMenuAdapter adapter;
	private List<NameValue> items = new ArrayList<>();
	/**
	 * One icon per row in the same order as the six rows built by initData and refreshHeader.
	 */
	private int[] icons = new int[] {
			R.mipmap.icon_mine_homework,
			R.mipmap.icon_authentication,
			R.mipmap.icon_school_district,
			R.mipmap.icon_area,
			R.mipmap.icon_course_cache,
			R.mipmap.icon_setting
	};

	@Override
	public void initData(Bundle savedInstanceState) {
		items.clear();
		String area = UserPrefs.getInstance().getProvince()
				+ "-" + UserPrefs.getInstance().getCity();
		if(TextUtils.isEmpty(area)) {
			area = "-";
		}
		String district = UserPrefs.getInstance().getDistrict();
		// An empty or null district is shown as "-" so the row never has a blank value.
		if(TextUtils.isEmpty(district)) {
			district = "-";
		}
		items.add(new NameValue("留作业记录", ""));
		items.add(new NameValue("资格认证", ""));
		items.add(new NameValue("所属学区", district));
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

		// initHeader calls refreshHeader, so the six rows exist before the adapter is built below.
		initHeader();

		LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setLoadingMoreEnabled(false);
		recyclerView.setPullRefreshEnabled(false);
		adapter = new MineMenuAdapter(getActivity(), items, icons);
		recyclerView.setAdapter(adapter);
	}

	private void initHeader() {
		View view = getActivity().getLayoutInflater().inflate(R.layout.header_teacher_mine, null);
		headImg = (ImageView) view.findViewById(R.id.head_img);
		ImageView iconRight = (ImageView) view.findViewById(R.id.icon_right);
		ivSex = (ImageView) view.findViewById(R.id.iv_sex);
		tvName = (TextView) view.findViewById(R.id.tv_name);
		tvSchool = (TextView) view.findViewById(R.id.tv_school);
		tvGrade = (TextView) view.findViewById(R.id.tv_grade);

		iconRight.setOnClickListener(this);

		refreshHeader();
		// 添加头部视图
		recyclerView.addHeaderView(view);
	}

	private void refreshHeader() {
		// Clears and refills the rows with the same six entries as initData, using the current
		// UserPrefs values.
		items.clear();
		String area = UserPrefs.getInstance().getProvince()
				+ "-" + UserPrefs.getInstance().getCity();
		if(TextUtils.isEmpty(area)) {
			area = "-";
		}
		String district = UserPrefs.getInstance().getDistrict();
		if(TextUtils.isEmpty(district)) {
			district = "-";
		}
		items.add(new NameValue("留作业记录", ""));
		items.add(new NameValue("资格认证", ""));
		items.add(new NameValue("所属学区", district));
		items.add(new NameValue("行政区域", area));
		items.add(new NameValue("课程缓存", ""));
		items.add(new NameValue("设置", ""));

		// A null or unmatched sex value falls to the male icon, because the literal comes first in
		// equals.
		if("女".equals(UserPrefs.getInstance().getSex())) {
			ivSex.setImageResource(R.mipmap.icon_women);
		} else {
			ivSex.setImageResource(R.mipmap.icon_men);
		}

		tvName.setText(UserPrefs.getInstance().getRealName());
		String school = UserPrefs.getInstance().getSchoolName();
		// An empty or null school name shows the "未设置学校" placeholder.
		if(TextUtils.isEmpty(school)) {
			school = "未设置学校";
		}
		tvSchool.setText(school);
		tvGrade.setText(GradeUtils.toGradeName(UserPrefs.getInstance().getGradeInt()));
		ImageLoader.getInstance().loadWithDefault(getActivity(), UserPrefs.getInstance().getHeadImg(), headImg, R.mipmap.icon_head_portrait_man);
	}

	@Override
	public void loadData() {

	}

	@Override
	public void onResume() {
		super.onResume();

		// The flag is cleared right after the rebuild, so later resumes skip it until something
		// sets it again.
		if(UserPrefs.getInstance().isUpdateUserInfo()) {
			refreshHeader();
			UserPrefs.getInstance().setUpdateUserInfo(false);

			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.icon_right:
			PersonInfoActivity.start(getActivity());
			break;
		default:
			break;
		}
	}

}
