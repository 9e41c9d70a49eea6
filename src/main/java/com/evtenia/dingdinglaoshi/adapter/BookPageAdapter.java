/*
 * Shows one book page per row, each drawn by a HomeWorkFrameLayout. Every row gets its own
 * BookPageInfo, but all rows share the same counts list and transformed flag, so those two
 * settings apply to every page at once.
 */
package com.evtenia.dingdinglaoshi.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.BookPageInfo;
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;
import com.evtenia.dingdinglaoshi.view.HomeWorkFrameLayout;

import java.util.List;

public class BookPageAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<BookPageInfo> pages;
    private List<Integer> counts;
    private ItemClickListener itemClickListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder only creates BookPageViewHolder instances.
        bindHolder((BookPageViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public BookPageAdapter(Context context, List<BookPageInfo> list, List<Integer> counts) {
        this.context = context;
        pages = list;
        this.counts = counts;
    }

    /**
     * Passed unchanged to every page view on bind. The setter refreshes nothing, so rows that are
     * already bound keep the old value until they are bound again.
     */
    private boolean transformed = false;

    public void setTransformed(boolean b) {
        transformed = b;
    }

    public void setItemClickListener(ItemClickListener l) {
        itemClickListener = l;
    }


    public BookPageViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_homework_detail, parent, false);
        return new BookPageViewHolder(view);
    }

    public void bindHolder(BookPageViewHolder holder, int position) {
        BookPageInfo pageInfo = pages.get(position);
        // Each row receives the same counts list object; it is not split up per page.
        holder.pageView.setData(pageInfo, counts, transformed);
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    class BookPageViewHolder extends RecyclerView.ViewHolder {
        HomeWorkFrameLayout pageView;

        public BookPageViewHolder(View itemView) {
            super(itemView);
            pageView = (HomeWorkFrameLayout) itemView.findViewById(R.id.fl_page);
        }
    }
}
