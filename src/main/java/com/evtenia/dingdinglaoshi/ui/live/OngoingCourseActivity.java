/*
 * Shows ongoing courses in an XRecyclerView that is set up as a plain vertical list. Other screens
 * open it through the static start helper, which passes no extras. The list has pull-to-refresh
 * and load-more turned off, so it shows only what is handed to it and never fetches more by
 * gesture.
 */
package com.evtenia.dingdinglaoshi.ui.live;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;

public class OngoingCourseActivity extends BaseActivity {

    private XRecyclerView recyclerView;

    /**
     * Launches with a bare intent, so this screen needs no extras from the caller.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, OngoingCourseActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ongoing_course);
        initTitleBar();
    }

    /**
     * Besides setting the title, builds the list view: a vertical LinearLayoutManager that takes
     * its context from the view, and both XRecyclerView gestures turned off so the user cannot
     * trigger a refresh or a page load.
     */
    private void initTitleBar() {
        setTitleRes(R.string.ongoing_course);
        recyclerView = (XRecyclerView) findViewById(R.id.recycler_view);

        LinearLayoutManager manager = new LinearLayoutManager(recyclerView.getContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setPullRefreshEnabled(false);
    }
}
