/*
 * Shows the students who bought a course, with their count and the sum of their amounts. onCreate
 * copies bought_student_list from the passed CourseDetailInfo into the list that the adapter
 * shares. initTitleBar sets up a list with refresh and paging turned off, and showSummary writes
 * the count and the total.
 */
package com.evtenia.dingdinglaoshi.ui.live;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.TextView;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.EnrollStudentAdapter;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.CourseDetailInfo;
import com.evtenia.dingdinglaoshi.bean.EnrollStudent;

import java.util.ArrayList;
import java.util.List;

/**
 * 课程学生和学生报名信息展示
 */

public class EnrollListActivity extends BaseActivity {

    private TextView countText;
    private TextView priceText;
    private XRecyclerView recyclerView;
    private EnrollStudentAdapter adapter;
    /**
     * This is the list object handed to the adapter; it is filled before initTitleBar creates the
     * adapter, so no change notification is needed.
     */
    private List<EnrollStudent> students = new ArrayList<>();

    public static void start(Activity activity, CourseDetailInfo info){
        Intent intent = new Intent(activity, EnrollListActivity.class);
        intent.putExtra("detail_info", info);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_enroll_list);

        CourseDetailInfo info = (CourseDetailInfo) getIntent().getSerializableExtra("detail_info");
        // A missing extra or a null student list leaves the list empty, so the summary shows "0"
        // and "0.0".
        if(info != null && info.getBought_student_list() != null){
            students.addAll(info.getBought_student_list());
        }

        initTitleBar();

        showSummary();
    }

    private void initTitleBar(){
        setTitleRes(R.string.students_and_enroll);

        countText = (TextView) findViewById(R.id.tv_count);
        priceText = (TextView) findViewById(R.id.tv_price);
        recyclerView = (XRecyclerView) findViewById(R.id.recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Pull and load-more are disabled because the data comes only from the intent; there is
        // nothing to reload.
        recyclerView.setPullRefreshEnabled(false);
        recyclerView.setLoadingMoreEnabled(false);
        adapter = new EnrollStudentAdapter(this, students);
        recyclerView.setAdapter(adapter);
    }

    private void showSummary(){
        countText.setText("" + students.size());

        // The total is summed as a double and printed with Java's default format, so amounts of 30
        // and 20.5 show "50.5" and a whole sum shows a trailing ".0", such as "50.0".
        double total = 0;
        for(EnrollStudent student : students){
            total += student.getTotal_amount();
        }
        priceText.setText("" + total);
    }
}
