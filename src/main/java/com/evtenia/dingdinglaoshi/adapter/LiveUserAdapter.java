/*
 * Shows a list of LiveUserInfo entries in a RecyclerView as single name labels, each coloured by a
 * sort value. The sort value comes from the pen side or the voice side of the entry, fixed by
 * penMode at construction. onCreateViewHolder and onBindViewHolder delegate to createHolder and
 * bindUser, which inflate item_live_pen_window and fill its name view. Taps on a name go to the
 * ItemClickListener set through setListener, if one is set.
 */
package com.evtenia.dingdinglaoshi.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.LiveUserInfo;
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;

import java.util.List;

public class LiveUserAdapter extends RecyclerView.Adapter {
    private List<LiveUserInfo> users;
    private Context context;
    private ItemClickListener listener;
    /**
     * The default true is always replaced by the constructor argument.
     */
    private boolean penMode = true;

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * The list is kept by reference, so callers that change it must notify the adapter themselves.
     */
    public LiveUserAdapter(Context context, List<LiveUserInfo> users, boolean penMode) {
        this.context = context;
        this.users = users;
        this.penMode = penMode;
    }

    public LiveUserViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_live_pen_window, parent, false);
        return new LiveUserViewHolder(view);
    }

    public void bindUser(LiveUserViewHolder holder, final int position) {
        LiveUserInfo userInfo = users.get(position);
        holder.nameText.setText(userInfo.getName());
        // penMode picks which of the entry's two sort values drives the colour.
        int sortType = penMode? userInfo.penSort(): userInfo.voiceSort();
        // Sort 2 maps to evaluate_color, 1 maps to base_color, and any other value, including 0 or
        // negatives, maps to color_cc. Every branch sets a colour, so a recycled holder never
        // keeps the previous row's colour.
        if (sortType == 2){
            holder.nameText.setTextColor(context.getResources().getColor(R.color.evaluate_color));
        }else if (sortType == 1){
            holder.nameText.setTextColor(context.getResources().getColor(R.color.base_color));
        }else {
            holder.nameText.setTextColor(context.getResources().getColor(R.color.color_cc));
        }
        // The click is bound on the name text, not the whole row. The listener field is read at
        // click time, so a listener set after binding still receives the tap.
        holder.nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.onItemClick(v,position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindUser((LiveUserViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent,viewType);
    }


    class LiveUserViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;


        public LiveUserViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.name);
        }
    }

}
