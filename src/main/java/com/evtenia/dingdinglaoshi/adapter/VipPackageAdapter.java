/*
 * Shows VIP packages as selectable cards and marks one as selected, starting with the first.
 * Binding picks the edge divider from the position, the selected or plain style by comparing with
 * selectedPosition, and fills the name, price, crossed-out old price, footer and optional label. A
 * tap stores the position, rebinds every card so only that card keeps the selected style, and then
 * passes the view and position to the listener through onItemLongClick. getSelectedPosition lets
 * the caller read the current choice.
 */
package com.evtenia.dingdinglaoshi.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.VipPackage;
import com.evtenia.dingdinglaoshi.callback.ItemLongClickListener;

import java.util.List;

public class VipPackageAdapter extends RecyclerView.Adapter<VipPackageAdapter.VipPackageViewHolder> {
    private Context context;
    private List<VipPackage> packages;
    private ItemLongClickListener listener;
    /**
     * Starts at 0, so the first package counts as selected before any tap; the getter still
     * returns 0 when the list is empty.
     */
    private int selectedPosition = 0;

    public VipPackageAdapter(Context context, List<VipPackage> packages) {
        this.context = context;
        this.packages = packages;
    }

    public void setOnItemClickListener(ItemLongClickListener listener) {
        this.listener = listener;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @NonNull
    @Override
    public VipPackageViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_vip_order, viewGroup, false);
        VipPackageViewHolder holder = new VipPackageViewHolder(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull VipPackageViewHolder viewHolder, final int position) {
        final VipPackage vipPackage = packages.get(position);
        // Position 0 is tested first, so a one-item list shows only the left line; with three
        // items, 0 gets the left line, 2 the right, and 1 neither.
        if (position == 0) {
            viewHolder.leftLine.setVisibility(View.VISIBLE);
            viewHolder.rightLine.setVisibility(View.GONE);
        } else if (position == getItemCount() - 1) {
            viewHolder.leftLine.setVisibility(View.GONE);
            viewHolder.rightLine.setVisibility(View.VISIBLE);
        } else {
            viewHolder.leftLine.setVisibility(View.GONE);
            viewHolder.rightLine.setVisibility(View.GONE);
        }
        // Each branch sets both backgrounds, so a recycled card does not keep the selected look.
        if (position == selectedPosition) {
            viewHolder.content.setBackgroundResource(R.drawable.vip_stroke_shape);
            viewHolder.activityTag.setBackgroundResource(R.drawable.vip_tip_check_shape);
        } else {
            viewHolder.activityTag.setBackgroundResource(R.drawable.vip_tip_shape);
            viewHolder.content.setBackgroundResource(R.drawable.vip_green_shape);
        }
        viewHolder.name.setText(vipPackage.getSubject1() + "\n" + vipPackage.getSubject2());
        // Concatenating with "" hands setText a String, so the price is shown as text rather than
        // taken as a resource id by an int overload.
        viewHolder.price.setText("" + vipPackage.getRealPrice());
        // The old price is shown with "¥" only when it is above 0; INVISIBLE still keeps its
        // space, so cards with and without it line up.
        if (vipPackage.getPrice() > 0) {
            viewHolder.prePrice.setText("¥" + vipPackage.getPrice());
            viewHolder.prePrice.setVisibility(View.VISIBLE);
        } else {
            viewHolder.prePrice.setVisibility(View.INVISIBLE);
        }
        // The strike-through flag is ORed into the current flags, so adding it again on a recycled
        // holder changes nothing.
        viewHolder.prePrice.setPaintFlags(viewHolder.prePrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        viewHolder.tip.setText(vipPackage.getFooter());
        // A null or empty label hides the tag while keeping its space; otherwise the label text is
        // shown.
        if (TextUtils.isEmpty(vipPackage.getLabel())) {
            viewHolder.activityTag.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.activityTag.setVisibility(View.VISIBLE);
            viewHolder.activityTag.setText(vipPackage.getLabel());
        }
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored before the rebind so that every card is redrawn against the new
                // selection.
                selectedPosition = position;
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onItemLongClick(v, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return packages.size();
    }

    class VipPackageViewHolder extends RecyclerView.ViewHolder {
        TextView price;
        TextView prePrice;
        TextView rmb;
        TextView name;
        TextView tip;
        TextView activityTag;
        View leftLine;
        View rightLine;
        View content;

        public VipPackageViewHolder(@NonNull View itemView) {
            super(itemView);
            content = itemView.findViewById(R.id.cl_content);
            leftLine = itemView.findViewById(R.id.left_view);
            rightLine = itemView.findViewById(R.id.right_view);
            activityTag = itemView.findViewById(R.id.tv_activity);
            name = itemView.findViewById(R.id.tv_name);
            prePrice = itemView.findViewById(R.id.tv_pre_price);
            price = itemView.findViewById(R.id.tv_price);
            tip = itemView.findViewById(R.id.tv_tip);
            rmb = itemView.findViewById(R.id.tv_rmb);
        }
    }
}
