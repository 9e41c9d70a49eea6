/*
 * Shows the user's course overview screen with three status rows, and a tap on the ongoing row
 * opens the ongoing-course list through OngoingCourseActivity.start. The layout is inflated and
 * the title set before any view lookups, so the views exist when they are bound.
 */
package com.evtenia.dingdinglaoshi.ui.live;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;

public class MyCourseActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvNextCourse;
    private TextView tvFinishCourse;
    private TextView tvNotStartCourse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_course);
        initTitleBar();
    }

    /**
     * Sets the title, registers this activity as the click handler for the ongoing, finished and
     * not-started rows, and caches the three text views that sit next to those rows.
     */
    private void initTitleBar() {
        setTitleRes(R.string.my_course);
        findViewById(R.id.ongoing_layout).setOnClickListener(this);
        findViewById(R.id.finish_layout).setOnClickListener(this);
        findViewById(R.id.not_start_layout).setOnClickListener(this);
        tvNextCourse = (TextView) findViewById(R.id.tv_next_course);
        tvFinishCourse = (TextView) findViewById(R.id.tv_finish_course);
        tvNotStartCourse = (TextView) findViewById(R.id.tv_not_start_course);
    }

    @Override
    public void onClick(View v) {
        // Dispatch is by view id, so any view that uses this listener must carry one of the ids
        // registered in initTitleBar.
        switch (v.getId()) {
            case R.id.ongoing_layout:
                OngoingCourseActivity.start(this);
                break;
        }
    }
}
