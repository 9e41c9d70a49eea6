/*
 * Edits one course outline (title, introduction, date, start and end time) and returns it to the
 * screen that opened it through an activity result. Callers pass an optional existing outline and
 * its list position to start, and the same position is sent back, so the caller can tell an edit
 * apart from a new entry. Three TimePickerView dialogs write into the shared dateValue, startTime
 * and endTime fields. nextStepClick validates those fields and the two text boxes, then writes
 * them into the outline before the result is set.
 */
package com.evtenia.dingdinglaoshi.ui.live;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.SimpleOutline;
import com.evtenia.dingdinglaoshi.utils.DateUtils;
import com.evtenia.dingdinglaoshi.utils.KeyboardUtils;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;

import java.util.Date;

public class OutlineAddActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout llCourseDate;
    private LinearLayout llCourseStart;
    private LinearLayout llCourseEnd;

    private EditText etTitle;
    private EditText etContent;

    private TextView tvDate;
    private TextView tvStart;
    private TextView tvEnd;

    private TimePickerView startTimePicker;
    private TimePickerView endTimePicker;
    private TimePickerView datePicker;

    /**
     * Picked date and times, or null until chosen or prefilled; nextStepClick refuses to finish
     * while any is null.
     */
    private Date dateValue;
    private Date startTime;
    private Date endTime;

    private SimpleOutline outline;
    /**
     * Position of the outline in the caller's list, echoed back unchanged; it is -1 when the
     * intent carries no index.
     */
    private int outlineIndex;

    /**
     * Opens this screen for a result under requestCode. outline may be null to create a new entry,
     * and index is returned with the result.
     */
    public static void start(Activity activity, SimpleOutline outline, int index, int requestCode) {
        Intent intent = new Intent(activity, OutlineAddActivity.class);
        intent.putExtra("outline", outline);
        intent.putExtra("index", index);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outline_add);

        outline = (SimpleOutline) getIntent().getSerializableExtra("outline");
        outlineIndex = getIntent().getIntExtra("index", -1);
        // A missing extra becomes a blank outline, so later code can call outline methods without
        // null checks.
        if (outline == null) {
            outline = new SimpleOutline();
        }
        // initView must run first because initTitleBar writes into the views and fields that
        // initView looks up.
        initView();
        initTitleBar();
    }

    private void initTitleBar() {
        // Prefills the form only for an existing outline. Date and start both come from the one
        // schedule string; the end is the start plus schedule_length minutes.
        if (!outline.empty()) {
            etTitle.setText(outline.getTitle());
            etContent.setText(outline.getIntroduction());
            dateValue = DateUtils.parseDate(outline.getSchedule());
            startTime = DateUtils.parseDate(outline.getSchedule());
            // Minutes become milliseconds here, for example 45 * 1000 * 60 = 2,700,000 ms, so a
            // 09:00 start gives a 09:45 end.
            endTime = DateUtils.addMillis(startTime, outline.getSchedule_length() * 1000 * 60);
            tvDate.setText(DateUtils.formatDate(dateValue, "yyyy-MM-dd"));
            tvStart.setText(DateUtils.formatDate(startTime, "HH:mm"));
            tvEnd.setText(DateUtils.formatDate(endTime, "HH:mm"));
        }
    }

    private void initView() {
        setTitleRes(R.string.course_add_outline);
        llCourseDate = (LinearLayout) findViewById(R.id.ll_course_date);
        llCourseStart = (LinearLayout) findViewById(R.id.ll_course_start);
        llCourseEnd = (LinearLayout) findViewById(R.id.ll_course_end);
        etTitle = (EditText) findViewById(R.id.et_title);
        etContent = (EditText) findViewById(R.id.edit_content);
        tvDate = (TextView) findViewById(R.id.date_content);
        tvStart = (TextView) findViewById(R.id.start_content);
        tvEnd = (TextView) findViewById(R.id.end_content);

        llCourseDate.setOnClickListener(this);
        llCourseStart.setOnClickListener(this);
        llCourseEnd.setOnClickListener(this);
        initPickers();
    }

    private void initPickers() {
        datePicker = new TimePickerView(this, TimePickerView.Type.YEAR_MONTH_DAY);
        // Date.getYear counts from 1900, so adding 1900 gives the current calendar year. The
        // picker's years run from this year to 2100.
        datePicker.setRange(new Date().getYear() + 1900, 2100);
        datePicker.setTime(new Date());
        datePicker.setCyclic(false);
        datePicker.setCancelable(true);
        datePicker.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                dateValue = date;
                tvDate.setText(DateUtils.formatDate(dateValue, "yyyy-MM-dd"));
            }
        });

        startTimePicker = new TimePickerView(this, TimePickerView.Type.HOURS_MINS);
        startTimePicker.setTime(new Date());
        startTimePicker.setCyclic(false);
        startTimePicker.setCancelable(true);
        startTimePicker.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                // The start is rejected with a toast if it would fall after an end already chosen.
                // Equal times pass here and are caught later in nextStepClick.
                if (endTime != null && endTime.getTime() < date.getTime()) {
                    ToastUtils.showToast("开始时间必须小于结束时间");
                } else {
                    startTime = date;
                    tvStart.setText(DateUtils.formatDate(startTime, "HH:mm"));
                }
            }
        });

        endTimePicker = new TimePickerView(this, TimePickerView.Type.HOURS_MINS);
        endTimePicker.setTime(new Date());
        endTimePicker.setCyclic(false);
        endTimePicker.setCancelable(true);
        endTimePicker.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                // Mirror of the start check: the end is rejected only when it is strictly earlier
                // than a start already chosen.
                if (startTime != null && startTime.getTime() > date.getTime()) {
                    ToastUtils.showToast("课程结束时间必须大于开始时间");
                } else {
                    endTime = date;
                    tvEnd.setText(DateUtils.formatDate(endTime, "HH:mm"));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_course_date) {
            datePicker.setTime(new Date());
            datePicker.show();
        } else if (v.getId() == R.id.ll_course_start) {
            KeyboardUtils.hideKeyboard(etTitle, this);
            // When no date is picked yet, or the picked date is today, the time picker is limited
            // to future times; on other days any time is allowed.
            if (dateValue == null || DateUtils.isSameDay(dateValue, new Date())) {
                startTimePicker.setFutureOnly(true);
            } else {
                startTimePicker.setFutureOnly(false);
            }
            startTimePicker.setTime(new Date());
            startTimePicker.show();
        } else if (v.getId() == R.id.ll_course_end) {
            KeyboardUtils.hideKeyboard(etTitle, this);
            if (dateValue == null || DateUtils.isSameDay(dateValue, new Date())) {
                endTimePicker.setFutureOnly(true);
            } else {
                endTimePicker.setFutureOnly(false);
            }
            endTimePicker.setTime(new Date());
            endTimePicker.show();
        }
    }

    public void nextStepClick(View v) {
        // Checks run in order: all three date/time values, then the title, then the content. The
        // first failure shows a toast, and for an empty text box it also moves focus there.
        if (dateValue == null || startTime == null || endTime == null) {
            ToastUtils.showToast(R.string.need_outline_complete);
        } else {
            String title = etTitle.getText().toString().trim();
            String content = etContent.getText().toString().trim();
            if (TextUtils.isEmpty(title)) {
                ToastUtils.showToast(R.string.need_outline_complete);
                etTitle.requestFocus();
            } else if (TextUtils.isEmpty(content)) {
                ToastUtils.showToast(R.string.need_outline_complete);
                etContent.requestFocus();
            } else {
                outline.setIntroduction(content);
                outline.setTitle(title);
                // The stored schedule joins the chosen day with the start time, and the length is
                // the minute gap from start to end.
                outline.setSchedule(DateUtils.mergeDateTime(dateValue, startTime));
                outline.setSchedule_length(DateUtils.minutesBetween(startTime, endTime));
                // A zero or negative length, which equal start and end times produce, is refused
                // here, since the picker checks allow equal times.
                if (outline.getSchedule_length() <= 0) {
                    ToastUtils.showToast("课程结束时间必须大于开始时间");
                } else if (outline.empty()) {
                    ToastUtils.showToast(R.string.need_outline_complete);
                } else {
                    // The index and the outline are put back onto the launching intent, and that
                    // intent is returned as the result data.
                    getIntent().putExtra("index", outlineIndex);
                    getIntent().putExtra("outline", outline);
                    setResult(Activity.RESULT_OK, getIntent());
                    finish();
                }
            }
        }
    }
}
