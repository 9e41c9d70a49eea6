/*
 * Shows ChapterInfo entries in a RecyclerView as item_record_chapter rows with a title, a count
 * summary and a status icon. bindChapter derives both the summary and the icon from the chapter's
 * recorded and not-recorded question counts. It forwards row taps, with their position, to the
 * ItemClickListener set through setListener when one is present.
 */
package com.evtenia.dingdinglaoshi.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.ChapterInfo;
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;

import java.util.List;

public class RecordChapterAdapter extends RecyclerView.Adapter {
    private List<ChapterInfo> chapters;
    private Context context;
    private ItemClickListener listener;

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public RecordChapterAdapter(Context context, List<ChapterInfo> chapters) {
        this.context = context;
        this.chapters = chapters;
    }

    public ChapterViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_record_chapter, parent, false);
        return new ChapterViewHolder(view);
    }

    public void bindChapter(ChapterViewHolder holder, final int position) {
        final ChapterInfo info = chapters.get(position);
        // The chapter name and chapter title are joined with a full-width colon.
        holder.titleText.setText(info.getChapter_name() + "：" + info.getChapter_title());
        // Builds "共", then optionally the child chapter count followed by "章节 ", then the sum of
        // recorded and not-recorded questions followed by "题目". For example, 3 children, 4
        // recorded and 2 not recorded give "共3章节 6题目", while 0 children with the same counts give
        // "共6题目".
        String content = "共";
        if (info.getChild_chapter_numbers() > 0) {
            content += info.getChild_chapter_numbers() + "章节 ";
        }
        content += (info.getHas_record_number() + info.getNot_record_number()) + "题目";
        holder.contentText.setText(content);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, position);
                }

            }
        });
        // The checks run in order. No unrecorded questions shows the complete icon, even when both
        // counts are 0. Otherwise, no recorded questions shows the not-recorded icon, and any mix
        // shows the in-progress icon.
        if (info.getNot_record_number() == 0){
            holder.iconImageView.setImageResource(R.mipmap.icon_record_complete);
        }else if (info.getHas_record_number() == 0){
            holder.iconImageView.setImageResource(R.mipmap.icon_not_record);
        }else {
            holder.iconImageView.setImageResource(R.mipmap.icon_recording);
        }

    }

    @Override
    public int getItemCount() {
        return chapters.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindChapter((ChapterViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }


    class ChapterViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView contentText;
        ImageView iconImageView;

        public ChapterViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.title);
            contentText = (TextView) itemView.findViewById(R.id.content);
            iconImageView = (ImageView) itemView.findViewById(R.id.image);
        }
    }

}
