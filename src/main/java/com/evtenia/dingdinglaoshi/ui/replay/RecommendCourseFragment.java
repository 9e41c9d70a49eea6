/*
 * Shows one page of recommended courses in a list, taking at most two entries from a course list
 * passed in the arguments, chosen by the page position. Tapping an entry opens one of two detail
 * screens, depending on whether the course is marked as bought.
 */
package com.evtenia.dingdinglaoshi.ui.replay;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.CourseDetailAdapter;
import com.evtenia.dingdinglaoshi.base.BaseFragment;
import com.evtenia.dingdinglaoshi.bean.CourseDetailInfo;
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;
import com.evtenia.dingdinglaoshi.ui.live.StudentCourseDetailActivity;
import com.evtenia.dingdinglaoshi.ui.live.StudentMainCourseDetailActivity;

import java.util.ArrayList;
import java.util.List;

public class RecommendCourseFragment extends BaseFragment {

    private int position;
    private RecyclerView recyclerView;
    private List<CourseDetailInfo> courses = new ArrayList<>();
    private CourseDetailAdapter adapter;
    /**
     * The list is stored as a Serializable, and initData reads it back with the position.
     */
    public static RecommendCourseFragment newInstance(int position, ArrayList<CourseDetailInfo> courses) {
        RecommendCourseFragment fragment = new RecommendCourseFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putSerializable("data", courses);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void initData(Bundle bundle) {
        Bundle args = getArguments();
        ArrayList<CourseDetailInfo> courseDetailInfos = new ArrayList<CourseDetailInfo>();
        if (args != null) {
            position = args.getInt("position");
            ArrayList<CourseDetailInfo> data = (ArrayList<CourseDetailInfo>) args.getSerializable("data");
            if (data != null) {
                courseDetailInfos.addAll(data);
            }
        }
        // Position p maps to slot p-1 when p > 0, and each slot holds the items at 2*slot and
        // 2*slot+1 that exist. Positions 0 and 1 both show items 0 and 1. For example, with 7
        // items, position 3 shows items 4 and 5, and position 4 shows only item 6.
        int index = position;
        if (!courseDetailInfos.isEmpty() && index > 0) {
            index--;
        }
        if (!courseDetailInfos.isEmpty() && 2 * index < courseDetailInfos.size()) {
            courses.add(courseDetailInfos.get(2 * index));
        }
        if (!courseDetailInfos.isEmpty() && 2 * index + 1 < courseDetailInfos.size()) {
            courses.add(courseDetailInfos.get(2*index+1));
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_recommend_course;
    }

    @Override
    public void initView() {
        recyclerView = (RecyclerView) contentView.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new CourseDetailAdapter(getActivity(), courses);
        adapter.setListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                CourseDetailInfo course = courses.get(position);
                // A bought value of 1 opens StudentCourseDetailActivity. Any other value opens
                // StudentMainCourseDetailActivity.
                if (course.getBought() == 1) {
                    StudentCourseDetailActivity.start(getActivity(), course);
                } else {
                    StudentMainCourseDetailActivity.start(getActivity(), course);
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void loadData() {

    }
}
