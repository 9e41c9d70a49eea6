/*
 * Collects the fields of a new live course (title, live and replay prices, grades with subject,
 * introduction, knowledge point and an ordered outline list) by opening one editor screen per
 * field and reading its result in onActivityResult, routed by request codes 1 to 6. Each accepted
 * result updates the field, its summary view and a draft copy in UserPrefs. On a later launch,
 * initTitleBar can offer to restore that draft through restoreFromCache. nextStepClick checks that
 * the course is complete and shows a confirmation dialog. Its confirm button calls submitCourse,
 * which posts every field and, on a zero result code, clears the draft and closes the screen.
 */
package com.evtenia.dingdinglaoshi.ui.live;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.velmenex.imagesharelib.ImageLoader;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.BaseResult;
import com.evtenia.dingdinglaoshi.bean.CourseConfirmInfo;
import com.evtenia.dingdinglaoshi.bean.CourseLocalInfo;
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
 * 功能：添加直播课程
 */

public class CourseAddActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds one inflated row per outline, in list order. New rows are always inserted before the
     * container's final child.
     */
    private LinearLayout outlineContainer;

    private LinearLayout titleLayout;
    private LinearLayout priceLayout;
    private LinearLayout gradeLayout;
    private LinearLayout introduceLayout;
    private LinearLayout tipLayout;
    private LinearLayout knowledgeLayout;
    private TextView addOutlineView;
    private TextView teacherNameView;
    private ImageView headImage;

    private TextView courseContentView;
    private TextView priceView;
    private TextView gradeView;
    private TextView introduceView;
    private TextView knowledgeView;

    /**
     * Shown while submitCourse runs and dismissed in either callback. onDestroy sets it to null,
     * which is why the callbacks check it for null.
     */
    private LoadingDialog loadingDialog;
    /**
     * At most one confirmation dialog exists at a time, because showConfirmDialog dismisses the
     * previous one before building another.
     */
    private Dialog confirmDialog;
    private Dialog restoreDialog;

    //课程标题
    private String title;
    //课程价格
    private double coursePrice;
    //回放价格
    private double replayPrice;
    //年级
    private ArrayList<String> grades = new ArrayList<>();
    //学科
    private String subject;
    //简介
    private String introduce;
    //知识点
    private String knowledge;
    //课程提纲
    private List<SimpleOutline> outlines = new ArrayList<>();

    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, CourseAddActivity.class);
        activity.startActivity(intent);
    }

    /**
     * initViews must run before initTitleBar, because choosing restore in the prompt fills the
     * summary views that initViews looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_add);
        initViews();
        initTitleBar();
    }

    /**
     * Does work only when UserPrefs reports a cached draft. In that case it shows a prompt built
     * from dialog_load_course_cache: confirm restores the draft, cancel only closes the prompt.
     */
    private void initTitleBar() {
        if (UserPrefs.getInstance().isCourseCache()) {
            View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_load_course_cache, null); //layout即为自定义的布局
            restoreDialog = new Dialog(this, R.style.dialog);
            restoreDialog.setContentView(inflate);
            restoreDialog.setCanceledOnTouchOutside(true);
            restoreDialog.show();

            String text = "\u53d1\u73b0\u4e0a\u6b21\u672a\u63d0\u4ea4\u7684\u8bfe\u7a0b\u4fe1\u606f\uff0c\u662f\u5426\u6062\u590d\uff1f";
            TextView textView = (TextView) inflate.findViewById(R.id.content);
            textView.setText(text);
            final CheckBox checkBox = (CheckBox) inflate.findViewById(R.id.cb_not_load);
            TextView confirmView = (TextView) inflate.findViewById(R.id.confirm);
            TextView cancelView = (TextView) inflate.findViewById(R.id.cancel);
            confirmView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Restore runs before dismiss, so the draft is read before the dismiss
                    // listener can clear it.
                    restoreFromCache();
                    restoreDialog.dismiss();
                }
            });
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restoreDialog.dismiss();
                }
            });
            // Runs however the prompt closes (confirm, cancel or a touch outside). When the
            // checkbox is ticked, it deletes the stored draft.
            restoreDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (checkBox.isChecked()) {
                        UserPrefs.getInstance().clearCourseCache();
                    }
                }
            });
        }
    }

    /**
     * Copies every draft field from the CourseLocalInfo snapshot into this activity's fields and
     * summary views. The outline JSON is parsed with a TypeToken so Gson returns a List of
     * SimpleOutline, and a null result leaves the outline list untouched. Grades are appended
     * rather than replaced, which relies on the list still being empty, as it is right after
     * onCreate.
     */
    private void restoreFromCache() {
        CourseLocalInfo localInfo = UserPrefs.getInstance().buildCourseLocalInfo();
        title = localInfo.getTitle();
        coursePrice = localInfo.getCoursePrice();
        replayPrice = localInfo.getReplayPrice();
        ArrayList<String> grade = localInfo.getGrade();
        if (grade != null) {
            grades.addAll(grade);
        }
        subject = localInfo.getSubject();
        introduce = localInfo.getIntroduce();
        knowledge = localInfo.getKnowledge();
        Gson gson = new GsonBuilder().create();
        List<SimpleOutline> list = gson.fromJson(localInfo.getOutline(),
                new TypeToken<List<SimpleOutline>>() {
                }.getType());

        courseContentView.setText(localInfo.getTitle());

        // Grouping is turned off, so in a locale that groups digits 1234.5 shows as "1234.5"
        // instead of "1,234.5". Whole values such as 12.0 show as "12".
        NumberFormat format = NumberFormat.getInstance();
        format.setGroupingUsed(false);

        priceView.setText(format.format(coursePrice) + "\u5143/" + format.format(replayPrice) + "\u5143");

        // The summary keeps only the first grade, adds a suffix literal when more than one grade
        // is chosen, then adds a space and the subject. With grades [G1, G2] and subject S, it
        // reads G1, the suffix, a space, then S.
        StringBuilder builder = new StringBuilder();
        if (!grades.isEmpty()) {
            builder.append(grades.get(0));
        }
        if (grades.size() > 1) {
            builder.append("\u7b49");
        }
        builder.append(" ").append(subject);
        gradeView.setText(builder.toString());

        introduceView.setText(introduce);
        knowledgeView.setText(knowledge);

        if (list != null) {
            // 逐条加入，使每个条目的序号与位置正确
            for (SimpleOutline simpleOutline : list) {
                // Each outline is appended to the list before its row is built. For example, the
                // third outline yields row index 2 and the label prefix "3-".
                outlines.add(simpleOutline);
                addOutlineItem(simpleOutline);
            }
        }
    }

    /**
     * Looks up every view and routes clicks from the six field rows and the add-outline label to
     * onClick. It also shows the teacher's avatar and name from UserPrefs.
     */
    private void initViews() {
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

        showTeacherInfo();
    }

    private void showTeacherInfo() {
        ImageLoader.getInstance().loadCircleSimple(this, UserPrefs.getInstance().getHeadImg(), headImage);
        teacherNameView.setText("\u6388\u8bfe\u8001\u5e08\uff1a" + UserPrefs.getInstance().getRealName() + "\uff08\u6211\uff09");
    }

    /**
     * Takes a View so it can serve as a click handler. An empty outline list gets its own message
     * ahead of the general completeness check, even though isCourseComplete would also reject it.
     */
    public void nextStepClick(View view) {
        // 判断课程是否可以创建
        if (outlines.isEmpty()) {
            ToastUtils.showToast(R.string.need_outline);
        } else if (!isCourseComplete()) {
            ToastUtils.showToast(R.string.need_course_complete);
        } else {
            showConfirmDialog();
        }
    }

    /**
     * Builds one labelled string per field and wraps them in a CourseConfirmInfo. DialogUtils
     * shows it and returns the dialog kept in confirmDialog. Local variables shadow the fields,
     * hence the this. qualifiers.
     */
    private void showConfirmDialog() {
        //课程标题
        NumberFormat format = NumberFormat.getInstance();
        format.setGroupingUsed(false);

        String title = "\u8bfe\u7a0b\u6807\u9898\uff1a" + this.title;
        String coursePrice = "\u8bfe\u7a0b\u5b66\u4e60\u8d39\u7528\uff1a" + format.format(this.coursePrice) + "\u5143";
        String replayPrice = "\u8bfe\u7a0b\u56de\u653e\u8d39\u7528\uff1a" + format.format(this.replayPrice) + "\u5143";

        StringBuilder builder = new StringBuilder("\u5e74\u7ea7\u3001\u79d1\u76ee\uff1a");
        if (!grades.isEmpty()) {
            builder.append(grades.get(0));
        }
        if (grades.size() > 1) {
            builder.append("\u7b49");
        }
        builder.append(" ").append(subject);
        String gradeAndSubject = builder.toString();

        // The lesson count is the outline list size, so five outlines put 5 into the text.
        String outline = "\u8bfe\u7a0b\u8bfe\u65f6\uff1a\u5171" + outlines.size() + "\u8bfe\u65f6";
        String teacher = "\u6388\u8bfe\u8001\u5e08\uff1a" + UserPrefs.getInstance().getRealName() + "\uff08\u6211\uff09";
        String introduce = "\u8bfe\u7a0b\u7b80\u4ecb\uff1a" + this.introduce;
        String knowledge = "\u77e5\u8bc6\u70b9\uff1a" + this.knowledge;

        CourseConfirmInfo confirmInfo = new CourseConfirmInfo(title, coursePrice, replayPrice,
                gradeAndSubject, outline, teacher, introduce, knowledge);

        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }

        // 显示课程预览信息
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.confirm) {
                    // 提交课程到服务器
                    submitCourse();
                }
            }
        };
        confirmDialog = DialogUtils.showConfirmDialog(this, confirmInfo, clickListener);
    }

    /**
     * Prices are not checked here, so a draft with both prices at 0 still passes.
     */
    private boolean isCourseComplete() {
        return !TextUtils.isEmpty(title) && !(grades).isEmpty() && !TextUtils.isEmpty(subject)
                && !outlines.isEmpty() && !TextUtils.isEmpty(introduce)
                && !TextUtils.isEmpty(knowledge);
    }

    /**
     * Starts from the login parameters that UserPrefs returns and adds the course fields under the
     * server's keys. The request is asynchronous, and its callback decides whether the screen
     * closes.
     */
    private void submitCourse() {
        loadingDialog.show();
        loadingDialog.setLoadingText("\u6b63\u5728\u521b\u5efa...");

        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("title", title);
        params.put("course", subject);
        // Grade names are converted to numeric levels. The grade key gets only the first level
        // (for example "7" if that level is 7), while grade_group gets the whole list serialized
        // by GsonUtils. An empty level list omits grade entirely.
        ArrayList<Integer> gradeGroup = GradeUtils.toGradeLevels(grades);
        if (!gradeGroup.isEmpty()) {
            params.put("grade", "" + gradeGroup.get(0));
        }
        params.put("grade_group", GsonUtils.toJson(gradeGroup));
        params.put("introduction", introduce);
        // Rounding to two places with HALF_UP always sends two-decimal text: 19.9 becomes "19.90"
        // and 0 becomes "0.00".
        params.put("live_price", new BigDecimal(coursePrice).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
        params.put("replay_price", new BigDecimal(replayPrice).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
        // 将outline转换成字符串
        params.put("singles", GsonUtils.toJson(outlines));
        // The single knowledge string is sent wrapped in a one-element list, because this key
        // carries a serialized list.
        ArrayList<String> knowledges = new ArrayList<>();
        knowledges.add(knowledge);
        params.put("knowledge", GsonUtils.toJson(knowledges));

        UploadService.getInstance().sendRequest(ApiUrls.NEW_LESSON_GROUP, params, new ResultCallback() {
            @Override
            public void onSuccess(int code, String result) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

                BaseResult baseResult = GsonUtils.fromJson(result, BaseResult.class);

                // A response that fails to parse, or that carries a non-zero code, keeps both the
                // screen and the draft. Only code 0 counts as success.
                if (baseResult == null || baseResult.getCode() != 0) {
                    ToastUtils.showToast(R.string.connect_error);
                } else {
                    // 清除草稿
                    UserPrefs.getInstance().clearCourseCache();
                    // On success the toast shows the server's error_msg text.
                    ToastUtils.showToast(baseResult.getError_msg());

                    finish();
                }
            }

            @Override
            public void onFail(int code, Exception e) {
                // A failed request hides the loading dialog and shows a message, so the user stays
                // on the screen with the draft intact.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    /**
     * Each row opens its editor with the current value and a request code that onActivityResult
     * uses to route the result: 1 title, 2 prices, 3 grades and subject, 4 outline, 5
     * introduction, 6 knowledge. The outline editor starts with a null outline and index -1, which
     * onActivityResult treats as a new entry.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_add_outline) {
            // 打开添加课程提纲界面
            OutlineAddActivity.start(this, null, -1, 4);
        } else if (v.getId() == R.id.ll_course_title) {
            // 打开课程标题界面
            CourseTitleActivity.start(this, title, 1);
        } else if (v.getId() == R.id.ll_course_price) {
            // 填写价格
            CoursePriceActivity.start(this, coursePrice, replayPrice, 2);
        } else if (v.getId() == R.id.ll_course_grade) {
            // 选择年级和科目
            CourseGradeActivity.start(this, grades, subject, 3);
        } else if (v.getId() == R.id.ll_course_introduce) {
            // 打开课程简介界面
            CourseIntroduceActivity.start(this, introduce, 5);
        } else if (v.getId() == R.id.ll_course_tip) {
            // 小贴士
        } else if (v.getId() == R.id.ll_course_knowledge) {
            // 打开知识点界面
            if (!grades.isEmpty() && !TextUtils.isEmpty(subject)) {
                String grade = grades.get(0);
                ChooseKnowledgeActivity.start(this, GradeUtils.getSchoolPeriod(
                        GradeUtils.toGradeLevel(grade)), subject, 6);
            } else {
                ToastUtils.showToast(R.string.choose_grade_and_subject);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled editor, or a result without data, changes nothing.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == 1) {
                // 页面跳转返回并且获取了数据后进行一次课程信息的刷新
                title = data.getStringExtra("content");
                courseContentView.setText(title);

                UserPrefs.getInstance().saveCourseCacheTitle(title);
            } else if (requestCode == 2) {
                // A missing price extra defaults to 0.
                coursePrice = data.getDoubleExtra("course_price", 0);
                replayPrice = data.getDoubleExtra("replay_price", 0);

                NumberFormat format = NumberFormat.getInstance();
                format.setGroupingUsed(false);

                priceView.setText(format.format(coursePrice) + "\u5143/"
                        + format.format(replayPrice) + "\u5143");

                UserPrefs.getInstance().setCoursePrice(coursePrice);
                UserPrefs.getInstance().setReplayPrice(replayPrice);
            } else if (requestCode == 3) {
                // Grades are replaced, not merged. A null list in the result leaves them empty.
                grades.clear();
                ArrayList<String> temp = data.getStringArrayListExtra("grades");
                if (temp != null) {
                    grades.addAll(temp);
                }

                StringBuilder builder = new StringBuilder();
                if (!grades.isEmpty()) {
                    builder.append(grades.get(0));
                }
                if (grades.size() > 1) {
                    builder.append("\u7b49");
                }
                // A null or empty subject is still stored and saved to the draft. It is only left
                // out of the summary text.
                subject = data.getStringExtra("subject");
                if (!TextUtils.isEmpty(subject)) {
                    builder.append("\u3001").append(subject);
                }
                gradeView.setText(builder.toString());

                UserPrefs.getInstance().setCourseCacheGrades(grades);
                UserPrefs.getInstance().setCourseCacheSubject(subject);
            } else if (requestCode == 4) {
                // An index of -1 means a new outline to append. An index from 0 to size-1 edits
                // that entry in place by copying the result into the stored object. Any other
                // index returns before the draft is saved.
                int index = data.getIntExtra("index", -1);
                SimpleOutline outline = (SimpleOutline) data.getSerializableExtra("outline");
                if (outline != null) {
                    if (index == -1) {
                        outlines.add(outline);
                        // 添加到课程提纲布局中
                        addOutlineItem(outline);
                    } else {
                        if (index >= 0 && index < outlines.size()) {
                            outlines.get(index).setData(outline);
                            // 将index位置的数据更新
                            updateOutlineItem(outline, index);
                        } else {
                            return;
                        }
                    }
                    // After every add or edit, the whole outline list is re-serialized into the
                    // draft.
                    UserPrefs.getInstance().setCourseCacheOutlines(GsonUtils.toJson(outlines));
                }
            } else if (requestCode == 5) {
                introduce = data.getStringExtra("content");
                introduceView.setText(introduce);

                UserPrefs.getInstance().setCourseCacheIntroduce(introduce);
            } else if (requestCode == 6) {
                knowledge = data.getStringExtra("knowledge");
                knowledgeView.setText(knowledge);

                UserPrefs.getInstance().setCourseCacheKnowledge(knowledge);
            }
        }
    }

    /**
     * Must be called after the outline has been appended to outlines, because the row index is
     * size-1 and the label number is size. For example, after the fourth add the index is 3 and
     * the label starts "4-". The captured index is passed back to the editor, so reopening a row
     * returns an edit for that position.
     */
    private void addOutlineItem(final SimpleOutline outline) {
        if (outline == null) {
            return;
        }

        final int index = outlines.size() - 1;

        View itemLayout = View.inflate(this, R.layout.item_outline, null);
        TextView contentView = (TextView) itemLayout.findViewById(R.id.content);
        String content = outlines.size() + "-" + outline.getTitle();
        contentView.setText(content);
        itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OutlineAddActivity.start(CourseAddActivity.this, outline, index, 4);
            }
        });

        // Inserting at childCount-1 places the row after the existing rows but before the
        // container's last child.
        outlineContainer.addView(itemLayout, outlineContainer.getChildCount() - 1);
    }

    /**
     * Replaces the row at index with a fresh one. The new row is inserted at index, which pushes
     * the old row to index+1, and that old row is then removed. The label number is index+1,
     * matching addOutlineItem's numbering.
     */
    private void updateOutlineItem(final SimpleOutline outline, final int index) {
        if (outline == null) {
            return;
        }

        View inflate = View.inflate(this, R.layout.item_outline, null);
        TextView title = (TextView) inflate.findViewById(R.id.content);
        String content = (index + 1) + "-" + outline.getTitle();
        title.setText(content);
        inflate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OutlineAddActivity.start(CourseAddActivity.this, outline, index, 4);
            }
        });

        outlineContainer.addView(inflate, index);
        outlineContainer.removeViewAt(index + 1);
    }

    /**
     * Dismisses all three dialogs and sets them to null before the activity goes away. The null
     * loadingDialog is what the request callbacks check if they run after destruction.
     */
    @Override
    protected void onDestroy() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
        if (restoreDialog != null) {
            restoreDialog.dismiss();
            restoreDialog = null;
        }
        super.onDestroy();
    }

}
