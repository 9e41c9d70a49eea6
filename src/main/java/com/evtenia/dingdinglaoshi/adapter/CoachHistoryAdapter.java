/*
 * Binds a list of coaching-session records into RecyclerView rows, each showing the student's
 * avatar, one picture, name, subject, grade, date, duration, star rating and an appointment
 * marker. onCreateViewHolder inflates a row, and its holder looks up every child view once;
 * onBindViewHolder then reads the record at the given position and fills those views. A tap on the
 * picture opens a full-screen pager for that single image. A tap elsewhere on the row is passed
 * with its position to the listener set through setOnItemClickListener. The adapter keeps the
 * caller's list without copying it, so the caller must notify the adapter after changing that
 * list.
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
import com.evtenia.dingdinglaoshi.bean.SimpleImageInfo;
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.utils.DateUtils;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.ExpandableTextView;

import java.util.List;

public class CoachHistoryAdapter extends RecyclerView.Adapter<CoachHistoryAdapter.CoachHistoryViewHolder> {
    private Context context;
    /**
     * Optional; row taps are ignored while it is null.
     */
    private ItemClickListener itemClickListener;
    private List<CoachHistoryInfo> coachHistories;

    public CoachHistoryAdapter(Context context, List<CoachHistoryInfo> coachHistories) {
        this.context = context;
        this.coachHistories = coachHistories;
    }

    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public CoachHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_my_coach, parent, false);
        CoachHistoryViewHolder holder = new CoachHistoryViewHolder(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(final CoachHistoryViewHolder coachHolder, final int position) {
        final CoachHistoryInfo coachHistoryInfo = coachHistories.get(position);
        // Stays empty when neither image source has entries, which leaves the default picture
        // showing and makes the picture tap do nothing.
        String url = "";
        final SimpleImageInfo finalSimpleImageInfo;
        // Prefer the first student image, otherwise fall back to the record's own first image
        if (coachHistoryInfo.getStudent_images() != null && !coachHistoryInfo.getStudent_images().isEmpty()) {
            SimpleImageInfo simpleImageInfo = coachHistoryInfo.getStudent_images().get(0);
            // A student image supplies its small URL for the thumbnail, while the fallback branch
            // below loads the record's full-size URL.
            url = ApiUrls.decodeUrl(simpleImageInfo.getImgsmallurl());
            finalSimpleImageInfo = simpleImageInfo;
        } else if (coachHistoryInfo.getImgurl() != null && !coachHistoryInfo.getImgurl().isEmpty()){
            // Builds a one-image info from the record's first small and first full URL, so the
            // pager receives the same pair a student image would provide.
            SimpleImageInfo simpleImageInfo = new SimpleImageInfo();
            simpleImageInfo.setImgsmallurl(coachHistoryInfo.getImgsmallurl().get(0));
            simpleImageInfo.setImgurl(coachHistoryInfo.getImgurl().get(0));
            url = ApiUrls.decodeUrl(coachHistoryInfo.getImgurl().get(0));
            finalSimpleImageInfo = simpleImageInfo;
        } else {
            finalSimpleImageInfo = null;
        }
        // Copied into a final local so the click listener below can capture it.
        final String imageUrl = url;
        ImageLoader.getInstance().loadCircleWithDefault(context, ApiUrls.decodeUrl(coachHistoryInfo.getStudent_headsmall()), R.mipmap.icon_head_portrait_man, coachHolder.headImage);
        ImageLoader.getInstance().loadWithDefault(context, imageUrl, coachHolder.image, R.mipmap.pic_default_picture);
        coachHolder.name.setText(coachHistoryInfo.getStudent_name());
        coachHolder.subject.setText(coachHistoryInfo.getSubject());
        // The grade comes from the signed-in user's stored grade number, not from the record,
        // converted to a Chinese numeral and followed by "年级".
        coachHolder.grade.setText(GradeUtils.toChineseGradeNumeral(UserPrefs.getInstance().getGradeInt()) + "年级");
        coachHolder.date.setText(DateUtils.formatDate(coachHistoryInfo.getAnswer_time()));
        // The length is scaled by 1000 and cast to long before formatting, e.g. 2.5 becomes 2500.
        coachHolder.length.setText(DateUtils.formatDuration((long) (coachHistoryInfo.getLength()*1000)));
        coachHolder.feedback.setText("学生评分：" + coachHistoryInfo.getStar() + "星");
        // Both views are hidden on every bind, and nothing in this adapter makes them visible.
        coachHolder.message.setVisibility(View.GONE);
        coachHolder.expandableView.setVisibility(View.GONE);
        // Only the exact value 1 shows the appointment marker; any other value hides it, which
        // also clears the marker on a recycled row.
        if (coachHistoryInfo.getIs_appointment() == 1) {
            coachHolder.coach.setVisibility(View.VISIBLE);
        } else {
            coachHolder.coach.setVisibility(View.GONE);
        }
        coachHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pager opens only when a picture was chosen above; an empty URL or null info
                // leaves the tap without effect.
                if (!TextUtils.isEmpty(imageUrl) && finalSimpleImageInfo != null) {
                    String[] smallImages = new String[]{finalSimpleImageInfo.getImgsmallurl()};
                    String[] images = new String[] {finalSimpleImageInfo.getImgurl()};
                    ImagePagerActivity.start(context, smallImages, images, true);
                }
            }
        });
        coachHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // Reports the position captured when this row was bound.
                    itemClickListener.onItemClick(v, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return coachHistories.size();
    }

    /**
     * Holds the child views found once per inflated row, so binding does not search the layout
     * again.
     */
    class CoachHistoryViewHolder extends RecyclerView.ViewHolder{
        ImageView headImage;
        TextView name;
        TextView subject;
        TextView grade;
        TextView date;
        TextView length;
        TextView coach;
        TextView feedback;
        TextView message;
        TextView expandableText;
        ExpandableTextView expandableView;
        ImageView image;


        public CoachHistoryViewHolder(View itemView) {
            super(itemView);
            headImage = itemView.findViewById(R.id.head_img);
            image = itemView.findViewById(R.id.image);
            name = itemView.findViewById(R.id.name);
            subject = itemView.findViewById(R.id.tv_subject);
            grade = itemView.findViewById(R.id.tv_grade);
            date = itemView.findViewById(R.id.tv_date);
            length = itemView.findViewById(R.id.tv_length);
            coach = itemView.findViewById(R.id.tv_coach);
            feedback = itemView.findViewById(R.id.tv_feedback);
            message = itemView.findViewById(R.id.tv_message);
            expandableText = itemView.findViewById(R.id.expandable_text);
            expandableView = itemView.findViewById(R.id.expandable_view);
        }
    }
}
