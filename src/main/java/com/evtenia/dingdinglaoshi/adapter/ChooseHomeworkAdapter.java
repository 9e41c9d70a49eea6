/*
 * Shows one book page per row, each drawn by a PageChooseFrameLayout that is given the shared
 * chosen-exam list and the transform flag on every full bind. Exam events from a page are passed
 * to the ExamChangeListener together with the row position captured at bind time. Call
 * setChosenExams and setTransform before binding: the setters only store values and do not redraw.
 * For a partial update, a caller sends an ExamFlag payload through notifyItemChanged, which
 * toggles a single exam on an already bound page without rebinding it.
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
import com.evtenia.dingdinglaoshi.view.PageChooseFrameLayout;

import java.io.Serializable;
import java.util.List;

public class ChooseHomeworkAdapter extends RecyclerView.Adapter<ChooseHomeworkAdapter.ChooseHolder> {

    private Context context;

    private List<BookPageInfo> pages;
    private ExamChangeListener changeListener;
    private ItemClickListener clickListener;
    /**
     * Read on each full bind and passed to setData; changing it later has no effect until the
     * affected rows are rebound.
     */
    private boolean transform = false;
    /**
     * The same list reference is given to every bound page, so a change to it shows only on pages
     * that are bound afterwards.
     */
    private List<ExamInfo> chosenExams;

    public ChooseHomeworkAdapter(Context context, List<BookPageInfo> pages) {
        this.context = context;
        this.pages = pages;
    }

    public void setTransform(boolean transform) {
        this.transform = transform;
    }

    public void setChosenExams(List<ExamInfo> chosenExams) {
        this.chosenExams = chosenExams;
    }

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public ChooseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(context).
                inflate(R.layout.item_choose_homework, parent, false);
        return new ChooseHolder(view);
    }

    class ChooseHolder extends RecyclerView.ViewHolder{

        PageChooseFrameLayout pageLayout;

        public ChooseHolder(View itemView) {
            super(itemView);
            pageLayout = (PageChooseFrameLayout) itemView.findViewById(R.id.fl_page);
        }
    }


    @Override
    public void onBindViewHolder(final ChooseHolder holder, final int position) {
        // The position must be inside pages; the list is held by reference, so changes made by the
        // caller must be followed by a notify call.
        BookPageInfo info = pages.get(position);
        // Set on each full bind because holders are recycled and may still hold another page's
        // chosen state.
        holder.pageLayout.setChoose(chosenExams);
        holder.pageLayout.setData(info, transform);
        // Each full bind replaces the listener, so a recycled holder reports its current position
        // instead of the one it was first bound at.
        holder.pageLayout.setListener(new PageChooseFrameLayout.OnChooseListener() {
            @Override
            public void onExamSelected(ExamInfo exam) {
                if (changeListener!=null) changeListener.onExamChosen(exam, position);
            }

            @Override
            public void onExamDeselected(ExamInfo exam) {
                if (changeListener!=null) changeListener.onExamUnchosen(exam, position);
            }

            @Override
            public void onExamEmptyClick(ExamInfo exam) {
                // A click on an empty exam is forwarded without a position, unlike choose and
                // unchoose.
                if (changeListener!=null) changeListener.onExamDetailClick(exam);
            }
        });
    }


    @Override
    public void onBindViewHolder(final ChooseHolder holder, final int position, List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
        // A null or empty payload list means a full rebind was requested.
        if (payloads==null||payloads.isEmpty()){
            onBindViewHolder(holder, position);
        }else{
            // Partial update: only toggle the chosen state of a single exam
            ExamFlag flag = (ExamFlag) payloads.get(0);
            // Only the first payload is read, and it must be an ExamFlag or the cast throws; for
            // example, notifyItemChanged(3, new ExamFlag(exam, true)) marks exam as chosen on row
            // 3.
            holder.pageLayout.setExamChosen(flag.info, flag.choosed);
        }
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    /**
     * Payload that pairs an exam with its new chosen state; as a non-static inner class it needs
     * an enclosing adapter instance to be created.
     */
    class ExamFlag implements Serializable{
        ExamInfo info;
        boolean choosed;

        public ExamFlag(){}

        public ExamFlag(ExamInfo info, boolean choosed) {
            this.info = info;
            this.choosed = choosed;
        }
    }

    /**
     * pos is the adapter position captured when the row was bound.
     */
    public interface ExamChangeListener {
        void onExamChosen(ExamInfo info, int pos);
        void onExamUnchosen(ExamInfo info, int pos);
        void onExamDetailClick(ExamInfo info);
    }

    public void setChangeListener(ExamChangeListener changeListener) {
        this.changeListener = changeListener;
    }


}
