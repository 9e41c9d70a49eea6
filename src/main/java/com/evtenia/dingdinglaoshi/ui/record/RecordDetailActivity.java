/*
 * Shows one recorded exam: its question image, teacher name and length, and the courses
 * recommended for it. onCreate reads the exam id from the extras, binds the views, then requests
 * GET_EXAM. A successful reply stores the exam and replaces the recommendation list, then
 * refreshView draws both. refreshView switches between the result layout and the failure layout
 * depending on whether an exam was returned. Tapping the result area opens CoachReplayActivity
 * with the loaded exam's audio and drawing data.
 */
package com.evtenia.dingdinglaoshi.ui.record;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmenex.imagesharelib.ImagePagerActivity;
import com.velmenex.imagesharelib.ImageLoader;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.TeacherHeadAdapter;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.BaseImageInfo;
import com.evtenia.dingdinglaoshi.bean.CourseDetailInfo;
import com.evtenia.dingdinglaoshi.bean.ExamDetailBean;
import com.evtenia.dingdinglaoshi.bean.ExamDetailInfo;
import com.evtenia.dingdinglaoshi.bean.OutlineInfo;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.ui.replay.CoachReplayActivity;
import com.evtenia.dingdinglaoshi.utils.DateUtils;
import com.evtenia.dingdinglaoshi.utils.DensityUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.FullClickGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RecordDetailActivity extends BaseActivity implements OnClickListener {

	
	private ImageView ivImage, ivPhoto;

	private TextView tvTeacherName, tvLength;

	private View resultLayout, failureLayout, noRecommendLayout;

	private LinearLayout recommendContainer;


	/**
	 * Exam id from the starting Intent; it stays 0 when no extras are passed and is sent as
	 * exam_id.
	 */
	private int examId;

	/**
	 * Null until a reply with code 0 arrives; onClick ignores taps on the result area while it is
	 * null.
	 */
	private ExamDetailInfo examDetail;

	/**
	 * Replaced as a whole on each successful reply, so repeated loads do not pile up courses.
	 */
	private ArrayList<CourseDetailInfo> recommendedCourses = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_detail);

		if (getIntent().getExtras() != null) {
		    examId = getIntent().getExtras().getInt("id");
		}

		initTitleBar();
		loadExamDetail();

		
	}
	
	/**
	 * A null parse result and a transport failure both show the connection-error toast, and a
	 * non-zero code shows the server's message. In all three cases the views keep their layout
	 * defaults, because refreshView is not called.
	 */
	private void loadExamDetail() {
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("exam_id", examId + "");
        UploadService.getInstance().sendRequest(ApiUrls.GET_EXAM, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestCode, String response) {
                ExamDetailBean bean = GsonUtils.fromJson(response, ExamDetailBean.class);
                if (bean == null) {
                    ToastUtils.showToast(R.string.connect_error);
                } else {
                    if (bean.getCode() != 0) {
                        ToastUtils.showToast(bean.getError_msg());
                    } else {
                        examDetail = bean.getExam();
                        recommendedCourses.clear();
                        if (bean.getRecommended_lesson_group_list() != null) {
                            recommendedCourses.addAll(bean.getRecommended_lesson_group_list());
                        }
                        refreshView();
                    }
                }
            }

            @Override
            public void onFail(int requestCode, Exception e) {
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    /**
     * A null exam here means the reply had code 0 but no exam, which shows the failure layout and
     * hides the recommendations.
     */
    private void refreshView() {
        if (examDetail == null) {
            recommendContainer.setVisibility(View.GONE);
            noRecommendLayout.setVisibility(View.VISIBLE);

            resultLayout.setVisibility(View.GONE);
            failureLayout.setVisibility(View.VISIBLE);
        } else {
            resultLayout.setVisibility(View.VISIBLE);
            failureLayout.setVisibility(View.GONE);
            tvTeacherName.setText("授课老师：" + examDetail.getUploader_name());
            // The length is scaled by 1000 before formatting, for example 90 becomes 90000.
            tvLength.setText(DateUtils.formatDuration(examDetail.getLength() * 1000));

            List<BaseImageInfo> images = examDetail.getImage();

            // Only the first image is shown. The full URL falls back to the small one when it
            // decodes empty, and tapping opens the pager with the small and full URLs.
            if (images != null && !images.isEmpty()) {
                BaseImageInfo action = images.get(0);
                String url = ApiUrls.decodeUrl(action.getImgurl());
                final String sUrl = ApiUrls.decodeUrl(action.getImgsmallurl());
                if (TextUtils.isEmpty(url)) {
                    url = sUrl;
                }
                ImageLoader.getInstance().loadAutoRotate(this, url, ivImage, R.mipmap.icon_velmenex);
                ImageLoader.getInstance().loadWithDefault(this, url, ivPhoto,R.mipmap.icon_velmenex);
                final String finalUrl = url;
                ivImage.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImagePagerActivity.start(RecordDetailActivity.this, new String[]{sUrl}, new String[]{finalUrl}, true);
                    }
                });
            }

            if (recommendedCourses.isEmpty()) {
                recommendContainer.setVisibility(View.GONE);
                noRecommendLayout.setVisibility(View.VISIBLE);
            } else {
                recommendContainer.setVisibility(View.VISIBLE);
                noRecommendLayout.setVisibility(View.GONE);
                // Old rows are removed first because refreshView rebuilds the container from
                // recommendedCourses on every successful load.
                recommendContainer.removeAllViews();
                for (CourseDetailInfo info : recommendedCourses) {
                    addCourseItem(info);
                }
            }

        }
    }

	/**
	 * Binds the views that refreshView and onClick use despite its name; it must run before
	 * loadExamDetail so that a reply never meets unbound views.
	 */
	public void initTitleBar() {
	    ivImage = (ImageView) findViewById(R.id.iv_image);
        tvTeacherName = (TextView) findViewById(R.id.tv_teacher_name);
        tvLength = (TextView) findViewById(R.id.tv_length);
        resultLayout = findViewById(R.id.ll_result_layout);
        failureLayout = findViewById(R.id.failureLayout);
        noRecommendLayout = findViewById(R.id.no_recommend_layout);
        recommendContainer = (LinearLayout) findViewById(R.id.ll_recommend_container);
        ivPhoto = (ImageView) findViewById(R.id.image);
        findViewById(R.id.rl_result).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
	    if (v.getId() == R.id.rl_result) {
	        if (examDetail != null)
	        CoachReplayActivity.start(this, examDetail.getUploader_name(), ApiUrls.decodeUrl(examDetail.getLessonaudio_url()), examDetail.getDrawing_id(), examDetail.getUploader(), examDetail.getId());
	    }
	}
	
	/**
	 * Inflates one course row and appends it to recommendContainer; null entries add nothing. The
	 * head grid gets at most one image, the teacher icon.
	 */
	private void addCourseItem(CourseDetailInfo courseDetailInfo) {
        if (courseDetailInfo != null) {
            View view = View.inflate(this, R.layout.item_course, null);

            FullClickGridView gridView = (FullClickGridView) view.findViewById(R.id.gridview);
            TextView course = (TextView) view.findViewById(R.id.tv_course);
            TextView title = (TextView) view.findViewById(R.id.tv_title);
            TextView introduce = (TextView) view.findViewById(R.id.tv_introduce);
            TextView teacherName = (TextView) view.findViewById(R.id.tv_teacher_name);
            TextView nextCourse = (TextView) view.findViewById(R.id.tv_next_course);
            TextView coursePrice = (TextView) view.findViewById(R.id.course_price);
            TextView courseRmb = (TextView) view.findViewById(R.id.tv_rmb);
            
            List<String> headImgs = new ArrayList<>();
            if (courseDetailInfo.getTeacherbrief() != null) {
            	headImgs.add(courseDetailInfo.getTeacherbrief().getIco_url());
            	teacherName.setText(courseDetailInfo.getTeacherbrief().getReal_name());
            } else {
            	teacherName.setText("");
            }
            
            TeacherHeadAdapter adapter = new TeacherHeadAdapter(this, headImgs);
            gridView.setAdapter(adapter);

            String courseText = courseDetailInfo.getCourse();
            // Keeps only the first character of the course name, so a two-character name shows
            // just its first character.
            if (!TextUtils.isEmpty(courseText) && courseText.length() > 1) {
                courseText = courseText.substring(0, 1);
            }
            course.setText(courseText);
            title.setText(courseDetailInfo.getName());

            List<OutlineInfo> singles = courseDetailInfo.getSingles();

            String time;
            // Shows the dates of the first and last single lessons and their count; for example 3
            // singles use the schedules of items 0 and 2 and a count of 3. No singles shows a
            // count of 0.
            if (singles != null && singles.size() > 0) {
                time = DateUtils.formatDate(singles.get(0).getSchedule()) + "-"
                        + DateUtils.formatDate(singles.get(singles.size() - 1).getSchedule()) + " 共" + singles.size() + "次授课";
            } else {
                time = "共0次授课";
            }
            introduce.setText(time);
            nextCourse.setText("已报名：" + courseDetailInfo.getBought_count() + "人");
            courseRmb.setVisibility(View.VISIBLE);
            coursePrice.setVisibility(View.VISIBLE);
            coursePrice.setText(courseDetailInfo.getLive_price());

            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The 8 dp bottom margin separates stacked course rows.
            layout.bottomMargin = DensityUtils.dpToPx(8.0F);
            recommendContainer.addView(view, layout);
        }
    }

}
