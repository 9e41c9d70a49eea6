/*
 * Lets the user pick one or more grades from a single section and one subject, then returns them
 * to the caller. start launches it for a result with a preselected "grade" list and "subject".
 * nextStepClick writes the choices back as "subject" and "grades" and finishes with RESULT_OK.
 * Grades are split by position into three sections (indices 0–5, 6–8 and 9 on), and the first
 * selected grade fixes which section later picks may come from. When that first grade is in the
 * first section, only the first three subjects can be chosen.
 */
package com.evtenia.dingdinglaoshi.ui.live;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.view.MyGridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 选择年级和科目页面
 */
public class CourseGradeActivity extends BaseActivity {

    private MyGridView gradeGrid, subjectGrid;
    private GradeAdapter gradeAdapter;
    private SubjectAdapter subjectAdapter;
    /**
     * Order matters: the section limits at positions 6 and 9 are indices into this resource array.
     */
    private List<String> gradeList = new ArrayList<String>();
    /**
     * This list instance is shared with gradeAdapter through setChoices. Element 0 is the first
     * pick and decides the section.
     */
    private ArrayList<String> selectedGrades = new ArrayList<String>();
    private List<String> subjectList;
    /**
     * Can also be cleared by SubjectAdapter.setEnabledState when a restriction makes the current
     * subject unavailable.
     */
    private String selectedSubject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_grade);


        // The preselection is copied so that clicks edit this activity's own list.
        ArrayList<String> gradeChoose = this.getIntent().getStringArrayListExtra("grade");
        if (gradeChoose != null) {
            selectedGrades.addAll(gradeChoose);
        }
        selectedSubject = this.getIntent().getStringExtra("subject");

        String[] gradeNames = this.getResources().getStringArray(R.array.teach_grade2);
        gradeList = Arrays.asList(gradeNames);
        if (gradeList == null) {
            gradeList = Collections.emptyList();
        }

        String[] subjectTemp = this.getResources().getStringArray(R.array.subject_course);
        subjectList = Arrays.asList(subjectTemp);
        if (subjectList == null) {
            subjectList = Collections.emptyList();
        }

        initTitleBar();
    }

    public static void start(Activity ctx,
                             ArrayList<String> grade, String subject, int requestCode) {
        Intent intent = new Intent(ctx, CourseGradeActivity.class);
        intent.putExtra("grade", grade);
        intent.putExtra("subject", subject);
        ctx.startActivityForResult(intent, requestCode);
    }

    private void initTitleBar() {
        this.setTitleRes(R.string.course_grade_subject);
        gradeGrid = (MyGridView) this.findViewById(R.id.grade_grid);
        subjectGrid = (MyGridView) this.findViewById(R.id.subject_grid);
        gradeAdapter = new GradeAdapter(gradeList, this);
        subjectAdapter = new SubjectAdapter(subjectList, this);
        gradeGrid.setAdapter(gradeAdapter);
        subjectGrid.setAdapter(subjectAdapter);

        // Both adapters share selectedGrades and read selectedSubject, so changes show after
        // notifyDataSetChanged. The subject restriction starts from the preselected first grade
        // and grade clicks switch it.
        gradeAdapter.setChoices(selectedGrades);
        subjectAdapter.setChoice(selectedSubject);
        // The subject restriction starts on only when the first preselected grade is in the first
        // section. Otherwise the adapter keeps its default off state.
        if (!selectedGrades.isEmpty()) {
            int firstIndex = gradeList.indexOf(selectedGrades.get(0));
            if (firstIndex >= 0 && firstIndex < 6) {
                subjectAdapter.setEnabledState(true);
            }
        }

        gradeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                String grade = gradeList.get(position);
                // Clicking a selected grade removes it. An empty selection lifts the subject
                // restriction.
                if (selectedGrades.contains(grade)) {
                    selectedGrades.remove(grade);
                    if (selectedGrades.isEmpty()) {
                        subjectAdapter.setEnabledState(false);
                    }
                    gradeAdapter.notifyDataSetChanged();
                } else {
                    // The first pick sets both the section and the restriction. A grade at
                    // position 2 turns the restriction on, and one at position 7 turns it off.
                    if (selectedGrades.isEmpty()) {
                        //第一个
                        selectedGrades.add(grade);
                        String chooseGrade = selectedGrades.get(0);
                        int index = gradeList.indexOf(chooseGrade);
                        if (index >= 6) {
                            subjectAdapter.setEnabledState(false);
                        } else {
                            subjectAdapter.setEnabledState(true);
                        }
                        gradeAdapter.notifyDataSetChanged();
                    } else {
                        String chooseGrade = selectedGrades.get(0);
                        int index = gradeList.indexOf(chooseGrade);
                        // Picks outside the first grade's section return without any change. With
                        // the first grade at index 3, a click at position 7 is ignored. If the
                        // first grade is not in gradeList (index -1), the check is skipped.
                        if (index >= 0) {
                            //只能在第一个所选年级的同一段内多选
                            if (index < 6) {
                                if (position >= 6) {
                                    return;
                                }
                            } else if (index < 9) {
                                if (position < 6 || position >= 9) {
                                    return;
                                }
                            } else {
                                if (position < 9) {
                                    return;
                                }
                            }
                        }
                        // The restriction is re-evaluated from the first grade on each accepted
                        // addition.
                        if (index >= 6) {
                            subjectAdapter.setEnabledState(false);
                        } else {
                            subjectAdapter.setEnabledState(true);
                        }
                        selectedGrades.add(grade);
                        gradeAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
        subjectGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // While restricted, only positions 0–2 change the subject; otherwise any position
                // does.
                if (subjectAdapter.isItemsEnabled()) {
                    //只有三个科目可以选
                    if (position < 3) {
                        selectedSubject = subjectList.get(position);
                        subjectAdapter.setChoice(subjectList.get(position));
                    }
                } else {
                    selectedSubject = subjectList.get(position);
                    subjectAdapter.setChoice(subjectList.get(position));
                }
            }
        });
    }

    public void nextStepClick(View v) {
        // Both at least one grade and a subject are required before returning.
        if (selectedGrades.isEmpty() || TextUtils.isEmpty(selectedSubject)) {
            ToastUtils.showToast(R.string.need_course_grade);
            return;
        }
        Logger.logError("TAG", "选择的年级个数" + selectedGrades.size());
        // The result goes onto this activity's own launching intent. Note that the output key
        // "grades" differs from the input key "grade".
        this.getIntent().putExtra("subject", selectedSubject);
        this.getIntent().putExtra("grades", selectedGrades);
        setResult(Activity.RESULT_OK, this.getIntent());
        finish();
    }

    class SubjectAdapter extends BaseAdapter {

        List<String> items;

        Context context;
        String choice;

        public SubjectAdapter(List<String> data, Context context) {
            this.items = data;
            this.context = context;
        }

        /**
         * Default false means no restriction. When true, only positions 0–2 are selectable.
         */
        boolean enabled = false;

        public boolean isItemsEnabled() {
            return enabled;
        }

        public void setEnabledState(boolean enabled) {
            // Acts only on an actual change. Turning the restriction on clears both choice and the
            // outer selectedSubject when the current subject sits at index 3 or later. A null or
            // unknown subject gives indexOf -1 and is kept.
            if (this.enabled != enabled) {
                this.enabled = enabled;
                if (enabled && items.indexOf(selectedSubject) >= 3) {
                    //有选中的，且不是可选择的科目
                    choice = "";
                    selectedSubject = "";
                }
                notifyDataSetChanged();
            }
        }

        public void setChoice(String choice) {
            this.choice = choice;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        class SubjectViewHolder {
            TextView textView;
            ImageView imageView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SubjectViewHolder holder;
            if (convertView == null) {
                holder = new SubjectViewHolder();
                convertView = View.inflate(context, R.layout.item_course_grade, null);
                holder.textView = (TextView) convertView.findViewById(R.id.text);
                holder.imageView = (ImageView) convertView.findViewById(R.id.image);
                convertView.setTag(holder);
            } else {
                holder = (SubjectViewHolder) convertView.getTag();
            }
            String grade = items.get(position);
            holder.textView.setText(grade);
            // The selected state and the check mark follow choice, matched by text.
            if (TextUtils.equals(grade, choice)) {
                holder.textView.setSelected(true);
                holder.imageView.setVisibility(View.VISIBLE);
            } else {
                holder.textView.setSelected(false);
                holder.imageView.setVisibility(View.GONE);
            }
            // While restricted, positions 3 and later are greyed and disabled. The click listener
            // applies the same position < 3 rule on its own.
            if (enabled) {
                holder.textView.setTextColor(context.getResources().getColorStateList(position >= 3 ? R.color.color_99 : R.color.course_grade_selector));
                convertView.setEnabled(position < 3);
            } else {
                holder.textView.setTextColor(context.getResources().getColorStateList(R.color.course_grade_selector));
                convertView.setEnabled(true);
            }
            return convertView;
        }

    }

    /**
     * setChoices must be called before the first getView, since getView reads choices without a
     * null check.
     */
    class GradeAdapter extends BaseAdapter {

        List<String> items;
        List<String> choices;
        Context context;

        public void setChoices(List<String> choices) {
            this.choices = choices;
            notifyDataSetChanged();
        }

        public GradeAdapter(List<String> data, Context context) {
            this.items = data;
            this.context = context;
        }


        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        class GradeViewHolder {
            TextView textView;
            ImageView imageView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GradeViewHolder holder;
            if (convertView == null) {
                holder = new GradeViewHolder();
                convertView = View.inflate(context, R.layout.item_course_grade, null);
                holder.textView = (TextView) convertView.findViewById(R.id.text);
                holder.imageView = (ImageView) convertView.findViewById(R.id.image);
                convertView.setTag(holder);
            } else {
                holder = (GradeViewHolder) convertView.getTag();
            }
            String grade = items.get(position);
            holder.textView.setText(grade);
            if (choices.contains(grade)) {
                holder.textView.setSelected(true);
                holder.imageView.setVisibility(View.VISIBLE);
            } else {
                holder.textView.setSelected(false);
                holder.imageView.setVisibility(View.GONE);
            }
            // Styling follows the section of choices.get(0). With the first grade at 7, positions
            // 6–8 look normal and the rest are grey and disabled. With an unknown first grade,
            // every item looks normal.
            if (choices.isEmpty()) {
                holder.textView.setTextColor(context.getResources().getColorStateList(R.color.course_grade_selector));
                convertView.setEnabled(true);
            } else {
                String chooseGrade = choices.get(0);
                int index = items.indexOf(chooseGrade);
                if (index >= 0) {
                    if (index < 6) {
                        holder.textView.setTextColor(context.getResources().getColorStateList(position >= 6 ? R.color.color_99 : R.color.course_grade_selector));
                        convertView.setEnabled(position < 6);
                    } else if (index < 9) {
                        holder.textView.setTextColor(context.getResources().getColorStateList((position < 9 && position >= 6) ? R.color.course_grade_selector : R.color.color_99));
                        convertView.setEnabled((position < 9 && position >= 6));
                    } else {
                        holder.textView.setTextColor(context.getResources().getColorStateList(position < 9 ? R.color.color_99 : R.color.course_grade_selector));
                        convertView.setEnabled(position >= 9);
                    }
                } else {
                    holder.textView.setTextColor(context.getResources().getColorStateList(R.color.course_grade_selector));
                    convertView.setEnabled(true);
                }
            }
            return convertView;
        }

    }
}
