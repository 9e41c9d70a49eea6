/*
 * Lists guide teachers, each with an avatar, a name, a line with grade, course and teaching hours,
 * and a follow button. The button's label depends on whether the current user's id appears in the
 * teacher's followers. A tap on the button passes the teacher to the OnFollowListener. The adapter
 * does not change the label itself, so the caller must update the data and refresh the row for the
 * label to change.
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
import com.evtenia.dingdinglaoshi.bean.GuideTeacherInfo;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import java.util.List;

public class TeacherFollowAdapter extends RecyclerView.Adapter<TeacherFollowAdapter.TeacherViewHolder> {
    private Context context;
    private List<GuideTeacherInfo> teachers;
    private OnFollowListener listener;
    /**
     * Read once when the adapter is created; a later change of the stored user id is not seen by
     * this adapter.
     */
    private String currentUserId = UserPrefs.getInstance().getUserId();

    public TeacherFollowAdapter(Context context, List<GuideTeacherInfo> teachers) {
        this.context = context;
        this.teachers = teachers;
    }
    @Override
    public TeacherViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_teacher_list, parent, false);
        TeacherViewHolder holder = new TeacherViewHolder(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(TeacherViewHolder viewHolder, int position) {
        final GuideTeacherInfo guideTeacherInfo = teachers.get(position);
        ImageLoader.getInstance().loadCircleWithDefault(context, guideTeacherInfo.getIco_url(), R.mipmap.icon_head_portrait_man, viewHolder.headImage);
        viewHolder.name.setText(guideTeacherInfo.getReal_name());
        String course = guideTeacherInfo.getCourse();
        // A null or empty course becomes "" so the text does not show "null".
        if (TextUtils.isEmpty(course)) {
            course = "";
        }
        // total_length is divided by 3600 and labeled "小时", after the grade name, the course, and
        // the text "已经授课时长".
        String info = GradeUtils.toGradeName(guideTeacherInfo.getGrade()) + course + "，已经授课时长：" + guideTeacherInfo.getTotal_length()/3600 + "小时";
        viewHolder.teachLength.setText(info);
        // Null follower data counts as not followed, so the label reads "关注"; otherwise "取消关注" is
        // shown.
        if (guideTeacherInfo.getFollower() != null && guideTeacherInfo.getFollower().contains(currentUserId)) {
            viewHolder.follow.setText("取消关注");
        } else {
            viewHolder.follow.setText("关注");
        }
        viewHolder.follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFollow(guideTeacherInfo);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return teachers.size();
    }

    public void setOnFollowListener(OnFollowListener listener) {
        this.listener = listener;
    }

    public interface OnFollowListener {
        void onFollow(GuideTeacherInfo guideTeacherInfo);
    }

    class TeacherViewHolder extends RecyclerView.ViewHolder{
        ImageView headImage;
        TextView name;
        TextView teachLength;
        TextView follow;


        public TeacherViewHolder(View itemView) {
            super(itemView);
            headImage = itemView.findViewById(R.id.head_img);
            name = itemView.findViewById(R.id.tv_name);
            teachLength = itemView.findViewById(R.id.teach_length);
            follow = itemView.findViewById(R.id.follow);
        }
    }
}
