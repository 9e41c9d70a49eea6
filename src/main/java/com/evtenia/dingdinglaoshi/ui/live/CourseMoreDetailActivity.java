/*
 * Displays extra details of a course passed in as a serializable CourseDetailInfo: target grades,
 * lesson count, introduction and, for users who are not teachers, a teacher card. onCreate reads
 * the extra, initTitleBar looks up the views and wires the teacher card click, and bindData fills
 * them in. Clicking the card opens the teacher's profile using the course's teacher_id.
 */
package com.evtenia.dingdinglaoshi.ui.live;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmenex.imagesharelib.ImageLoader;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.CourseDetailInfo;
import com.evtenia.dingdinglaoshi.bean.UserInfo;
import com.evtenia.dingdinglaoshi.ui.recommend.TeacherInfoActivity;
import com.evtenia.dingdinglaoshi.utils.ActivityNavigator;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 课程更多详情
 */

public class CourseMoreDetailActivity extends BaseActivity implements View.OnClickListener {

    private TextView countText;
    private TextView gradeText;
    private TextView introduceText;

    private TextView teacherTipText;
    private View teacherLayout;
    private ImageView headImage;
    private TextView teacherNameText;
    private TextView teachLengthText;

    private CourseDetailInfo detailInfo;

    public static void start(Activity activity, CourseDetailInfo info){
        Intent intent = new Intent(activity, CourseMoreDetailActivity.class);
        intent.putExtra("detail_info", info);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_course_more_detail);

        // This is null when the activity is started without the extra; bindData and onClick both
        // check for that.
        detailInfo = (CourseDetailInfo) getIntent().getSerializableExtra("detail_info");

        // Views must be looked up before bindData writes to them.
        initTitleBar();

        bindData();
    }

    private void initTitleBar(){
        setTitleRes(R.string.course_detail);

        countText = (TextView) findViewById(R.id.tv_count);
        gradeText = (TextView) findViewById(R.id.tv_grade);
        introduceText = (TextView) findViewById(R.id.tv_introduce);

        teacherTipText = (TextView) findViewById(R.id.teacher_tip);
        teacherLayout = findViewById(R.id.rl_teacher);
        headImage = (ImageView) findViewById(R.id.head_img);
        teacherNameText = (TextView) findViewById(R.id.tv_name);
        teachLengthText = (TextView) findViewById(R.id.teach_length);

        teacherLayout.setOnClickListener(this);
    }

    private void bindData(){
        if(detailInfo != null) {
            ArrayList<Integer> gradeGroup = detailInfo.getGradeGroup();
            if (gradeGroup != null && !gradeGroup.isEmpty()) {
                // The list is sorted in place so grades read in ascending order. For example, [3,
                // 1, 2] becomes toGradeName(1)、toGradeName(2)、toGradeName(3) followed by "所有学生".
                Collections.sort(gradeGroup);

                StringBuilder builder = new StringBuilder();
                for(int i=0; i<gradeGroup.size(); i++){
                    if(i > 0){
                        builder.append("、");
                    }
                    builder.append(GradeUtils.toGradeName(gradeGroup.get(i)));
                }
                builder.append("所有学生");
                gradeText.setText(builder.toString());
            } else {
                // When the group list is missing or empty, the single grade field is used instead.
                gradeText.setText(GradeUtils.toGradeName(detailInfo.getGrade()) + "所有学生");
            }

            // The lesson count is the size of the singles list; a null list shows "共0次课".
            String count = "共0次课";
            if(detailInfo.getSingles() != null){
                count = "共" + detailInfo.getSingles().size() + "次课";
            }
            countText.setText(count);

            introduceText.setText(detailInfo.getIntroduction());

            UserInfo teacher = detailInfo.getTeacherbrief();
            // The teacher card is made visible only when a teacher brief exists and the current
            // user is not a teacher; otherwise both views keep the visibility set in the layout.
            if(teacher != null && !UserPrefs.getInstance().isTeacher()) {
                teacherLayout.setVisibility(View.VISIBLE);
                teacherTipText.setVisibility(View.VISIBLE);

                // total_length is divided by 60 before it is labelled as minutes.
                teachLengthText.setText("已授课时长：" + teacher.getTotal_length() / 60 + "分钟");
                teacherNameText.setText("授课老师：" + teacher.getReal_name());
                ImageLoader.getInstance().loadWithDefault(this, teacher.getIco_url(),
                        headImage, R.mipmap.icon_head_portrait_man);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rl_teacher:
                if(detailInfo != null) {
                    Bundle bundle = new Bundle();
                    // The id comes from the course's teacher_id field, not from the teacher brief
                    // shown in the card.
                    bundle.putString("teacher_id", detailInfo.getTeacher_id());
                    ActivityNavigator.startActivity(this, TeacherInfoActivity.class, bundle);
                }
                break;
        }
    }
}
