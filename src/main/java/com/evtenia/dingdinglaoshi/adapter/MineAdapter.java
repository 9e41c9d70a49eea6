/*
 * Renders a fixed menu list in which each NameValue row gets a title, a value text and a left icon
 * taken from imageResources at the same index. Divider style depends on the row position, and a
 * message badge appears on row 1 when hasNewHomework is set. Clicks are forwarded with the row
 * position. imageResources must have at least as many entries as items.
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
import com.evtenia.dingdinglaoshi.bean.NameValue;
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;

import java.util.List;

public class MineAdapter extends RecyclerView.Adapter<MineAdapter.MineHolder> {

	private Context context;

	private List<NameValue> items;
	private ItemClickListener clickListener;
	private boolean hasNewHomework = false;
	/**
	 * Parallel to items by index.
	 */
	private int[] imageResources;

	public MineAdapter(Context context, List<NameValue> items, int[] imageResources) {
		this.context = context;
		this.items = items;
		this.imageResources = imageResources;
	}

	/**
	 * Only stores the flag; the caller must refresh row 1 to show or hide the badge.
	 */
	public void setHasNewHomework(boolean hasNewHomework) {
		if (this.hasNewHomework != hasNewHomework) {
			this.hasNewHomework = hasNewHomework;
		}
	}

	public void setClickListener(ItemClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public MineHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view= LayoutInflater.from(context).
				inflate(R.layout.item_mine2, parent, false);
		return new MineHolder(view);
	}

	class MineHolder extends RecyclerView.ViewHolder{

		TextView titleText;
		TextView contentText;
		View line;
		View smallLine;
		ImageView image;
		ImageView leftIcon;
		ImageView messageBadge;

		public MineHolder(View itemView) {
			super(itemView);
			titleText = (TextView) itemView.findViewById(R.id.title);
			contentText = (TextView) itemView.findViewById(R.id.content);
			line = itemView.findViewById(R.id.line);
			smallLine = itemView.findViewById(R.id.small_line);
			image = (ImageView) itemView.findViewById(R.id.image);
			leftIcon = (ImageView) itemView.findViewById(R.id.iv_left);
			messageBadge = (ImageView) itemView.findViewById(R.id.have_message);
		}
	}


	@Override
	public void onBindViewHolder(final MineHolder holder, final int position) {

        // Full divider on these rows, short divider on the others
        if (position==0 || position==2 || position==5){
            // Both branches set both dividers because a recycled holder may still show the other
            // style; for example, position 3 shows only the short line.
            holder.line.setVisibility(View.VISIBLE);
            holder.smallLine.setVisibility(View.GONE);
        }else{
            holder.line.setVisibility(View.GONE);
            holder.smallLine.setVisibility(View.VISIBLE);
        }

        holder.image.setVisibility(View.VISIBLE);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickListener!=null) clickListener.onItemClick(v, position);
			}
		});

		// Both branches set visibility so that a recycled holder does not carry the badge onto
		// another row.
		if (hasNewHomework && position == 1)
			holder.messageBadge.setVisibility(View.VISIBLE);
		else
			holder.messageBadge.setVisibility(View.GONE);

		NameValue nameValue = items.get(position);
		holder.titleText.setText(nameValue.getName());
		holder.contentText.setText(nameValue.getValue());

		// Throws ArrayIndexOutOfBoundsException if imageResources is shorter than items.
		holder.leftIcon.setImageResource(imageResources[position]);
    }

	@Override
	public int getItemCount() {
		return items.size();
	}

}
