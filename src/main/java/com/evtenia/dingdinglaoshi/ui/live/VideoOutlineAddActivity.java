/*
 * Edits one course-outline entry: its title, introduction, date, start and end times and video.
 * The caller passes in the entry and its list index, and gets the updated entry and index back as
 * the activity result. onCreate reads the extras, builds the views and three pickers, then
 * prefills the fields from a non-empty outline. The pickers fill selectedDate, startTime and
 * endTime, and a file chosen in VideoFileScannerActivity arrives through onActivityResult.
 * nextStepClick validates everything, then either returns at once (an existing video URL and no
 * new file) or uploads the file first and returns from the upload callback.
 */
package com.evtenia.dingdinglaoshi.ui.live;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.Document;
import com.evtenia.dingdinglaoshi.bean.SimpleOutline;
import com.evtenia.dingdinglaoshi.bean.UploadUtils;
import com.evtenia.dingdinglaoshi.network.ContentImageUploadTask;
import com.evtenia.dingdinglaoshi.network.ContentImageUploadTask.ContentUploadListener;
import com.evtenia.dingdinglaoshi.ui.coach.VideoFileScannerActivity;
import com.evtenia.dingdinglaoshi.utils.DateUtils;
import com.evtenia.dingdinglaoshi.utils.KeyboardUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;

import java.util.Date;

