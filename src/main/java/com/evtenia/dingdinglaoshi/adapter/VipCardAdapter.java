/*
 * Shows VIP cards as rows with an icon, a course count, a month count, a creation date, a channel
 * description and a use button. A single adapter-wide flag, set through setUsed, switches every
 * row between the used look (gray icon and button, "已使用") and the usable look ("使用"). A tap on the
 * use button is passed with the row position to the ItemLongClickListener through onItemLongClick.
 */
package com.evtenia.dingdinglaoshi.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.VipCard;
import com.evtenia.dingdinglaoshi.callback.ItemLongClickListener;
import com.evtenia.dingdinglaoshi.utils.TextUtil;

import java.util.List;

public class VipCardAdapter extends RecyclerView.Adapter<VipCardAdapter.VipCardViewHolder> {
    private Context context;
    private List<VipCard> cards;
    private ItemLongClickListener listener;
    /**
     * Applies to all rows, not to individual cards; setUsed does not refresh, so it has to be
     * called before binding or followed by a notify call.
     */
    private boolean used = false;

    public VipCardAdapter(Context context, List<VipCard> cards) {
        this.context = context;
        this.cards = cards;
    }

    public void setOnItemClickListener(ItemLongClickListener listener) {
        this.listener = listener;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    @NonNull
    @Override
    public VipCardViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_vip_card, viewGroup, false);
        VipCardViewHolder holder = new VipCardViewHolder(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull VipCardViewHolder viewHolder, final int position) {
        VipCard vipCard = cards.get(position);
        // Each branch sets the icon, text and background, so a recycled holder never keeps the
        // other state's look.
        if (used) {
            viewHolder.vipIcon.setImageResource(R.mipmap.icon_no_vip);
            viewHolder.useButton.setText("已使用");
            viewHolder.useButton.setBackgroundResource(R.drawable.gray_btn_shape);
        } else {
            viewHolder.vipIcon.setImageResource(R.mipmap.icon_vip);
            viewHolder.useButton.setBackgroundResource(R.drawable.buy_vip_selector);
            viewHolder.useButton.setText("使用");
        }
        // The course count is turned into a Chinese numeral by TextUtil and wrapped as "任选…科"; the
        // month count gets "个月" the same way.
        viewHolder.course.setText("任选" + TextUtil.toChineseNumeral(vipCard.getCourseNumber()) + "科");
        viewHolder.month.setText(TextUtil.toChineseNumeral(vipCard.getMonth()) + "个月");
        viewHolder.date.setText(vipCard.getCreateTime());
        // The price and rmb views are set to gray; rmb is hidden and the price view shows the
        // channel description in place of an amount.
        viewHolder.price.setTextColor(context.getResources().getColor(R.color.color_99));
        viewHolder.rmb.setTextColor(context.getResources().getColor(R.color.color_99));
        viewHolder.rmb.setVisibility(View.GONE);
        viewHolder.price.setVisibility(View.VISIBLE);
        viewHolder.price.setText(vipCard.getChannelDecribe());
        // The button keeps its listener in the used state too, so the listener is called for both
        // looks.
        viewHolder.useButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemLongClick(v, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    class VipCardViewHolder extends RecyclerView.ViewHolder {
        ImageView vipIcon;
        TextView course;
        TextView month;
        TextView useButton;
        TextView date;
        TextView rmb;
        TextView price;

        public VipCardViewHolder(@NonNull View itemView) {
            super(itemView);
            vipIcon = itemView.findViewById(R.id.iv_vip);
            course = itemView.findViewById(R.id.tv_course);
            month = itemView.findViewById(R.id.tv_month);
            useButton = itemView.findViewById(R.id.tv_use);
            date = itemView.findViewById(R.id.tv_date);
            rmb = itemView.findViewById(R.id.tv_rmb);
            price = itemView.findViewById(R.id.tv_price);
        }
    }
}
