/*
 * Lists the courses the user has bought, with each row showing the subject initial, the title, the
 * lesson date range, the teacher's avatar and name, and the next lesson. The next-lesson text
 * comes from computeState, which scans the lesson statuses, except when the group status is 2,
 * which marks the course finished outright. Each row holds a small grid of teacher avatars:
 * touching its blank area counts as a row click, and tapping an avatar opens the teacher's
 * profile. Row clicks go to the optional ItemClickListener.
 */
package com.evtenia.dingdinglaoshi.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.CourseDetailInfo;
import com.evtenia.dingdinglaoshi.bean.OutlineInfo;
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;
import com.evtenia.dingdinglaoshi.ui.recommend.TeacherInfoActivity;
import com.evtenia.dingdinglaoshi.utils.ActivityNavigator;
import com.evtenia.dingdinglaoshi.utils.DateUtils;
import com.evtenia.dingdinglaoshi.view.FullClickGridView;

import java.util.ArrayList;
import java.util.List;

public class BoughtCourseAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<CourseDetailInfo> courses;
    private ItemClickListener itemClickListener;


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((CourseDetailViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public void setItemClickListener(ItemClickListener l) {
        itemClickListener = l;
    }


    public BoughtCourseAdapter(Context context, List<CourseDetailInfo> list) {
        this.context = context;
        courses = list;
    }

    public CourseDetailViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_course, parent, false);
        return new CourseDetailViewHolder(view);
    }

    public void bindHolder(CourseDetailViewHolder holder, final int position) {
        final CourseDetailInfo courseDetailInfo = courses.get(position);

        // Holds at most one avatar URL, taken from teacherbrief; with no teacherbrief the grid
        // gets an empty list and the teacher name is cleared.
        List<String> strings = new ArrayList<>();
        if (courseDetailInfo.getTeacherbrief() != null) {
            strings.add(courseDetailInfo.getTeacherbrief().getIco_url());
            holder.teacherNameText.setText(courseDetailInfo.getTeacherbrief().getReal_name());
        } else {
            holder.teacherNameText.setText("");
        }

        // A new grid adapter is made on every bind, so a recycled row is handed only this course's
        // avatar list.
        TeacherHeadAdapter adapter = new TeacherHeadAdapter(context, strings);
        holder.gridView.setAdapter(adapter);

        String courseS = courseDetailInfo.getCourse();
        // Keeps only the first character, e.g. "语文" becomes "语".
        if (!TextUtils.isEmpty(courseS) && courseS.length() > 1) {
            courseS = courseS.substring(0, 1);
        }
        holder.courseText.setText(courseS);
        holder.titleText.setText(courseDetailInfo.getName());
        List<OutlineInfo> outlineInfos = courseDetailInfo.getSingles();
        String scheduleInfo;
        // The range runs from the first lesson's schedule to the last one's, so three lessons give
        // "start-end 共3次授课"; a null or empty list falls back to a count of zero.
        if (outlineInfos != null && outlineInfos.size() > 0) {
            scheduleInfo = DateUtils.formatDate(outlineInfos.get(0).getSchedule()) + "-" + DateUtils.formatDate(outlineInfos.get(outlineInfos.size() - 1).getSchedule()) + " 共" + outlineInfos.size() + "次授课";
        } else {
            scheduleInfo = "共0次授课";
        }
        holder.introduceText.setText(scheduleInfo);

        // Group status 2 forces -1, which leaves the text at "已完成".
        int state = courseDetailInfo.getGroup_status() == 2 ? -1 : computeState(courseDetailInfo.getSingles());
        String stateText = "已完成";
        // -2 means no lesson has left status 0 yet, so the first lesson is shown as next;
        // computeState returns -2 only for a non-empty list, so index 0 exists.
        if (state == -2) {
            stateText = "下次课程  " + outlineInfos.get(0).getSchedule();//待上课
        } else if (state >= 0 && state < outlineInfos.size()) {
            stateText = "下次课程  " + outlineInfos.get(state).getSchedule();
        }
        holder.nextCourseText.setText(stateText);
        // Price and currency views are hidden in this list, and only the purchase type is shown.
        holder.rmbText.setVisibility(View.GONE);
        holder.priceText.setVisibility(View.GONE);
        holder.priceText.setText(courseDetailInfo.getLive_price());
        holder.buyTypeText.setVisibility(View.VISIBLE);
        // is_live 1 means the live course was bought; any other value is shown as a replay
        // purchase.
        holder.buyTypeText.setText(courseDetailInfo.getIs_live() == 1 ? "已购该直播课" : "已购该课程回放");

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, position);
                }
            }
        });
        // A touch on the grid's empty area is passed on as a click on the whole row, using the
        // row's bind-time position.
        holder.gridView.setOnTouchBlankPositionListener(new FullClickGridView.OnTouchBlankPositionListener() {
            @Override
            public boolean onTouchBlankPosition() {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(holder.itemView, position);
                }
                return false;
            }
        });
        // Whichever avatar is tapped, the profile that opens is for the course's teacher_id.
        holder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                bundle.putString("teacher_id", courseDetailInfo.getTeacher_id());
                ActivityNavigator.startActivity(context, TeacherInfoActivity.class,bundle);
            }
        });
    }

    @Override
    public int getItemCount() {
        return courses.size();
    }

    // Index of the next lesson, -2 if none has started yet, -1 if all are finished
    private int computeState(List<OutlineInfo> list) {
        // Starts at -2 and stays there if every lesson still has status 0.
        int stateWill = -2;
        if (list == null || list.isEmpty() || isAllFinished(list)) {
            stateWill = -1;
        } else {
            // Walks the lessons in order. Status 1 stops the scan at that lesson, any other
            // nonzero status points just past it, and status 0 changes nothing. For example,
            // statuses [2,2,0,0] give 2, [2,1,0] give 1, and [0,0] give -2.
            for (int i = 0; i < list.size(); i++) {
                OutlineInfo info = list.get(i);
                if (info.getStatus() != 0) {
                    if (info.getStatus() == 1) {
                        stateWill = i;
                        break;
                    } else {
                        stateWill = i + 1;//上一节课已完成
                    }
                }
            }
            // Happens when the last lesson with a nonzero status is at the end of the list but not
            // every status is 2: e.g. [0,2] yields 2, which becomes -1.
            if (stateWill >= list.size()) {
                stateWill = -1;
            }
        }
        return stateWill;
    }

    /**
     * True only when every lesson has status 2; it is reached only after computeState's null and
     * empty checks, because of short-circuit evaluation.
     */
    private boolean isAllFinished(List<OutlineInfo> list) {
        for (OutlineInfo l : list) {
            if (l.getStatus() != 2) {
                return false;
            }
        }
        return true;
    }

    class CourseDetailViewHolder extends RecyclerView.ViewHolder {
        FullClickGridView gridView;
        TextView courseText, titleText, introduceText, teacherNameText, nextCourseText, priceText, rmbText, buyTypeText;

        public CourseDetailViewHolder(View itemView) {
            super(itemView);
            gridView = (FullClickGridView) itemView.findViewById(R.id.gridview);
            courseText = (TextView) itemView.findViewById(R.id.tv_course);
            titleText = (TextView) itemView.findViewById(R.id.tv_title);
            introduceText = (TextView) itemView.findViewById(R.id.tv_introduce);
            teacherNameText = (TextView) itemView.findViewById(R.id.tv_teacher_name);
            nextCourseText = (TextView) itemView.findViewById(R.id.tv_next_course);
            priceText = (TextView) itemView.findViewById(R.id.course_price);
            rmbText = (TextView) itemView.findViewById(R.id.tv_rmb);
            buyTypeText = (TextView) itemView.findViewById(R.id.tv_buy_type);
        }
    }
}
