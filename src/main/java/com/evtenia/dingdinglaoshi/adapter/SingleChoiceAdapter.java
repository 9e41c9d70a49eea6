/*
 * Single-choice grid of strings that uses the same cell layout as PopGridAdapter. The chosen item
 * is tracked by index in selectedPosition. A tap reports the item to OnItemSelectListener, records
 * it as selected, and redraws so that only that cell is marked.
 */
package com.evtenia.dingdinglaoshi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;

public class SingleChoiceAdapter extends BaseAdapter {

	private Context context;
	private String[] items;
	private OnItemSelectListener listener;
	/**
	 * -1 means nothing is selected, so no cell matches.
	 */
	private int selectedPosition = -1;

	public SingleChoiceAdapter(Context context, String[] items) {
		this.context = context;
		this.items = items;
		// A null array becomes an empty one, so the count is 0 instead of throwing.
		if (this.items==null)this.items = new String[0];
	}

	/**
	 * Only stores the index; the caller must call notifyDataSetChanged to redraw.
	 */
	public void setSelectedPosition(int position) {
		this.selectedPosition = position;
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		SingleGridHolder holder;
		if (convertView==null){
			convertView= View.inflate(context, R.layout.item_search_pop_grid, null);
			holder = new SingleGridHolder();
			holder.checkBox = (TextView) convertView.findViewById(R.id.checkbox);
			convertView.setTag(holder);
		}else{
			holder = (SingleGridHolder) convertView.getTag();
		}

		// Recomputed on every getView because cells are reused for other positions.
		holder.checkBox.setSelected(selectedPosition == position);
		holder.checkBox.setText(items[position]);
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener runs before selectedPosition changes, so the adapter still holds
				// the old selection during the callback; tapping the selected item again reports
				// it again.
				if (listener!=null) listener.onItemSelected(position, items[position]);
				selectedPosition = position;
				// Redraws every cell so the previously selected cell is cleared.
				notifyDataSetChanged();
			}
		});
		return convertView;
	}

	class SingleGridHolder{
		TextView checkBox;
	}

	public interface OnItemSelectListener{
		void onItemSelected(int position, String value);
	}

	public void setListener(OnItemSelectListener listener) {
		this.listener = listener;
	}
}
