/*
 * Shows one row per ExamDetailInfo in a RecyclerView, using a single row layout. createHolder
 * inflates the row and caches its views, and bindItem fills them from the list entry at that
 * position. The bookInfo field is shared by every row: when it is non-null, its course and grade
 * label each row, and otherwise those labels are blanked. Each row sends taps three ways: the
 * coach view hands the row's ExamDetailInfo to StartRecordListener, the content image opens
 * ImagePagerActivity, and the whole row reports its position to ItemClickListener. Each callback
 * is skipped while its listener is null.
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
import com.evtenia.dingdinglaoshi.bean.BookInfo;
import com.evtenia.dingdinglaoshi.bean.ExamDetailInfo;
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.utils.DateUtils;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.view.ExpandableTextView;

import java.util.List;

public class ExamDetailAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Held by reference, not copied: the caller owns this list and must notify the adapter after
     * changing it.
     */
    private List<ExamDetailInfo> examDetails;
    private ItemClickListener listener;
    private StartRecordListener startRecordListener;
    private BookInfo bookInfo;

    public ExamDetailAdapter(Context context, List<ExamDetailInfo> examDetails) {
        this.context = context;
        this.examDetails = examDetails;
    }

    /**
     * Receives the ExamDetailInfo of the row whose coach view was tapped.
     */
    public interface StartRecordListener {
        void onRecordStart(ExamDetailInfo info);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder is the only place holders are made for this adapter.
        bindItem((ExamDetailViewHolder) holder, position);
    }

    public ExamDetailViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_record_complete, parent, false);
        ExamDetailViewHolder viewHolder = new ExamDetailViewHolder(view);
        return viewHolder;
    }

    public void bindItem(ExamDetailViewHolder holder, final int position) {
        // Only the first entry of the image list is used. With no images, url stays empty and
        // imageInfo stays null, which disables the image click below.
        final ExamDetailInfo info = examDetails.get(position);
        final String imageUrl;
        final BaseImageInfo finalImageInfo;
        String url = "";
        BaseImageInfo imageInfo = null;
        if (info.getImage() != null && !info.getImage().isEmpty()) {
            imageInfo = info.getImage().get(0);
            url = ApiUrls.decodeUrl(imageInfo.getImgsmallurl());
        }
        // The anonymous click listeners can capture only effectively final locals, and imageInfo
        // and url are reassigned above, so final copies are taken here.
        finalImageInfo = imageInfo;
        imageUrl = url;
        ImageLoader.getInstance().loadCircleWithDefault(context, ApiUrls.decodeUrl(info.getUploader_header()), R.mipmap.icon_head_portrait_man, holder.headImage);
        // An empty url makes the loader fall back to the default picture resource.
        ImageLoader.getInstance().loadWithDefault(context, url, holder.contentImage, R.mipmap.pic_default_picture);
        holder.uploaderName.setText(info.getUploader_name());
        // The length is scaled by 1000 before formatting, so a length of 90 is passed as 90000.
        holder.lengthView.setText(DateUtils.formatDuration(info.getLength() * 1000));
        // Holders are recycled, so these views are reset on every bind; otherwise a row could keep
        // feedback text or visibility from an earlier item.
        holder.feedbackView.setText("");
        holder.messageView.setVisibility(View.GONE);
        holder.expandableView.setVisibility(View.GONE);
        // The same bookInfo feeds every row, so a change to it shows only after the rows are
        // rebound.
        if (bookInfo != null) {
            holder.subjectView.setText(bookInfo.getCourse());
            holder.gradeView.setText(GradeUtils.toGradeName(bookInfo.getGrade()));
        } else {
            holder.subjectView.setText("");
            holder.gradeView.setText("");
        }
        holder.coachView.setVisibility(View.VISIBLE);
        // A new listener is set on each bind, so a recycled holder reports the item it currently
        // shows, not an earlier one.
        holder.coachView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (startRecordListener != null) {
                    startRecordListener.onRecordStart(info);
                }
            }
        });

        holder.contentImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both checks ensure that a row without an image ignores the tap. The pager gets
                // the image's small and full URLs as stored on the item.
                if (!TextUtils.isEmpty(imageUrl) && finalImageInfo != null) {
                    ImagePagerActivity.start(context, new String[] {finalImageInfo.getImgsmallurl()}, new String[] {finalImageInfo.getImgurl()}, true);
                }

            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Position is the one captured when the row was bound.
                    listener.onItemClick(v, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return examDetails.size();
    }

    public void setStartRecordListener(StartRecordListener startRecordListener) {
        this.startRecordListener = startRecordListener;
    }

    /**
     * Looks up the row's child views once per inflated layout, so bindItem does no findViewById
     * calls.
     */
    class ExamDetailViewHolder extends RecyclerView.ViewHolder {
        ImageView headImage;
        ImageView contentImage;
        TextView uploaderName;
        TextView subjectView;
        TextView gradeView;
        TextView dateView;
        TextView lengthView;
        TextView coachView;
        TextView feedbackView;
        TextView messageView;
        ExpandableTextView expandableView;
        TextView expandableText;

        public ExamDetailViewHolder(View itemView) {
            super(itemView);
            headImage = ((ImageView) itemView.findViewById(R.id.head_img));
            contentImage = ((ImageView) itemView.findViewById(R.id.image));
            uploaderName = ((TextView) itemView.findViewById(R.id.name));
            subjectView = ((TextView) itemView.findViewById(R.id.tv_subject));
            gradeView = ((TextView) itemView.findViewById(R.id.tv_grade));
            dateView = ((TextView) itemView.findViewById(R.id.tv_date));
            lengthView = ((TextView) itemView.findViewById(R.id.tv_length));
            coachView = ((TextView) itemView.findViewById(R.id.tv_coach));
            feedbackView = ((TextView) itemView.findViewById(R.id.tv_feedback));
            messageView = ((TextView) itemView.findViewById(R.id.tv_message));
            expandableText = ((TextView) itemView.findViewById(R.id.expandable_text));
            expandableView = ((ExpandableTextView) itemView.findViewById(R.id.expandable_view));
        }
    }
}
