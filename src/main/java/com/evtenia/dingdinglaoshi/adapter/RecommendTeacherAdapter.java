/*
 * Renders GuideTeacherInfo entries in a RecyclerView as teacher cards using item_recommend.
 * bindTeacher fills the name, school, honour tags, subject, sex icon, grade, average score and
 * divider. It also sets a coach button whose text and state follow the teacher's conference
 * status, then loads a circular portrait whose fallback image depends on sex. Row taps go to the
 * ItemClickListener and coach-button taps go to the CallTeacherListener, each only if set. The
 * coach callback receives the teacher entry itself rather than a position.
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
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.utils.TeacherTitleHelper;
import com.evtenia.dingdinglaoshi.utils.TextUtil;

import java.text.DecimalFormat;
import java.util.List;

public class RecommendTeacherAdapter extends RecyclerView.Adapter {
    private List<GuideTeacherInfo> teachers;
    private Context context;
    private ItemClickListener listener;
    private CallTeacherListener callListener;

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public void setCallTeacherListener(CallTeacherListener listener){
        this.callListener = listener;
    }

    public RecommendTeacherAdapter(Context context, List<GuideTeacherInfo> teachers) {
        this.context = context;
        this.teachers = teachers;
    }

    public TeacherViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_recommend, parent, false);
        return new TeacherViewHolder(view);
    }

    public void bindTeacher(TeacherViewHolder holder, final int position) {
        final GuideTeacherInfo info = teachers.get(position);
        // The real name is shortened by TextUtil.ellipsize before display.
        holder.nameText.setText(TextUtil.ellipsize(info.getReal_name()));
        String school = info.getSchool_name();
        // A null or empty school shows the fixed placeholder text instead of leaving the field
        // blank.
        if (TextUtils.isEmpty(school)) {
            school = "无学校";
        }
        holder.schoolText.setText(school);
        // Only status 3 shows honour titles: tag1 takes the full honour title, and tag2 is shown
        // only when a first honour title exists. Every other status shows the fixed no-title text
        // and hides tag2. Both paths set both tags, so recycled holders never keep old tags.
        if (info.getAuth_l2_status() == 3) {
            holder.tag1Text.setText(TeacherTitleHelper.getInstance().getHonorTitle(info));
            String first = TeacherTitleHelper.getInstance().getFirstHonorTitle(info);
            if (TextUtils.isEmpty(first)) {
                holder.tag2Text.setVisibility(View.GONE);
            } else {
                holder.tag2Text.setVisibility(View.VISIBLE);
                holder.tag2Text.setText(first);
            }
        } else {
            holder.tag1Text.setText("无职称");
            holder.tag2Text.setVisibility(View.GONE);
        }
        // The fallback defaults to the male portrait, and only a sex of "女" switches it to the
        // female one. Because the literal's equals is called, any other value, null included,
        // keeps the male fallback without throwing.
        int headRes = R.mipmap.icon_head_portrait_man;
        holder.subjectText.setText(info.getCourse());
        if ("男".equals(info.getSex())) {
            holder.sexImageView.setImageResource(R.mipmap.icon_men);
        } else if ("女".equals(info.getSex())) {
            holder.sexImageView.setImageResource(R.mipmap.icon_women);
            headRes = R.mipmap.icon_head_portrait_woman;
        }
        // The grade suffix is appended to whatever GradeUtils.toChineseGradeNumeral returns for
        // the grade.
        holder.gradeText.setText(GradeUtils.toChineseGradeNumeral(info.getGrade()) + "年级");
        // 评分
        DecimalFormat df = new DecimalFormat("#0.0");
        // The pattern "#0.0" always prints at least one integer digit and exactly one fractional
        // digit, so 4 shows as "4.0" and 0.5 as "0.5".
        holder.scoreText.setText(df.format(info.getAvg_conference_score()));
        // The last row hides its divider. INVISIBLE keeps the divider's space, so that row's
        // height matches the others.
        if (position == teachers.size() - 1) {
            holder.lineView.setVisibility(View.INVISIBLE);
        } else {
            holder.lineView.setVisibility(View.VISIBLE);
        }
        // Status 1 shows free (enabled and selected), 2 shows guiding (enabled, not selected), and
        // any other value shows offline with the button disabled. Both flags are set in each
        // branch, so a recycled button never keeps a previous state.
        if (info.getConference_status() == 1) {
            holder.coachText.setText(R.string.free);
            holder.coachText.setEnabled(true);
            holder.coachText.setSelected(true);
        } else if (info.getConference_status() == 2) {
            holder.coachText.setText(R.string.guiding);
            holder.coachText.setEnabled(true);
            holder.coachText.setSelected(false);
        } else {
            holder.coachText.setText(R.string.offline);
            holder.coachText.setEnabled(false);
            holder.coachText.setSelected(false);
        }

        // The icon URL goes through ApiUrls.decodeUrl before loading, and the loader gets the
        // headRes chosen above as its fallback.
        String headImg = ApiUrls.decodeUrl(info.getIco_url());
        ImageLoader.getInstance().loadCircleWithDefault(context, headImg, headRes, holder.headImageView);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, position);
                }
            }
        });
        // The entry captured at bind time is passed, so the callback does not need to look up a
        // position in the list.
        holder.coachText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callListener != null) {
                    callListener.onCallTeacher(info);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return teachers.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindTeacher((TeacherViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }


    class TeacherViewHolder extends RecyclerView.ViewHolder {
        ImageView headImageView;
        ImageView sexImageView;
        TextView nameText;
        TextView scoreText;
        TextView subjectText;
        TextView schoolText;
        TextView tag1Text;
        TextView tag2Text;
        TextView coachText;
        TextView gradeText;
        View lineView;

        public TeacherViewHolder(View itemView) {
            super(itemView);
            headImageView = (ImageView) itemView.findViewById(R.id.head_img);
            sexImageView = (ImageView) itemView.findViewById(R.id.iv_sex);
            nameText = (TextView) itemView.findViewById(R.id.name);
            scoreText = (TextView) itemView.findViewById(R.id.tv_score);
            subjectText = (TextView) itemView.findViewById(R.id.tv_subject);
            schoolText = (TextView) itemView.findViewById(R.id.tv_school);
            tag1Text = (TextView) itemView.findViewById(R.id.tv_tag1);
            tag2Text = (TextView) itemView.findViewById(R.id.tv_tag2);
            coachText = (TextView) itemView.findViewById(R.id.tv_coach);
            gradeText = (TextView) itemView.findViewById(R.id.tv_grade);
            lineView = itemView.findViewById(R.id.line);
        }
    }

    /**
     * Receives the GuideTeacherInfo of the row whose coach button was tapped.
     */
    public interface CallTeacherListener {
        void onCallTeacher(GuideTeacherInfo info);
    }
}
