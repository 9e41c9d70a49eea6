/*
 * Collects a deadline and an optional message for a homework assignment and posts them with the
 * book id and exam id list handed in through start. onCreate reads the extras, finds the views and
 * builds the time picker. A click on the date row resets the picker to now and shows it. The
 * picker's listener stores a time in homeworkDate only when it is not in the past. nextStepClick
 * refuses to submit while homeworkDate is null, then sends the form. On a zero result code it
 * returns to PublishHomeworkActivity.
 */
package com.evtenia.dingdinglaoshi.ui.book;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.BaseResult;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.DateUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * 设定作业内容和截止日页面
 *
 */
public class HomeWorkSettingActivity extends BaseActivity implements View.OnClickListener {

    private int bookId;
    /**
     * Comma-style id list received from the caller and forwarded unchanged as the exam_id_list
     * request value.
     */
    private String examIds;
    private View courseDateLayout;
    private TextView dateText;
    private EditText contentEdit;
    private TimePickerView timePicker;
    /**
     * Stays null until the picker delivers an acceptable time, and nextStepClick reads null as "no
     * deadline chosen".
     */
    private Date homeworkDate;

    /**
     * The extra keys "book_id" and "ids" must match the reads in onCreate, or the screen submits
     * book id 0 and a null exam list.
     */
    public static void start(Activity context, int bookId, String examIds) {
        Intent intent = new Intent(context, HomeWorkSettingActivity.class);
        intent.putExtra("book_id", bookId);
        intent.putExtra("ids", examIds);
        context.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_work_setting);
        // A missing extra yields book id 0, which is still sent as the book_id parameter.
        bookId = getIntent().getIntExtra("book_id", 0);
        examIds = getIntent().getStringExtra("ids");
        initTitleBar();
    }

    private void initTitleBar() {
        setTitleRes(R.string.homework_setting);
        courseDateLayout = findViewById(R.id.ll_course_date);
        dateText = findViewById(R.id.date_content);
        contentEdit = findViewById(R.id.edit_content);
        courseDateLayout.setOnClickListener(this);

        // The picker is built after the views are found because its listener writes into dateText.
        initTimePicker();
    }

    private void initTimePicker() {
        //时间选择器
        timePicker = new TimePickerView(this, TimePickerView.Type.ALL);

        // The range starts at the current calendar year, so earlier years cannot be scrolled to.
        timePicker.setRange(Calendar.getInstance().get(Calendar.YEAR), 2100);

        timePicker.setFutureOnly(true);
        timePicker.setTime(new Date());
        timePicker.setCyclic(false);
        timePicker.setCancelable(true);
        timePicker.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                // The chosen time is compared against the moment of selection. A past time only
                // shows a toast and leaves homeworkDate and the displayed text as they were.
                if (date.getTime() < new Date().getTime()) {
                    ToastUtils.showToast(R.string.homework_date_wrongful);
                } else {
                    homeworkDate = date;
                    // Shown with minute precision, the same pattern later sent as schedule, so
                    // seconds are dropped in both places.
                    dateText.setText(DateUtils.formatDate(homeworkDate, "yyyy-MM-dd HH:mm"));
                }
            }
        });
    }

    public void nextStepClick(View view) {
        //发布作业
        if (homeworkDate == null) {
            //请选择截止日期
            ToastUtils.showToast(R.string.please_choose_homework_time);
        } else {

            String message = contentEdit.getText().toString().trim();
            // The login parameter map is extended with the assignment fields before the request is
            // sent.
            Map<String, String> params = UserPrefs.getInstance().getLoginParams();
            params.put("book_id", "" + bookId);
            // Content is optional: a blank or whitespace-only edit box sends an empty message.
            params.put("message", TextUtils.isEmpty(message) ? "" : message);
            params.put("schedule", DateUtils.formatDate(homeworkDate, "yyyy-MM-dd HH:mm"));
            params.put("exam_id_list", examIds);
            UploadService.getInstance().sendRequest(ApiUrls.NEW_ASSIGNMENT, params, new ResultCallback() {
                @Override
                public void onSuccess(int requestId, String response) {
                    BaseResult result = GsonUtils.fromJson(response, BaseResult.class);
                    // An unparsable response gives a null result and is reported as a connection
                    // error.
                    if(result == null) {
                        //连接错误
                        ToastUtils.showToast(R.string.connect_error);
                        return;
                    }
                    // A non-zero code keeps the user on this page with the server's error text.
                    // Code 0 also toasts error_msg, then navigates away.
                    if (result.getCode() != 0) {
                        ToastUtils.showToast(result.getError_msg());
                        return;
                    } else {
                        //发布成功后回到布置作业页
                        ToastUtils.showToast(result.getError_msg());
                        openPublishPage();
                    }
                }

                @Override
                public void onFail(int requestId, Exception ex) {
                    //连接错误
                    ToastUtils.showToast(R.string.connect_error);
                }
            });
        }

    }

    private void openPublishPage() {
        Intent intent = new Intent(this, PublishHomeworkActivity.class);
        // If PublishHomeworkActivity is already in the back stack, CLEAR_TOP removes the
        // activities above it. finish() closes this one in case it was not among them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_course_date) {
            timePicker.setTime(new Date());//每次模型的时候都将时间初始化一下
            timePicker.show();
        }
    }
}
