/*
 * Shows an assignment list in a RecyclerView, mixing title rows with assignment cards.
 * getItemViewType marks entries with id -1 as view type 5, and createHolder inflates a title
 * layout or a card layout by that type. bindAssignment leaves title rows untouched and fills cards
 * with the question count, book name, pages, course initial, message, student count, deadline and
 * creation time. Card taps go to the ItemClickListener with their position.
 */
package com.evtenia.dingdinglaoshi.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.AssignmentInfo;
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;
import com.evtenia.dingdinglaoshi.utils.TextUtil;

import java.util.List;

public class TeacherAssignmentAdapter extends RecyclerView.Adapter {
    private List<AssignmentInfo> assignments;
    private Context context;
    private ItemClickListener listener;

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * The same list decides both the view types and the card data, so title entries must sit in it
     * at their display positions with id -1.
     */
    public TeacherAssignmentAdapter(Context context, List<AssignmentInfo> requests) {
        this.context = context;
        this.assignments = requests;
    }

    /**
     * Both layouts share AssignmentViewHolder, so the card view lookups also run for title rows,
     * but bindAssignment never touches those views there.
     */
    public AssignmentViewHolder createHolder(ViewGroup parent, int viewType) {
        View itemView;
        // view type 5 is the title row
        if (viewType == 5){
            itemView = LayoutInflater.from(context).inflate(R.layout.item_homework_title, parent, false);
        }else {
            itemView = LayoutInflater.from(context).inflate(R.layout.item_my_homework, parent, false);
        }
        return new AssignmentViewHolder(itemView);
    }

    public void bindAssignment(AssignmentViewHolder holder, final int position) {
        // Title rows get no data and no click listener, so tapping one reports nothing.
        if (getItemViewType(position) == 5) {
            return;
        }
        AssignmentInfo assignmentInfo = assignments.get(position);
        // The question count is the size of the exam id list, and the page list comes from
        // TextUtil.joinPages. The leading full-width spaces indent the paragraph.
        holder.contentText.setText("　　共" + assignmentInfo.getExam_id_list().size()
                + "题，《" + assignmentInfo.getBookname()
                + "》，涉及第" + TextUtil.joinPages(assignmentInfo.getPage_number_list()) + "页");
        String course = assignmentInfo.getCourse();
        // Only the first character of the course is shown, so a two-character course name shows
        // one character. Null, empty or single-character names are shown as they are.
        if (!TextUtils.isEmpty(course) && course.length()>1){
            course = course.substring(0,1);
        }
        holder.courseText.setText(course);
        // A null or empty message hides the view, and a present one makes it visible again, so
        // recycled cards stay consistent.
        if (TextUtils.isEmpty(assignmentInfo.getMessage())){
            holder.messageText.setVisibility(View.GONE);
        }else {
            holder.messageText.setText(assignmentInfo.getMessage());
            holder.messageText.setVisibility(View.VISIBLE);
        }
        // Combines the number of students the work was sent to with the schedule value, which is
        // shown as the deadline.
        String deadline = "已经分发给" + assignmentInfo.getFollower_number() + "位学生　交作业截止：" + assignmentInfo.getSchedule();
        holder.deadlineText.setText(deadline);
        holder.publishTimeText.setText(assignmentInfo.getCreatetime());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, position);
                }

            }
        });

    }

    /**
     * Any other id falls back to the default type from RecyclerView.Adapter, which is 0, so only
     * the types 0 and 5 occur.
     */
    @Override
    public int getItemViewType(int position) {
        // an item with id -1 is shown as a title row
        return assignments.get(position).getId() == -1 ? 5 : super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return assignments.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindAssignment((AssignmentViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    class AssignmentViewHolder extends RecyclerView.ViewHolder {
        TextView courseText;
        TextView contentText;
        TextView deadlineText;
        TextView publishTimeText;
        TextView messageText;


        public AssignmentViewHolder(View itemView) {
            super(itemView);
            courseText = (TextView) itemView.findViewById(R.id.tv_course);
            publishTimeText = (TextView) itemView.findViewById(R.id.tv_publish_time);
            contentText = (TextView) itemView.findViewById(R.id.content);
            messageText = (TextView) itemView.findViewById(R.id.message);
            deadlineText = (TextView) itemView.findViewById(R.id.tv_deadline);
        }
    }

}
