/*
 * Displays a list of homework assignments in a RecyclerView, where entries whose id is -1 act as
 * section title rows. getItemViewType maps those entries to view type 5, createHolder inflates a
 * title layout for that type and the full assignment layout otherwise, and bindHolder fills in
 * only the full rows. The list is kept by reference, not copied, so a caller that changes it must
 * notify the adapter itself. Clicks on full rows go to the optional ItemClickListener along with
 * the row's position.
 */
package com.evtenia.dingdinglaoshi.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmenex.imagesharelib.ImageLoader;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.AssignmentInfo;
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;
import com.evtenia.dingdinglaoshi.utils.TextUtil;

import java.util.List;

public class AssignmentAdapter extends RecyclerView.Adapter {


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Delegates to createHolder, which picks the layout from the type that getItemViewType
        // returned for this position.
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder creates an AssignmentViewHolder for title rows and
        // full rows alike.
        bindHolder((AssignmentViewHolder) holder, position);
    }

    /**
     * Shared with the caller; title rows are entries in it, so every position counts them too.
     */
    private List<AssignmentInfo> assignments;

    private Context context;
    /**
     * Optional; while it is null, row clicks do nothing.
     */
    private ItemClickListener listener;

    public void setItemClickListener(ItemClickListener l) {
        listener = l;
    }


    public AssignmentAdapter(Context context, List<AssignmentInfo> list) {
        this.context = context;
        this.assignments = list;
    }

    public AssignmentViewHolder createHolder(ViewGroup parent, int viewType) {
        View view;
        // Type 5 is what getItemViewType returns for entries with id -1.
        if (viewType == 5) {
            view = LayoutInflater.from(context).inflate(R.layout.item_homework_title, parent, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.item_homework, parent, false);
        }
        return new AssignmentViewHolder(view);
    }

    public void bindHolder(AssignmentViewHolder holder, final int position) {
        // Title rows (view type 5) have nothing to bind
        if (getItemViewType(position) == 5) {
            return;
        }
        AssignmentInfo info = assignments.get(position);
        // Builds the summary from the number of exam ids, the book name and the page list joined
        // by TextUtil.joinPages; the two leading full-width spaces indent the text.
        holder.contentText.setText("　　共" + info.getExam_id_list().size() + "题，《"
                + info.getBookname() + "》，涉及第" + TextUtil.joinPages(info.getPage_number_list()) + "页");
        String courseName = info.getCourse();
        // Keeps only the first character, so "数学" shows as "数"; null, empty and one-character
        // names pass through unchanged.
        if (!TextUtils.isEmpty(courseName) && courseName.length() > 1) {
            courseName = courseName.substring(0, 1);
        }
        holder.courseInitial.setText(courseName);
        // Visibility is set in both branches because a recycled holder may still carry the state
        // of an earlier row.
        if (TextUtils.isEmpty(info.getMessage())) {
            holder.messageText.setVisibility(View.GONE);
        } else {
            holder.messageText.setText("老师留言：" + info.getMessage());
            holder.messageText.setVisibility(View.VISIBLE);
        }
        String scheduleText = "交作业截止：" + info.getSchedule();
        holder.deadlineText.setText(scheduleText);
        holder.publishTimeText.setText(info.getCreatetime());
        // Any value other than 1 counts as unread and shows the marker.
        if (info.getAlready_read() != 1) {
            holder.unreadMarker.setVisibility(View.VISIBLE);
        } else {
            holder.unreadMarker.setVisibility(View.GONE);
        }
        // Loads the teacher avatar as a circle and falls back to the default head-portrait image.
        ImageLoader.getInstance().loadCircleWithDefault(context, info.getTeacher_ico_url(), R.mipmap.icon_head_portrait_man, holder.headImage);
        holder.teacherNameText.setText(info.getTeacher_name());

        // The listener reports the position captured at bind time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, position);
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Entries with id -1 become title rows (type 5), and all others get the superclass default
        // type, which is 0.
        if (assignments.get(position).getId() == -1) {
            return 5;
        }
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return assignments.size();
    }


    class AssignmentViewHolder extends RecyclerView.ViewHolder {
        ImageView headImage;
        ImageView unreadMarker;
        TextView courseInitial, contentText, publishTimeText, teacherNameText, messageText, deadlineText;

        public AssignmentViewHolder(View itemView) {
            super(itemView);
            headImage = (ImageView) itemView.findViewById(R.id.head_img);
            unreadMarker = (ImageView) itemView.findViewById(R.id.have_message);
            courseInitial = (TextView) itemView.findViewById(R.id.tv_course);
            contentText = (TextView) itemView.findViewById(R.id.content);
            publishTimeText = (TextView) itemView.findViewById(R.id.tv_publish_time);
            teacherNameText = (TextView) itemView.findViewById(R.id.tv_teacher_name);
            messageText = (TextView) itemView.findViewById(R.id.message);
            deadlineText = (TextView) itemView.findViewById(R.id.tv_deadline);
        }
    }
}
