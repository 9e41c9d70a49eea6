/*
 * Collects the parts of a new recorded course through child editor screens and then submits it.
 * Each clickable row starts an editor for a result with its own request code: 1 title, 2 prices, 3
 * grades and subject, 4 outline, 5 introduction, 6 knowledge. onActivityResult stores the returned
 * value in a field and refreshes that row's summary text. nextStepClick checks the fields, then
 * shows a confirm dialog whose confirm button calls createCourse. createCourse posts
 * NEW_LESSON_GROUP and closes the screen on code 0. The outlines list and the rows in
 * outlineContainer are kept in step, entry i with child i.
 */
package com.evtenia.dingdinglaoshi.ui.live;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmenex.imagesharelib.ImageLoader;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.BaseResult;
import com.evtenia.dingdinglaoshi.bean.CourseConfirmInfo;
import com.evtenia.dingdinglaoshi.bean.SimpleOutline;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.DialogUtils;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 功能描述：添加录播课流程入口
 */
public class VideoCourseAddActivity extends BaseActivity implements View.OnClickListener{

    private LinearLayout outlineContainer;
    private TextView addOutlineView;
    private LinearLayout titleLayout;
    private LinearLayout priceLayout;
    private LinearLayout gradeLayout;
    private LinearLayout introduceLayout;
    private LinearLayout tipLayout;
    private LinearLayout knowledgeLayout;
    private TextView teacherNameView;
    private ImageView headImage;
    private TextView courseContentView;
    private TextView priceView;
    private TextView gradeView;
    private TextView introduceView;
    private TextView knowledgeView;

    private String courseTitle;//课程标题
    /**
     * Grade names as returned by the grade editor. The first entry drives the summary text, the
     * knowledge picker's school period and the single "grade" request field.
     */
    private ArrayList<String> grades = new ArrayList<>();//年级
    private String subject;//科目
    /**
     * Entry i is drawn by child i of outlineContainer. New rows are inserted before the
     * container's last child, so that child stays below all outline rows.
     */
    private List<SimpleOutline> outlines = new ArrayList<>();//课程大纲
    private String introduction;//课程介绍，简单描述课程内容
    /**
     * Both prices stay 0 until a code-2 result arrives. isInputComplete does not check them, so
     * zero prices can be submitted.
     */
    private double livePrice;//直播费用
    private double replayPrice;//回放费用
    private String knowledge;//知识点

