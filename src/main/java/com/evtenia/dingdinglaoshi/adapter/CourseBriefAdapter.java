/*
 * Binds a list of CourseDetailInfo objects to rows of the shared item_course layout as brief
 * course cards. Each card shows the teacher avatar and name, a one-character subject label, the
 * title and the brief text. RecyclerView calls onCreateViewHolder to inflate a row and look up its
 * views once, then onBindViewHolder, which hands the row to fillItem to write one course into it.
 * Row taps go to an optional ItemClickListener set through setListener, which receives the tapped
 * view and the bound position.
 */
package com.evtenia.dingdinglaoshi.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.CourseDetailInfo;
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 课程简介adapter
 *
 */
public class CourseBriefAdapter extends RecyclerView.Adapter<CourseBriefAdapter.CourseBriefViewHolder> {
    private Context context;
    private List<CourseDetailInfo> courses;
    private ItemClickListener listener;

    /**
     * Keeps the given list reference. getItemCount and fillItem read it directly, so changes to it
     * show only after the caller notifies the adapter.
     */
    public CourseBriefAdapter(Context context, List<CourseDetailInfo> courses) {
        this.context = context;
        this.courses = courses;
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public CourseBriefViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_course, parent, false);
        return new CourseBriefViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CourseBriefViewHolder holder, int position) {
        fillItem(holder, position);
    }

    /**
     * Every view is written on each bind, including the empty and hidden cases, because a recycled
     * holder still shows whatever the previous course put there.
     */
    public void fillItem(final CourseBriefViewHolder holder, final int position) {
        final CourseDetailInfo courseDetailInfo = courses.get(position);
        // At most one URL goes in, so the avatar grid shows one head when teacherbrief exists and
        // none otherwise.
        List<String> headImgs = new ArrayList<>();
        if(null != courseDetailInfo.getTeacherbrief()) {
            headImgs.add(courseDetailInfo.getTeacherbrief().getIco_url());
            holder.teacherNameText.setText(courseDetailInfo.getTeacherbrief().getReal_name());
        } else {
            holder.teacherNameText.setText("");
        }
        TeacherHeadAdapter adapter = new TeacherHeadAdapter(context, headImgs);
        holder.gridView.setAdapter(adapter);
        String course = courseDetailInfo.getCourse();
        // Reduces the subject to its first character, so "Math" becomes "M". Null or empty text is
        // passed through unchanged, since TextUtils.isEmpty covers both.
        if(!TextUtils.isEmpty(course)) {
            if(course.length() > 1) {
                course = course.substring(0, 1);
            }
        }
        holder.courseText.setText(course);
        holder.titleText.setText(courseDetailInfo.getName());
        holder.introText.setText(courseDetailInfo.getBrief());
        // CourseDetailAdapter shows these three views in the same layout, so the brief card hides
        // them explicitly.
        holder.nextCourseText.setVisibility(View.GONE);
        holder.rmbText.setVisibility(View.GONE);
        holder.priceText.setVisibility(View.GONE);
        // The listener is read when the tap happens, so setting it after binding still works. The
        // position reported is the one captured at this bind.
        holder.itemView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(null != listener) {
                            listener.onItemClick(view, position);
                        }
                    }
                });
    }

    @Override
    public int getItemCount() {
        return courses.size();
    }

    class CourseBriefViewHolder extends RecyclerView.ViewHolder {
        GridView gridView;
        TextView courseText;
        TextView titleText;
        TextView introText;
        TextView teacherNameText;
        TextView nextCourseText;
        TextView priceText;
        TextView rmbText;

        public CourseBriefViewHolder(View itemView) {
            super(itemView);
            gridView = itemView.findViewById(R.id.gridview);
            courseText = itemView.findViewById(R.id.tv_course);
            titleText = itemView.findViewById(R.id.tv_title);
            introText = itemView.findViewById(R.id.tv_introduce);
            teacherNameText = itemView.findViewById(R.id.tv_teacher_name);
            nextCourseText = itemView.findViewById(R.id.tv_next_course);
            priceText = itemView.findViewById(R.id.course_price);
            rmbText = itemView.findViewById(R.id.tv_rmb);
        }
    }
}
