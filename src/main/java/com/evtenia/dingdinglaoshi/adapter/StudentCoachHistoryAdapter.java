/*
 * Shows a student's past tutoring sessions, one row per CoachHistoryInfo. Each row has the teacher
 * avatar, the first student image, subject, grade, date, duration, teacher feedback and a numbered
 * list of teacher messages. URLs and texts from the record go through ApiUrls.decodeUrl before
 * display, while the image viewer opened on tap gets the raw image URLs. The grade comes from
 * stored user preferences rather than from the record. Row clicks go to the optional
 * ItemClickListener with the bind-time position.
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
import com.velmenex.imagesharelib.ImagePagerActivity;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.CoachHistoryInfo;
import com.evtenia.dingdinglaoshi.bean.MessageInfo;
import com.evtenia.dingdinglaoshi.bean.SimpleImageInfo;
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.utils.DateUtils;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.ExpandableTextView;

import java.util.List;

public class StudentCoachHistoryAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<CoachHistoryInfo> coachHistories;
    private ItemClickListener listener;



    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((CoachHistoryViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public StudentCoachHistoryAdapter(Context context, List<CoachHistoryInfo> list) {
        this.context = context;
        coachHistories = list;
    }

    public void setItemClickListener(ItemClickListener l) {
        listener = l;
    }

    public CoachHistoryViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_my_coach, parent, false);
        return new CoachHistoryViewHolder(view);
    }

    public void bindHolder(CoachHistoryViewHolder holder, final int position) {
        CoachHistoryInfo info = coachHistories.get(position);

        // Only the first student image is used; with none, the URL stays empty and the default
        // picture is loaded.
        SimpleImageInfo img = null;
        String imgUrl = "";
        if (info.getStudent_images() != null && !info.getStudent_images().isEmpty()) {
            img = info.getStudent_images().get(0);
            imgUrl = ApiUrls.decodeUrl(img.getImgsmallurl());
        }
        ImageLoader.getInstance().loadCircleWithDefault(context, ApiUrls.decodeUrl(info.getTeacher_headsmall()), R.mipmap.icon_head_portrait_man, holder.headImage);
        ImageLoader.getInstance().loadWithDefault(context, imgUrl, holder.image, R.mipmap.pic_default_picture);
        holder.nameText.setText(info.getTeacher_name());
        holder.subjectText.setText(info.getSubject());
        // Every row shows the same grade, read from UserPrefs.
        holder.gradeText.setText(GradeUtils.toChineseGradeNumeral(UserPrefs.getInstance().getGradeInt()) + "年级");
        holder.dateText.setText(DateUtils.formatDate(info.getAnswer_time()));
        // Length is treated as seconds: it is multiplied by 1000 and cast to long before
        // formatting, so 90 becomes 90000 ms.
        holder.lengthText.setText(DateUtils.formatDuration((long) (info.getLength() * 1000)));

        List<MessageInfo> messageInfos = info.getMessage();
        int messageCount = messageInfos == null ? 0 : messageInfos.size();
        // A null or empty comment shows the label with nothing after it; otherwise the comment is
        // decoded first.
        String commentText = TextUtils.isEmpty(info.getComment()) ? "" : ApiUrls.decodeUrl(info.getComment());
        holder.feedbackText.setText("老师反馈：" + commentText);
        // Both views are set in each branch because holders are recycled from other rows.
        if (messageCount == 0) {
            holder.messageCountText.setVisibility(View.GONE);
            holder.expandableView.setVisibility(View.GONE);
        } else {
            holder.messageCountText.setVisibility(View.VISIBLE);
            holder.expandableView.setVisibility(View.VISIBLE);
        }
        StringBuilder sb = new StringBuilder("");
        // Joins the messages as "1.first\n2.second", with no newline after the last; the whole
        // joined text is decoded once below.
        if (messageInfos != null && !messageInfos.isEmpty()) {
            for (int i = 0; i < messageInfos.size(); i++) {
                sb.append(i + 1);
                sb.append(".");
                sb.append(messageInfos.get(i).getMessage());
                if (i != messageInfos.size() - 1) {
                    sb.append("\n");
                }
            }
        }
        holder.messageCountText.setText("老师留言（" + messageCount + "）：");
        holder.expandableView.setText(ApiUrls.decodeUrl(sb.toString()), position);
        // is_appointment 1 shows the coach label; any other value hides it.
        holder.coachText.setVisibility(info.getIs_appointment() == 1 ? View.VISIBLE : View.GONE);
        // Copied into final locals so the click listener can read them.
        final String imageUrl = imgUrl;
        final SimpleImageInfo finalImageInfo = img;
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the pager only when a student image exists, passing its undecoded small
                // and full URLs.
                if (!TextUtils.isEmpty(imageUrl) && finalImageInfo != null) {
                    ImagePagerActivity.start(context, new String[]{finalImageInfo.getImgsmallurl()}, new String[]{finalImageInfo.getImgurl()}, true);
                }
            }
        });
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
    public int getItemCount() {
        return coachHistories.size();
    }

    class CoachHistoryViewHolder extends RecyclerView.ViewHolder {
        ImageView headImage, image;
        TextView nameText, subjectText, gradeText, dateText, lengthText, coachText, feedbackText, messageCountText, expandableText;
        ExpandableTextView expandableView;

        public CoachHistoryViewHolder(View itemView) {
            super(itemView);
            headImage = (ImageView) itemView.findViewById(R.id.head_img);
            image = (ImageView) itemView.findViewById(R.id.image);
            nameText = (TextView) itemView.findViewById(R.id.name);
            subjectText = (TextView) itemView.findViewById(R.id.tv_subject);
            gradeText = (TextView) itemView.findViewById(R.id.tv_grade);
            dateText = (TextView) itemView.findViewById(R.id.tv_date);
            lengthText = (TextView) itemView.findViewById(R.id.tv_length);
            coachText = (TextView) itemView.findViewById(R.id.tv_coach);
            feedbackText = (TextView) itemView.findViewById(R.id.tv_feedback);
            messageCountText = (TextView) itemView.findViewById(R.id.tv_message);
            expandableText = (TextView) itemView.findViewById(R.id.expandable_text);
            expandableView = (ExpandableTextView) itemView.findViewById(R.id.expandable_view);
        }
    }
}
