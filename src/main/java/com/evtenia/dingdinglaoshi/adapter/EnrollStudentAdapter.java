/*
 * Shows one row per EnrollStudent in item_enroll_student. Each row has the real name, the school
 * name, the sign-up time after a fixed label, and a circular head image loaded by URL.
 * onCreateViewHolder inflates the row and caches its four views in EnrollStudentViewHolder, and
 * onBindViewHolder passes each position to fillItem. The list reference is kept as given, and rows
 * have no click handling.
 */
package com.evtenia.dingdinglaoshi.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmenex.imagesharelib.ImageLoader;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.EnrollStudent;

import java.util.List;

public class EnrollStudentAdapter extends RecyclerView.Adapter<EnrollStudentAdapter.EnrollStudentViewHolder> {

    private Context context;
    private List<EnrollStudent> students;

    public EnrollStudentAdapter(Context context, List<EnrollStudent> students) {
        this.context = context;
        this.students = students;
    }

    @Override
    public EnrollStudentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_enroll_student, parent, false);
        return new EnrollStudentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EnrollStudentViewHolder holder, int position) {
        fillItem(holder, position);
    }

    public void fillItem(final EnrollStudentViewHolder holder, final int position) {
        EnrollStudent student = students.get(position);
        holder.nameText.setText(student.getReal_name());
        holder.schoolText.setText(student.getSchool_name());
        // The bought time is shown as returned, prefixed with its label; no date conversion
        // happens here.
        holder.timeText.setText("报名时间：" + student.getBought_time());

        // Passes the man portrait mipmap as the default image for every student, so the fallback
        // does not vary with other student fields.
        ImageLoader.getInstance().loadCircleWithDefault(context, student.getIco_url(),
                R.mipmap.icon_head_portrait_man, holder.headImage);
    }

    @Override
    public int getItemCount() {
        return students.size();
    }

    class EnrollStudentViewHolder extends RecyclerView.ViewHolder {
        ImageView headImage;
        TextView nameText;
        TextView timeText;
        TextView schoolText;

        public EnrollStudentViewHolder(View itemView) {
            super(itemView);
            headImage = itemView.findViewById(R.id.head_img);
            nameText = itemView.findViewById(R.id.tv_name);
            timeText = itemView.findViewById(R.id.tv_time);
            schoolText = itemView.findViewById(R.id.tv_school);
        }
    }
}
