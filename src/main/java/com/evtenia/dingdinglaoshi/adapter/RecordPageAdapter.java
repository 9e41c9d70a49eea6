/*
 * Shows one book page per row, each drawn by a PageFrameLayout. bindItem passes the page data and
 * the current transformEnabled flag to the frame. It also installs a listener that forwards the
 * frame's five exam callbacks (record, playback, empty click, recommend, share) to
 * PageItemListener under matching names. A callback is dropped while no PageItemListener is set.
 */
package com.evtenia.dingdinglaoshi.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.BookPageInfo;
import com.evtenia.dingdinglaoshi.bean.ExamInfo;
import com.evtenia.dingdinglaoshi.view.PageFrameLayout;

import java.util.List;

public class RecordPageAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<BookPageInfo> pages;
    /**
     * Read only when a row is bound, so rows already on screen keep the earlier value until they
     * are rebound.
     */
    private boolean transformEnabled = false;

    /**
     * Public, and also set through setItemListener. The relay reads it at callback time, so
     * setting it after binding still takes effect.
     */
    public PageItemListener itemListener;

    public RecordPageAdapter(Context context, List<BookPageInfo> pages) {
        this.context = context;
        this.pages = pages;
    }

    public void setTransformEnabled(boolean transformEnabled) {
        // Does not call notifyDataSetChanged, so the caller must refresh the list for visible
        // pages to pick up the new flag.
        this.transformEnabled = transformEnabled;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((PageViewHolder) holder, position);
    }

    public PageViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_book_page, parent, false);
        PageViewHolder viewHolder = new PageViewHolder(view);
        return viewHolder;
    }

    public void bindItem(PageViewHolder holder, int position) {
        BookPageInfo info = pages.get(position);
        // The data is pushed before the listener is attached, so any callback reaches the newly
        // installed relay.
        holder.frame.setData(info, transformEnabled);
        // A fresh relay replaces the frame's previous one on each bind. It keeps no row state; the
        // ExamInfo comes from the frame.
        holder.frame.setListener(new PageFrameLayout.OnFrameListener() {
            @Override
            public void onRecord(ExamInfo info) {
                if (itemListener != null) {
                    itemListener.onExamRecord(info);
                }
            }

            @Override
            public void onPlayback(ExamInfo info) {
                if (itemListener != null) {
                    itemListener.onExamPlayback(info);
                }
            }

            @Override
            public void onExamEmptyClick(ExamInfo info) {
                if (itemListener != null) {
                    itemListener.onExamEmptyClick(info);
                }
            }

            @Override
            public void onRecommend(ExamInfo info) {
                if (itemListener != null) {
                    itemListener.onExamRecommend(info);
                }
            }

            @Override
            public void onShare(ExamInfo info) {
                if (itemListener != null) {
                    itemListener.onExamShare(info);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    public void setItemListener(PageItemListener itemListener) {
        this.itemListener = itemListener;
    }

    /**
     * Each method matches one OnFrameListener callback with an onExam prefix added, except
     * onExamEmptyClick, which matches onExamEmptyClick directly.
     */
    public interface PageItemListener {
        void onExamEmptyClick(ExamInfo info);
        void onExamRecord(ExamInfo info);
        void onExamPlayback(ExamInfo info);
        void onExamRecommend(ExamInfo info);
        void onExamShare(ExamInfo info);
    }

    class PageViewHolder extends RecyclerView.ViewHolder {

        PageFrameLayout frame;

        public PageViewHolder(View itemView) {
            super(itemView);
            frame = ((PageFrameLayout) itemView.findViewById(R.id.fl_page));
        }
    }
}
