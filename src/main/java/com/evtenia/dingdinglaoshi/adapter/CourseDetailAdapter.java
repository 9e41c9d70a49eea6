/*
 * Fills the shared item_course row with a full course card. The card shows the teacher avatar and
 * name, a one-character subject, the title, the lesson date range and count, the enrolment count,
 * the live price, the replay count and, optionally, a purchase-type label. onBindViewHolder hands
 * each row to fillItem, which also wires three touch paths. Tapping the row or the avatar grid's
 * blank area reports the position to the optional ItemClickListener. Tapping an avatar opens
 * TeacherInfoActivity with the course's teacher_id when intoTeacherDetail is true. The listener
 * and both flags are read at tap time, not at bind time, so changing them takes effect without
 * rebinding.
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

/**
 * 课程详情适配器
 *
 */
public class CourseDetailAdapter extends RecyclerView.Adapter<CourseDetailAdapter.CourseDetailViewHolder> {

    /**
     * 是否显示状态
     */
    private boolean showStatus = false;

    /**
     * When false, tapping a teacher avatar does nothing. It is checked inside the grid's item
     * click handler each time.
     */
    private boolean intoTeacherDetail = true;

    private Context context;
    private List<CourseDetailInfo> courses;
    private ItemClickListener listener;

    public CourseDetailAdapter(Context context, List<CourseDetailInfo> courses) {
        this.context = context;
        this.courses = courses;
    }

    public void setIntoTeacherDetail(boolean into) {
        intoTeacherDetail = into;
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public CourseDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_course, parent, false);
        return new CourseDetailViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CourseDetailViewHolder holder, int position) {
        fillItem(holder, position);
    }

    public void fillItem(final CourseDetailViewHolder holder, final int position) {
        final CourseDetailInfo courseDetailInfo = courses.get(position);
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
        if(!TextUtils.isEmpty(course)) {
            if(course.length() > 1) {
                course = course.substring(0, 1);
            }
        }
        holder.courseText.setText(course);
        holder.titleText.setText(courseDetailInfo.getName());
        List<OutlineInfo> outlineInfos = courseDetailInfo.getSingles();
        String introduce;
        // With no lessons the text is "共0次授课". Otherwise it spans the first and last entries of
        // singles in their stored order, so three lessons give "<first date>-<third date> 共3次授课"
        // and a single lesson shows the same date at both ends.
        if(null == outlineInfos || outlineInfos.size() <= 0) {
            introduce = "共0次授课";
        } else {
            introduce = DateUtils.formatDate(outlineInfos.get(0).getSchedule()) + "-"
                    + DateUtils.formatDate(outlineInfos.get(outlineInfos.size() - 1).getSchedule())
                    + " 共" + outlineInfos.size() + "次授课";
        }
        holder.introText.setText(introduce);
        holder.nextCourseText.setText("已报名：" + courseDetailInfo.getBought_count() + "人");

        // These are set visible on every bind because CourseBriefAdapter hides the same views in
        // this layout.
        holder.rmbText.setVisibility(View.VISIBLE);
        holder.priceText.setVisibility(View.VISIBLE);
        holder.priceText.setText(courseDetailInfo.getLive_price());
        holder.replayCountText.setText("回放：" + courseDetailInfo.getReplay_count());
        // The label takes the live-course text when is_live equals 1 and the replay text for any
        // other value.
        if(showStatus) {
            holder.buyTypeText.setVisibility(View.VISIBLE);
            holder.buyTypeText.setText(courseDetailInfo.getIs_live() == 1 ? "已购该直播课" : "已购该课程回放");
        } else {
            holder.buyTypeText.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(
                new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(null != listener) {
                    listener.onItemClick(view, position);
                }
            }
        });

        // The grid's blank-position callback is treated as a row tap. It passes itemView rather
        // than the grid, so the listener gets the same view as a normal row tap.
        holder.gridView.setOnTouchBlankPositionListener(new FullClickGridView.OnTouchBlankPositionListener() {
            @Override
            public boolean onTouchBlankPosition() {
                if(null != listener) {
                    listener.onItemClick(holder.itemView, position);
                }
                return false;
            }
        });

        // The teacher_id comes from the course captured at bind, not from the tapped cell index.
        // The grid holds at most one head.
        holder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (intoTeacherDetail) {
                    Bundle bundle = new Bundle();
                    bundle.putString("teacher_id", courseDetailInfo.getTeacher_id());
                    ActivityNavigator.startActivity(context, TeacherInfoActivity.class, bundle);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return courses.size();
    }

    /**
     * Caches one row's view lookups. gridView is a FullClickGridView so that the blank-position
     * callback can be attached.
     */
    class CourseDetailViewHolder extends RecyclerView.ViewHolder {

        FullClickGridView gridView;
        TextView courseText;
        TextView titleText;
        TextView introText;
        TextView teacherNameText;
        TextView nextCourseText;
        TextView replayCountText;
        // 课程价格
        TextView priceText;
        TextView rmbText;
        /**
         * 是否显示状态
         */
        TextView buyTypeText;

        public CourseDetailViewHolder(View itemView) {
            super(itemView);
            gridView = itemView.findViewById(R.id.gridview);
            courseText = itemView.findViewById(R.id.tv_course);
            titleText = itemView.findViewById(R.id.tv_title);
            introText = itemView.findViewById(R.id.tv_introduce);
            teacherNameText = itemView.findViewById(R.id.tv_teacher_name);
            nextCourseText = itemView.findViewById(R.id.tv_next_course);
            replayCountText = itemView.findViewById(R.id.tv_replay_count);
            priceText = itemView.findViewById(R.id.course_price);
            rmbText = itemView.findViewById(R.id.tv_rmb);
            buyTypeText = itemView.findViewById(R.id.tv_buy_type);
        }
    }
}
