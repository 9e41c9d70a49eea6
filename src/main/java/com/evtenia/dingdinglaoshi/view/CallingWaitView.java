/*
 * Shows a call-waiting screen with a teacher's head image, name, subject, score, school, grade and
 * two title tags. Every constructor runs init, which inflates view_calling_wait into this
 * FrameLayout, looks up the child views and fills them with fixed text. setData(GuideTeacherInfo)
 * later replaces those values with a given teacher's data. The host attaches a cancel handler with
 * setCancelListener, and setConnectingView switches the tip text to a connecting message.
 */
package com.evtenia.dingdinglaoshi.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmenex.imagesharelib.ImageLoader;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.GuideTeacherInfo;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.utils.TeacherTitleHelper;

public class CallingWaitView extends FrameLayout {

    /**
     * Kept from init for image loading and resource lookups in both setData methods.
     */
    private Context context;

    private TextView cancelView;
    private TextView teacherNameView;
    private TextView subjectView;
    private TextView scoreView;
    private TextView schoolView;
    private TextView gradeView;
    private TextView tag1View;
    private TextView tag2View;
    private TextView callTipView;
    private ImageView headImage;

    public CallingWaitView(Context context) {
        super(context);
        init(context);
    }

    public CallingWaitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CallingWaitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CallingWaitView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // Inflated with no parent and then added explicitly, so the MATCH_PARENT params below make
        // it fill this view.
        View view = View.inflate(context, R.layout.view_calling_wait, null);
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(view, layoutParams);
        bindViews(view);
    }

    private void bindViews(View view) {
        cancelView = (TextView) view.findViewById(R.id.tv_wait_close);
        teacherNameView = (TextView) view.findViewById(R.id.tv_teacher_name);
        subjectView = (TextView) view.findViewById(R.id.tv_subject);
        scoreView = (TextView) view.findViewById(R.id.tv_score);
        schoolView = (TextView) view.findViewById(R.id.tv_school);
        gradeView = (TextView) view.findViewById(R.id.tv_grade);
        tag1View = (TextView) view.findViewById(R.id.tv_tag1);
        tag2View = (TextView) view.findViewById(R.id.tv_tag2);
        callTipView = (TextView) view.findViewById(R.id.call_tip);
        headImage = (ImageView) view.findViewById(R.id.head_img);

        // Runs the no-argument setData, so every text field already has content when the
        // constructor returns.
        setData();
    }

    /**
     * Fills all text fields, including both tags, with fixed values and loads a fixed URL as the
     * circular head image. The sex icon next to the name is left unset.
     */
    public void setData() {
        String url = "http://cdn.images.example/contentimg/740f9113538ad75ed2b10b5d9515b2f5/1492155961.1731_0.jpg";
        ImageLoader.getInstance().loadCircleSimple(context, url, headImage);
        subjectView.setText("语文");
        teacherNameView.setText("王明");
        scoreView.setText("5.0");
        gradeView.setText("七年级");
        schoolView.setText("示例市示例区第二小学");
        tag1View.setText("市级骨干教师");
        tag2View.setText("高级教师");

    }

    /**
     * A null info changes nothing, so whatever is already shown stays. Otherwise
     * icon_head_portrait_no1 is passed as the head image default, and the grade goes through
     * GradeUtils with the 年级 suffix appended.
     */
    public void setData(GuideTeacherInfo info) {
        if (info != null) {
            String url = info.getIco_url();
            ImageLoader.getInstance().loadCircleWithDefault(context, url, R.mipmap.icon_head_portrait_no1, headImage);

            subjectView.setText(info.getCourse());
            teacherNameView.setText(info.getReal_name());
            // Concatenating with an empty string turns the evaluate value into its text form
            // before it is shown.
            scoreView.setText("" + info.getGuide_student_evaluate());
            gradeView.setText(GradeUtils.toChineseGradeNumeral(info.getGrade()) + "年级");
            schoolView.setText(info.getSchool_name());

            tag1View.setText(TeacherTitleHelper.getInstance().getHonorTitle(info));
            String tag2 = TeacherTitleHelper.getInstance().getFirstHonorTitle(info);
            // The second tag is hidden when TeacherTitleHelper returns null or empty text. It is
            // made visible again otherwise, because an earlier call may have hidden it.
            if (TextUtils.isEmpty(tag2)) {
                tag2View.setVisibility(GONE);
            } else {
                tag2View.setText(tag2);
                tag2View.setVisibility(VISIBLE);
            }

            // Only an exact match with "女" picks the women icon; any other value, including null,
            // gets the men icon.
            int res = "女".equals(info.getSex()) ? R.mipmap.icon_women : R.mipmap.icon_men;
            // The drawable is sized to its minimum width and height below, because
            // setCompoundDrawables draws with whatever bounds are already set.
            Drawable right = context.getResources().getDrawable(res);
            // 这一步必须要做,否则不会显示.
            right.setBounds(0, 0, right.getMinimumWidth(), right.getMinimumHeight());
            // 设置图片在文本框的位置
            teacherNameView.setCompoundDrawables(null, null, right, null);
        }
    }

    /**
     * Clicks on the close text go to the given listener, and each call replaces the previous
     * listener.
     */
    public void setCancelListener(OnClickListener listener) {
        cancelView.setOnClickListener(listener);
    }

    /**
     * Replaces the tip text with the connecting message. The null check skips this when call_tip
     * was not found in the layout.
     */
    public void setConnectingView() {
        if (callTipView != null) {
            callTipView.setText("通话连接中...");
        }
    }
}