    private LoadingDialog loadingDialog;
    private Dialog confirmDialog;
    private Dialog tipDialog;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, VideoCourseAddActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_add);
        // initTitleBar sets the title, creates the loading dialog, binds every view and click
        // listener, and fills the teacher row.
        initTitleBar();
    }

    private void initTitleBar(){
        setTitleRes(R.string.add_course);
        loadingDialog = new LoadingDialog(this);
        outlineContainer = (LinearLayout) findViewById(R.id.ll_outline_container);
        titleLayout = (LinearLayout) findViewById(R.id.ll_course_title);
        priceLayout = (LinearLayout) findViewById(R.id.ll_course_price);
        gradeLayout = (LinearLayout) findViewById(R.id.ll_course_grade);
        introduceLayout = (LinearLayout) findViewById(R.id.ll_course_introduce);
        tipLayout = (LinearLayout) findViewById(R.id.ll_course_tip);
        knowledgeLayout = (LinearLayout) findViewById(R.id.ll_course_knowledge);
        addOutlineView = (TextView) findViewById(R.id.tv_add_outline);
        teacherNameView = (TextView) findViewById(R.id.tv_teacher_name);
        headImage = (ImageView) findViewById(R.id.head_img);
        courseContentView = (TextView) findViewById(R.id.course_content);
        priceView = (TextView) findViewById(R.id.price_content);
        gradeView = (TextView) findViewById(R.id.grade_content);
        introduceView = (TextView) findViewById(R.id.introduce_content);
        knowledgeView = (TextView) findViewById(R.id.knowledge_content);
        addOutlineView.setOnClickListener(this);
        titleLayout.setOnClickListener(this);
        priceLayout.setOnClickListener(this);
        gradeLayout.setOnClickListener(this);
        introduceLayout.setOnClickListener(this);
        tipLayout.setOnClickListener(this);
        knowledgeLayout.setOnClickListener(this);
        loadTeacherInfo();
    }

    /**
     * 绑定授课老师相关信息
     */
    private void loadTeacherInfo(){
        // Avatar URL and real name are read from stored user prefs, with no request.
        ImageLoader.getInstance().loadCircleSimple(this, UserPrefs.getInstance().getHeadImg(), headImage);
        teacherNameView.setText("授课老师：" + UserPrefs.getInstance().getRealName() + "（我）");
    }

    /**
     * Takes a View, as a click handler does. Outlines are checked first, so a missing outline gets
     * its own message even though isInputComplete also checks them.
     */
    public void nextStepClick(View v){
        if(outlines.isEmpty()){
            ToastUtils.showToast(R.string.need_outline);
        }else if(!isInputComplete()){
            ToastUtils.showToast(R.string.need_course_complete);
        }else {
            showConfirmDialog();
        }
    }

    private void showConfirmDialog(){
        NumberFormat format = NumberFormat.getInstance();
        // Grouping is off, so 1200 prints as "1200" rather than "1,200". The default instance
        // keeps up to three fraction digits, so 12.5 prints as "12.5".
        format.setGroupingUsed(false);

        String title = "课程标题：" + courseTitle;
        String coursePrice = "课程学习费用：" + format.format(livePrice) + "元";
        String replayPrice = "课程回放费用：" + format.format(this.replayPrice) + "元";
        StringBuilder grade = new StringBuilder();
        grade.append("年级、科目：");
        // The summary is the first grade plus "等" when there are more. For example, grades [A, B]
        // with subject S read "A等 S".
        if(!grades.isEmpty()){
            grade.append(grades.get(0));
        }
        if(grades.size() > 1){
            grade.append("等");
        }
        grade.append(" ").append(subject);
        String outline = "课程课时：共" + outlines.size() + "课时";
        String teacher = "授课老师：" + UserPrefs.getInstance().getRealName() + "（我）";
        String introduce = "课程简介：" + introduction;
        String knowledge = "知识点：" + this.knowledge;
        CourseConfirmInfo confirmInfo = new CourseConfirmInfo(title, coursePrice, replayPrice, grade.toString(), outline, teacher, introduce, knowledge);
        // Any earlier dialog is dismissed first, so repeated next clicks do not stack dialogs.
        if(confirmDialog != null){
            confirmDialog.dismiss();
            confirmDialog = null;
        }
        confirmDialog = DialogUtils.showConfirmDialog(this, confirmInfo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the confirm button's id starts creation; any other clicked id is ignored
                // here.
                if(v.getId() == R.id.confirm){
                    createCourse();
                }
            }
        });
    }

    /**
     * Prices are not part of this check; every string must be non-empty and both lists non-empty.
     */
    private boolean isInputComplete(){
        return (!TextUtils.isEmpty(courseTitle))
                && !grades.isEmpty()
                && !TextUtils.isEmpty(subject)
                && !outlines.isEmpty()
                && !TextUtils.isEmpty(introduction)
                && !TextUtils.isEmpty(knowledge);
    }

    /**
     * 创建直播课程。300021
     */
    private void createCourse(){
        // Shown before the request and dismissed in both callbacks.
        loadingDialog.show();
        loadingDialog.setLoadingText("正在创建...");
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("title", courseTitle);//课程标题
        map.put("course", subject);//科目
        // Grade names become level numbers. "grade" gets the first level and "grade_group" the
        // whole list as JSON. For example, levels [7, 8] give grade "7" and grade_group "[7,8]".
        ArrayList<Integer> gradeGroupList = GradeUtils.toGradeLevels(grades);
        if(!gradeGroupList.isEmpty()){
            map.put("grade", "" + gradeGroupList.get(0));//首个年级
        }
        map.put("grade_group", GsonUtils.toJson(gradeGroupList));//年级段
        map.put("introduction", introduction);//课程简介
        // new BigDecimal(double) takes the exact binary value, which is then rounded half-up to
        // two places. For example, 19.9 becomes "19.90" and 0 becomes "0.00".
        map.put("live_price", new BigDecimal(livePrice).setScale(2, BigDecimal.ROUND_HALF_UP).toString());//直播费用
        map.put("replay_price", new BigDecimal(replayPrice).setScale(2, BigDecimal.ROUND_HALF_UP).toString());//回放费用
        map.put("singles", GsonUtils.toJson(outlines));//课程课时
        // The single knowledge string is wrapped in a one-element list, so the server receives a
        // JSON array such as ["k"].
        ArrayList<String> knowledgeList = new ArrayList<>();
        knowledgeList.add(knowledge);//知识点
        map.put("knowledge", GsonUtils.toJson(knowledgeList));
        UploadService.getInstance().sendRequest(ApiUrls.NEW_LESSON_GROUP, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String json) {
                if(loadingDialog != null){
                    loadingDialog.dismiss();
                }
                BaseResult result = GsonUtils.fromJson(json, BaseResult.class);
                // Success toasts the server's message and closes the screen. A null parse or a
                // non-zero code shows the generic connect_error and keeps the form filled.
                if(result != null && result.getCode() == 0){
                    ToastUtils.showToast(result.getError_msg());
                    finish();
                }else {
                    ToastUtils.showToast(R.string.connect_error);
                }
            }

            @Override
            public void onFail(int requestId, Exception exception) {
                if(loadingDialog != null){
                    loadingDialog.dismiss();
                }
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.tv_add_outline){
            //添加一节课程
            VideoOutlineAddActivity.start(this, null, -1, 4);
        }else if(id == R.id.ll_course_title){
            //输入课程标题
            CourseTitleActivity.start(this, courseTitle, 1);
        }else if(id == R.id.ll_course_price){
            //选择课程价格
            CoursePriceActivity.start(this, livePrice, replayPrice, 2);
        }else if(id == R.id.ll_course_grade){
            //选择年级和科目
            CourseGradeActivity.start(this, grades, subject, 3);
        }else if(id == R.id.ll_course_introduce){
            //课程简介
            CourseIntroduceActivity.start(this, introduction, 5);
        }else if(id == R.id.ll_course_tip){
            //课程设置要点提示，不做处理
        }else if(id == R.id.ll_course_knowledge){
            //选择知识点
            if(grades.isEmpty() || TextUtils.isEmpty(subject)){
                ToastUtils.showToast(R.string.choose_grade_and_subject);
            }else {
                String grade = grades.get(0);
                String schoolPeriod = GradeUtils.getSchoolPeriod(GradeUtils.toGradeLevel(grade));
                ChooseKnowledgeActivity.start(this, schoolPeriod, subject, 6);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without data are ignored, so the previous values stay.
        if(resultCode == RESULT_OK && data != null){
            if(requestCode == 1){
                //课程标题设置完成后回调
                courseTitle = data.getStringExtra("content");
                courseContentView.setText(courseTitle);
            }else if(requestCode == 2){
                //课程价格设置完成后回调
                livePrice = data.getDoubleExtra("course_price", 0);
                replayPrice = data.getDoubleExtra("replay_price", 0);
                NumberFormat format = NumberFormat.getInstance();
                format.setGroupingUsed(false);
                priceView.setText(format.format(livePrice) + "元/" + format.format(replayPrice) + "元");
            }else if(requestCode == 3){
                //课程年级、科目设置完成后回调
                grades.clear();
                ArrayList<String> tempGrades = data.getStringArrayListExtra("grades");
                if(tempGrades != null){
                    grades.addAll(tempGrades);
                }
                StringBuilder stringBuilder = new StringBuilder();
                if(!grades.isEmpty()){
                    stringBuilder.append(grades.get(0));
                }
                if(grades.size() > 1){
                    stringBuilder.append("等");
                }
                subject = data.getStringExtra("subject");
                // The subject is appended only when non-empty, joined to the grade text with "、".
                if(!TextUtils.isEmpty(subject)){
                    stringBuilder.append("、").append(subject);
                }
                gradeView.setText(stringBuilder.toString());
            }else if(requestCode == 4){
                //添加课时完成后回调
                int index = data.getIntExtra("index", -1);
                SimpleOutline outline = (SimpleOutline) data.getSerializableExtra("outline");
                if(outline != null){
                    if(index == -1){
                        outlines.add(outline);
                        addOutlineItem(outline);
                    }else if(index >= 0 && index < outlines.size()){
                        outlines.get(index).setData(outline);
                        replaceOutlineItem(outline, index);
                    }
                }
            }else if(requestCode == 5){
                //课程简介填写完成后回调
                introduction = data.getStringExtra("content");
                introduceView.setText(introduction);
            }else if(requestCode == 6){
                //添加知识点完成后回调
                knowledge = data.getStringExtra("knowledge");
                knowledgeView.setText(knowledge);
            }
        }
    }

    /**
     * 添加课时
     */
    private void addOutlineItem(final SimpleOutline outline){
        if(outline != null){
            // The index is captured once: it is the list size after the add, minus one, while the
            // label uses the 1-based size. For example, the third outline gets index 2 and the
            // label "3-title".
            final int index = outlines.size() - 1;
            View itemView = View.inflate(this, R.layout.item_outline, null);
            TextView outlineView = (TextView) itemView.findViewById(R.id.content);
            outlineView.setText("" + (outlines.size()) + "-" + outline.getTitle());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reopens the editor with this outline and its index, so the result returns as
                    // an edit of the same entry.
                    VideoOutlineAddActivity.start(VideoCourseAddActivity.this, outline, index, 4);
                }
            });
            // Inserted just before the container's last child, which keeps that child at the end.
            outlineContainer.addView(itemView, outlineContainer.getChildCount() - 1);
        }
    }

    /**
     * 课时修改完成后更新条目显示
     */
    private void replaceOutlineItem(final SimpleOutline outline, final int index) {
        if(outline != null){
            View itemView = View.inflate(this, R.layout.item_outline, null);
            TextView outlineView = (TextView) itemView.findViewById(R.id.content);
            outlineView.setText("" + (index + 1) + "-" + outline.getTitle());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VideoOutlineAddActivity.start(VideoCourseAddActivity.this, outline, index, 4);
                }
            });
            // Inserting at index pushes the old row to index + 1, which is then removed. For
            // example, editing index 1 of 3 rows inserts at 1, and the old row now at 2 is
            // dropped.
            outlineContainer.addView(itemView, index);
            outlineContainer.removeViewAt(index + 1);
        }
    }

    @Override
    protected void onDestroy() {
        // All dialogs are dismissed and released so none outlives the activity.
        super.onDestroy();
        if(loadingDialog != null){
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if(confirmDialog != null){
            confirmDialog.dismiss();
            confirmDialog = null;
        }
        if(tipDialog != null){
            tipDialog.dismiss();
            tipDialog = null;
        }
    }
}
