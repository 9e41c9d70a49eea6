/*
 * Lists BookPageInfo pages in a RecyclerView, each drawn by a StudentPageFrameLayout inflated from
 * item_practice_list. bindPage hands the page and the current transform flag to the frame. It then
 * installs a listener that forwards the frame's four exam events (playback, blank click, record
 * request, share) to the PracticeExamListener set through setExamListener. The adapter holds the
 * page list by reference and sizes itself from it on every getItemCount call.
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
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;
import com.evtenia.dingdinglaoshi.view.StudentPageFrameLayout;

import java.util.List;

public class PracticePageAdapter extends RecyclerView.Adapter {
    private List<BookPageInfo> pages;
    private Context context;
    private ItemClickListener listener;
    /**
     * This flag is passed to every frame on bind. Changing it through setTransform does not
     * refresh rows already on screen, only rows bound afterwards.
     */
    private boolean transform = false;
    private PracticeExamListener examListener;

    public void setTransform(boolean transform) {
        this.transform = transform;
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public PracticePageAdapter(Context context, List<BookPageInfo> pages) {
        this.context = context;
        this.pages = pages;
    }

    public PageViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_practice_list, parent, false);
        return new PageViewHolder(view);
    }

    public void bindPage(PageViewHolder holder, final int position) {
        final BookPageInfo page = pages.get(position);
        // The frame receives both the page and the flag at once, so the flag must be set before
        // the row is bound for it to apply.
        holder.pageFrame.setData(page, transform);
        // A fresh listener is set on every bind, so a recycled frame reports events for its
        // current page rather than the previous one. Each callback reads examListener when it
        // fires and drops the event if none is set, so the listener may be set before or after
        // binding.
        holder.pageFrame.setListener(new StudentPageFrameLayout.PageFrameListener() {
            @Override
            public void onPlayback(ExamInfo info) {
                if (examListener != null){
                    examListener.onPlayback(info);
                }
            }

            @Override
            public void onBlankClick(ExamInfo info) {
                if (examListener != null){
                    examListener.onBlankClick(info);
                }
            }

            @Override
            public void onRequestRecord(ExamInfo info) {
                if (examListener != null){
                    examListener.onRequestRecord(info);
                }
            }

            @Override
            public void onShare(ExamInfo info) {
                if (examListener != null){
                    examListener.onShare(info);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPage((PageViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * This can be called at any time; already bound rows pick up the new listener on their next
     * event without being rebound.
     */
    public void setExamListener(PracticeExamListener examListener) {
        this.examListener = examListener;
    }

    class PageViewHolder extends RecyclerView.ViewHolder {
        StudentPageFrameLayout pageFrame;

        public PageViewHolder(View itemView) {
            super(itemView);
            pageFrame = (StudentPageFrameLayout) itemView.findViewById(R.id.fl_page);
        }
    }

    /**
     * Receives exam events from the page frames; each method gets the ExamInfo that the frame
     * reported.
     */
    public interface PracticeExamListener {
        void onPlayback(ExamInfo info);

        void onBlankClick(ExamInfo info);

        void onRequestRecord(ExamInfo info);

        void onShare(ExamInfo info);
    }
}