public class VideoOutlineAddActivity extends BaseActivity implements
		View.OnClickListener {

	private LinearLayout dateLayout, startLayout, endLayout, videoLayout;

	private EditText titleEdit, contentEdit;

	private TextView dateText, startText, endText, videoText;

	private TimePickerView startPicker, endPicker, datePicker;// 时间选择器
	/**
	 * selectedDate supplies only the day, and startTime and endTime supply the clock times;
	 * nextStepClick combines them through mergeDateTime and minutesBetween.
	 */
	private Date selectedDate, startTime, endTime;

	/**
	 * Replaced by an empty SimpleOutline when no extra is passed, so it is non-null after
	 * onCreate.
	 */
	private SimpleOutline outline;
	
	/**
	 * Position of the entry in the caller's list, -1 when absent; it is sent back unchanged so the
	 * caller knows which entry to replace.
	 */
	private int index;
	
	/**
	 * File picked in the scanner screen; null until onActivityResult sets it, and non-null means
	 * nextStepClick must upload it.
	 */
	private Document video;

	private LoadingDialog progressDialog;
	
	/**
	 * Launches for a result; on success the caller's onActivityResult receives the "outline" and
	 * "index" extras.
	 */
	public static void start(Activity activity, SimpleOutline outline, int index, int requestCode) {
		Intent intent = new Intent(activity, VideoOutlineAddActivity.class);
		intent.putExtra("outline", outline);
		intent.putExtra("index", index);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_outline_add);
		outline = (SimpleOutline) getIntent().getSerializableExtra("outline");
		index = getIntent().getIntExtra("index", -1);
		if(outline == null) outline = new SimpleOutline();
		// initViews must run before initTitleBar, because initTitleBar writes into the views it
		// looks up.
		initViews();
		initTitleBar();
	}
	
	/**
	 * The schedule is parsed twice so the date and the start share one instant; the end is the
	 * start plus schedule_length minutes, e.g. 45 adds 45 * 1000 * 60 = 2,700,000 ms.
	 */
	private void initTitleBar(){
		if(!outline.empty()){
			titleEdit.setText(outline.getTitle());
			contentEdit.setText(outline.getIntroduction());
			
			selectedDate = DateUtils.parseDate(outline.getSchedule());
			startTime = DateUtils.parseDate(outline.getSchedule());
			endTime = DateUtils.addMillis(startTime, 
					outline.getSchedule_length() * 1000 * 60);
			
			dateText.setText(DateUtils.formatDate(selectedDate, "yyyy-MM-dd"));
			startText.setText(DateUtils.formatDate(startTime, "HH:mm"));
			endText.setText(DateUtils.formatDate(endTime, "HH:mm"));
			videoText.setText(TextUtils.isEmpty(outline.getVideo_url()) ? "请选择" : "已选择");
		}
	}

	private void initViews() {
		setTitleRes(R.string.course_add_outline);
		progressDialog = new LoadingDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
		
		dateLayout = (LinearLayout) findViewById(R.id.ll_course_date);
		startLayout = (LinearLayout) findViewById(R.id.ll_course_start);
		endLayout = (LinearLayout) findViewById(R.id.ll_course_end);

		titleEdit = (EditText) findViewById(R.id.et_title);
		contentEdit = (EditText) findViewById(R.id.edit_content);

		dateText = (TextView) findViewById(R.id.date_content);
		startText = (TextView) findViewById(R.id.start_content);
		endText = (TextView) findViewById(R.id.end_content);
		videoLayout = (LinearLayout) findViewById(R.id.ll_course_video);
		videoText = (TextView) findViewById(R.id.video_content);

		dateLayout.setOnClickListener(this);
		startLayout.setOnClickListener(this);
		endLayout.setOnClickListener(this);
		videoLayout.setOnClickListener(this);
		initPickers();
	}

	/**
	 * Three independent pickers; each listener writes one of the date fields and its label, and
	 * the time listeners check the other bound first.
	 */
	private void initPickers() {
		datePicker = new TimePickerView(this, TimePickerView.Type.YEAR_MONTH_DAY);
		// Years offered run from the current year (getYear counts from 1900) up to 2100.
		datePicker.setRange(new Date().getYear() + 1900, 2100);
		datePicker.setTime(new Date());
		datePicker.setCyclic(false);
		datePicker.setCancelable(true);
		datePicker.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {

			@Override
			public void onTimeSelect(Date date) {
				selectedDate = date;
				dateText.setText(DateUtils.formatDate(selectedDate, "yyyy-MM-dd"));
			}

		});

		startPicker = new TimePickerView(this, TimePickerView.Type.HOURS_MINS);
		startPicker.setTime(new Date());
		startPicker.setCyclic(false);
		startPicker.setCancelable(true);
		startPicker.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {

			@Override
			public void onTimeSelect(Date date) {
				// Compares full Date millis, and a rejected pick leaves startTime and its label
				// unchanged.
				if (endTime != null && endTime.getTime() < date.getTime()) {
					ToastUtils.showToast("开始时间必须小于结束时间");
				} else {
					startTime = date;
					startText.setText(DateUtils.formatDate(startTime, "HH:mm"));
				}

			}
		});

		endPicker = new TimePickerView(this, TimePickerView.Type.HOURS_MINS);
		endPicker.setTime(new Date());
		endPicker.setCyclic(false);
		endPicker.setCancelable(true);
		endPicker.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {

			@Override
			public void onTimeSelect(Date date) {
				// Mirror check for the end; equal start and end pass here but fail the length
				// check in nextStepClick.
				if (startTime != null && startTime.getTime() > date.getTime()) {
					ToastUtils.showToast("课程结束时间必须大于开始时间");
				} else {
					endTime = date;
					endText.setText(DateUtils.formatDate(endTime, "HH:mm"));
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
			// 隐藏键盘
			KeyboardUtils.hideKeyboard(titleEdit, VideoOutlineAddActivity.this);
			// 根据日期设置开始时间选择项
			if (selectedDate != null
					&& !DateUtils.isSameDay(selectedDate, new Date())) {
				startPicker.setFutureOnly(false);
			} else {
				startPicker.setFutureOnly(true);
			}
			// Each opening resets the wheel to now rather than to the earlier pick.
			startPicker.setTime(new Date());
			startPicker.show();
		} else if (v.getId() == R.id.ll_course_end) {
			KeyboardUtils.hideKeyboard(titleEdit, VideoOutlineAddActivity.this);
			// 根据日期设置结束时间选择项
			if (selectedDate != null
					&& !DateUtils.isSameDay(selectedDate, new Date())) {
				endPicker.setFutureOnly(false);
			} else {
				endPicker.setFutureOnly(true);
			}
			endPicker.setTime(new Date());
			endPicker.show();
		} else if (v.getId() == R.id.ll_course_video) {
			// Request code 1 must match the check in onActivityResult.
			VideoFileScannerActivity.start(this, 1);
		}
	}

	/**
	 * Public with a View parameter, the signature of a layout click handler; it shows a toast and
	 * returns at the first failed check.
	 */
	public void nextStepClick(View view) {
		if (selectedDate == null || startTime == null || endTime == null) {
			ToastUtils.showToast(R.string.need_outline_complete);
			return;
		}

		String title = titleEdit.getText().toString().trim();
		String content = contentEdit.getText().toString().trim();
		if (TextUtils.isEmpty(title)) {
			ToastUtils.showToast(R.string.need_outline_complete);
			titleEdit.requestFocus();
		} else if (TextUtils.isEmpty(content)) {
			ToastUtils.showToast(R.string.need_outline_complete);
			contentEdit.requestFocus();
		} else {
			
			outline.setIntroduction(content);
			outline.setTitle(title);
			// The stored schedule takes its day from selectedDate and its time from startTime.
			outline.setSchedule(DateUtils.mergeDateTime(selectedDate, startTime));
			outline.setSchedule_length(DateUtils.minutesBetween(startTime, endTime));
			
			// Length in minutes; a start of 10:00 and an end of 10:00 give 0 and are refused.
			if(outline.getSchedule_length() <= 0){
				ToastUtils.showToast("课程结束时间必须大于开始时间");
				return;
			}
			
			if(outline.empty()){
				ToastUtils.showToast(R.string.need_outline_complete);
				return;
			}
			
			// Three cases: no URL and no file is refused, a URL with no new file returns as is,
			// and a newly picked file is uploaded.
			if(TextUtils.isEmpty(outline.getVideo_url()) && video == null){
				ToastUtils.showToast("请选择课程视频资源");
				return;
			}
			
			//视频回看未更新，无需再次上传
			else if(!TextUtils.isEmpty(outline.getVideo_url()) && video == null){
				outline.setStatus(2);
				// The result reuses the launch intent with its extras overwritten; status is set
				// to 2 on both return paths.
				getIntent().putExtra("index", index);
				getIntent().putExtra("outline", outline);
				setResult(Activity.RESULT_OK, getIntent());
				finish();
				return;
			}
			
			else{
				//上传视频资源文件
				ContentImageUploadTask task = new ContentImageUploadTask(video.getPath());
				task.setListener(new ContentUploadListener() {
					
					@Override
					public void onStart(String fileName) {
						progressDialog.show();
						progressDialog.setLoadingText("正在上传资源文件...");
						
					}
					
					@Override
					public void onSuccess(UploadUtils result, String fileName) {
						if(progressDialog != null) progressDialog.dismiss();
						if(result == null){
							ToastUtils.showToast("文件上传失败");
							return;
						}else{
							//构造文件链接
							String url = "https://" + result.getUpload_url() 
									+ "/" + result.getObject();
							outline.setVideo_url(url);
							outline.setVideo_file_id(result.getId());
							outline.setStatus(2);
							
							Logger.logError("TAG", outline.toString());
							
							getIntent().putExtra("index", index);
							getIntent().putExtra("outline", outline);
							setResult(Activity.RESULT_OK, getIntent());
							finish();
						}
					}
					
					@Override
					public void onFailure(String error) {
						if(progressDialog != null) progressDialog.dismiss();
						ToastUtils.showToast("文件上传失败");
					}
				});
				// Runs asynchronously; on failure the activity stays open so the user can try
				// again.
				task.execute();
				
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog from outliving its window when the activity is torn
		// down mid-upload.
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			@Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 1 && resultCode == Activity.RESULT_OK
				&& data != null){
			// The label changes only when a Document actually came back.
			video = (Document) data.getSerializableExtra("result");
			if(video != null) videoText.setText("已选择");
		}
	}

}
