/*
 * Fills item_dialog_recommend_course rows with course cards, each with a checkbox bound to the
 * course's recommend flag. The card content matches CourseDetailAdapter's: avatar, teacher name,
 * one-character subject, title, lesson date range and count, enrolment count and live price. A tap
 * on the row or on the avatar grid's blank area toggles recommend on the CourseDetailInfo itself
 * and rebinds that row. The selection therefore lives in the caller's list, since the adapter
 * holds that list by reference. An optional listener, when present, is told of the tap before the
 * flag flips.
 */
package com.evtenia.dingdinglaoshi.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.CourseDetailInfo;
import com.evtenia.dingdinglaoshi.bean.OutlineInfo;
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;
import com.evtenia.dingdinglaoshi.utils.DateUtils;
import com.evtenia.dingdinglaoshi.view.FullClickGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * 推荐课程适配器
 *
 */
public class RecommendCourseAdapter extends RecyclerView.Adapter<RecommendCourseAdapter.RecommendCourseViewHolder> {

    /**
     * 是否显示状态
     */
    private boolean showStatus = false;

    private Context context;
    private List<CourseDetailInfo> courses;
    private ItemClickListener listener;

    public RecommendCourseAdapter(Context context, List<CourseDetailInfo> courses) {
        this.context = context;
        this.courses = courses;
    }

    @Override
    public RecommendCourseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_dialog_recommend_course, parent, false);
        return new RecommendCourseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecommendCourseViewHolder holder, int position) {
        fillItem(holder, position);
    }

    public void fillItem(final RecommendCourseViewHolder holder, final int position) {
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
        // Subject is cut to its first character, as in the other course cards; null or empty
        // passes through.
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
        // Uses the same lesson summary as the detail card: "共0次授课" when singles is null or empty,
        // otherwise the first and last schedule with the count.
        if(null == outlineInfos || outlineInfos.size() <= 0) {
            introduce = "共0次授课";
        } else {
            introduce = DateUtils.formatDate(outlineInfos.get(0).getSchedule()) + "-"
                    + DateUtils.formatDate(outlineInfos.get(outlineInfos.size() - 1).getSchedule())
                    + " 共" + outlineInfos.size() + "次授课";
        }
        holder.introText.setText(introduce);
        holder.nextCourseText.setText("已报名：" + courseDetailInfo.getBought_count() + "人");

        // Price views are shown explicitly on each bind so a recycled row never keeps an earlier
        // hidden state.
        holder.rmbText.setVisibility(View.VISIBLE);
        holder.priceText.setVisibility(View.VISIBLE);
        holder.priceText.setText(courseDetailInfo.getLive_price());

        // The checkbox only mirrors the model and is reset from isRecommend on every bind.
        // Toggling must therefore go through the model, as the handlers below do.
        holder.recommendCheck.setChecked(courseDetailInfo.isRecommend());
        if(showStatus) {
            holder.buyTypeText.setVisibility(View.VISIBLE);
            // An is_live of 1 picks the live-course text; any other value picks the replay text.
            holder.buyTypeText.setText(courseDetailInfo.getIs_live() == 1 ? "已购该直播课" : "已购该课程回放");
        } else {
            holder.buyTypeText.setVisibility(View.GONE);
        }
        // The listener runs before the toggle, so it sees the old recommend value.
        // notifyItemChanged then rebinds only this row, so the checkbox shows the new value. An
        // unrecommended course tapped once becomes recommended and its box is ticked.
        holder.itemView.setOnClickListener(
                new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(null != listener) {
                    listener.onItemClick(view, position);
                }
                courseDetailInfo.setRecommend(!courseDetailInfo.isRecommend());
                notifyItemChanged(position);
            }
        });

        // Blank-area touches on the avatar grid get the same listener call and toggle as a row
        // tap, so the whole card acts as one target. itemView is passed so the listener sees the
        // row.
        holder.gridView.setOnTouchBlankPositionListener(new FullClickGridView.OnTouchBlankPositionListener() {
            @Override
            public boolean onTouchBlankPosition() {
                if(null != listener) {
                    listener.onItemClick(holder.itemView, position);
                }
                courseDetailInfo.setRecommend(!courseDetailInfo.isRecommend());
                notifyItemChanged(position);
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return courses.size();
    }

    class RecommendCourseViewHolder extends RecyclerView.ViewHolder {
        FullClickGridView gridView;
        TextView courseText;
        TextView titleText;
        TextView introText;
        TextView teacherNameText;
        TextView nextCourseText;
        // 课程价格
        TextView priceText;
        TextView rmbText;
        /**
         * 是否显示状态
         */
        TextView buyTypeText;

        CheckBox recommendCheck;

        public RecommendCourseViewHolder(View itemView) {
            super(itemView);
            gridView = itemView.findViewById(R.id.gridview);
            courseText = itemView.findViewById(R.id.tv_course);
            titleText = itemView.findViewById(R.id.tv_title);
            introText = itemView.findViewById(R.id.tv_introduce);
            teacherNameText = itemView.findViewById(R.id.tv_teacher_name);
            nextCourseText = itemView.findViewById(R.id.tv_next_course);
            priceText = itemView.findViewById(R.id.course_price);
            rmbText = itemView.findViewById(R.id.tv_rmb);
            buyTypeText = itemView.findViewById(R.id.tv_buy_type);
            recommendCheck = itemView.findViewById(R.id.cb_check);
        }
    }
}
