/*
 * Lists RequestExam entries in a RecyclerView using item_need_record rows. Each row shows the
 * requester's portrait and name, course, grade, request time and the first attached image.
 * bindRequest resets the feedback, message and expandable views on every bind and always shows the
 * coach button, whose tap hands the entry to the StartRecordListener. Tapping the image opens
 * ImagePagerActivity with that image's small and full URLs. A row tap goes to the
 * ItemClickListener field when it is set.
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
import com.evtenia.dingdinglaoshi.bean.BaseImageInfo;
import com.evtenia.dingdinglaoshi.bean.RequestExam;
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.view.ExpandableTextView;

import java.util.List;

public class RecordRequestAdapter extends RecyclerView.Adapter {
    private List<RequestExam> requests;
    private Context context;
    private ItemClickListener listener;
    private StartRecordListener startRecordListener;

    public void setStartRecordListener(StartRecordListener listener){
        this.startRecordListener = listener;
    }

    public RecordRequestAdapter(Context context, List<RequestExam> requests) {
        this.context = context;
        this.requests = requests;
    }

    public RequestViewHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_need_record, parent, false);
        return new RequestViewHolder(itemView);
    }

    public void bindRequest(RequestViewHolder holder, final int position) {
        final RequestExam info = requests.get(position);
        String url = "";
        final BaseImageInfo imageInfo;
        // Only the first image of the entry is used. A null or empty list leaves url empty and
        // imageInfo null, so the loader is given an empty URL along with the default picture
        // resource, and the image click does nothing.
        if (info.getImage() == null || info.getImage().isEmpty()){
            url = "";
            imageInfo = null;
        }else {
            imageInfo = info.getImage().get(0);
            url = ApiUrls.decodeUrl(imageInfo.getImgsmallurl());
        }
        // The portrait falls back to the male default icon. The requester header URL is decoded
        // through ApiUrls, like the image URL.
        ImageLoader.getInstance().loadCircleWithDefault(context, ApiUrls.decodeUrl(info.getRequester_header()), R.mipmap.icon_head_portrait_man, holder.headImageView);
        ImageLoader.getInstance().loadWithDefault(context, url, holder.imageView, R.mipmap.pic_default_picture);
        holder.nameText.setText(info.getRequester_name());
        holder.subjectText.setText(info.getCourse());
        holder.gradeText.setText(GradeUtils.toChineseGradeNumeral(info.getGrade()) +"年级");
        holder.dateText.setText(info.getRequest_time());
        // These views are reset on every bind, so a recycled row never shows leftover feedback,
        // message or expanded text from an earlier entry.
        holder.feedbackText.setText("");
        holder.messageText.setVisibility(View.GONE);
        holder.expandableView.setVisibility(View.GONE);
        holder.coachText.setVisibility(View.VISIBLE);
        // The tap hands over the entry captured at bind time rather than a position, so the
        // listener gets the full RequestExam.
        holder.coachText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (startRecordListener != null){
                    startRecordListener.onStartRecord(info);
                }
            }
        });
        // The copy is needed because url is reassigned above and so cannot be captured by the
        // anonymous listener, which requires an effectively final variable.
        final String imageUrl = url;
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both checks must pass, so an entry without images never opens the pager. The
                // pager gets the image entry's own small and full URL fields as one-element
                // arrays.
                if (!TextUtils.isEmpty(imageUrl) && imageInfo != null) {
                    ImagePagerActivity.start(context, new String[]{imageInfo.getImgsmallurl()},
                            new String[]{imageInfo.getImgurl()}, true);
                }
            }
        });
        // Row taps report the bound position when an item listener is present.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.onItemClick(v, position);
                }

            }
        });

    }



    @Override
    public int getItemCount() {
        return requests.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRequest((RequestViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }


    class RequestViewHolder extends RecyclerView.ViewHolder {
        ImageView headImageView;
        ImageView imageView;
        TextView nameText;
        TextView subjectText;
        TextView gradeText;
        TextView dateText;
        TextView lengthText;
        TextView coachText;
        TextView feedbackText;
        TextView messageText;
        TextView expandableText;
        ExpandableTextView expandableView;

        public RequestViewHolder(View itemView) {
            super(itemView);
            headImageView = (ImageView) itemView.findViewById(R.id.head_img);
            imageView = (ImageView) itemView.findViewById(R.id.image);
            nameText = (TextView) itemView.findViewById(R.id.name);
            subjectText = (TextView) itemView.findViewById(R.id.tv_subject);
            gradeText = (TextView) itemView.findViewById(R.id.tv_grade);
            dateText = (TextView) itemView.findViewById(R.id.tv_date);
            lengthText = (TextView) itemView.findViewById(R.id.tv_length);
            coachText = (TextView) itemView.findViewById(R.id.tv_coach);
            feedbackText = (TextView) itemView.findViewById(R.id.tv_feedback);
            messageText = (TextView) itemView.findViewById(R.id.tv_message);
            expandableText = (TextView) itemView.findViewById(R.id.expandable_text);
            expandableView = (ExpandableTextView) itemView.findViewById(R.id.expandable_view);
        }
    }

    /**
     * Receives the RequestExam whose coach button was tapped.
     */
    public interface StartRecordListener {
        void onStartRecord(RequestExam info);
    }
}
