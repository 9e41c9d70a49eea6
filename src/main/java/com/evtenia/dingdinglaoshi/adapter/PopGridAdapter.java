/*
 * Grid of string options shown as toggleable text views for multiple choice. The adapter keeps its
 * own list of selected strings. On a click it toggles the option, passes the whole selection and
 * parentPosition to a SearchScreenAdapter.OptionChooseListener, and then redraws. Selection is
 * tracked by string value, so options with the same label share one state.
 */
package com.evtenia.dingdinglaoshi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;

import java.util.ArrayList;
import java.util.List;

public class PopGridAdapter extends BaseAdapter {

	private Context context;
	private String[] items;
	/**
	 * Copied into by setSelectedItems; this live list, not a copy, is the one handed to the
	 * listener.
	 */
	private List<String> selectedItems = new ArrayList<>();
	private SearchScreenAdapter.OptionChooseListener chooseListener;
	/**
	 * Stays -1 until set and is passed unchanged as the first listener argument.
	 */
	private int parentPosition = -1;

	public PopGridAdapter(Context context, String[] items) {
		this.context = context;
		this.items = items;
	}

	public void setSelectedItems(List<String> selected) {
		// Copies the given list so the caller's list is never changed; null clears the selection.
		selectedItems.clear();
		if (selected != null)
			selectedItems.addAll(selected);
	}

	public void setParentPosition(int parentPosition) {
		this.parentPosition = parentPosition;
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
		GridHolder holder;
		// The layout is inflated only for new views, and the holder is cached in the tag so reused
		// views skip findViewById.
		if (convertView==null){
			holder = new GridHolder();
			convertView= View.inflate(context, R.layout.item_search_pop_grid, null);
			holder.checkBox = (TextView) convertView.findViewById(R.id.checkbox);
			convertView.setTag(holder);
		}else{
			holder = (GridHolder) convertView.getTag();
		}

		// Recomputed on every getView because grid cells are reused for other positions.
		holder.checkBox.setSelected(selectedItems.contains(items[position]));
		holder.checkBox.setText(items[position]);
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Takes the view's selected flag as the current state; the else-if check stops the
				// same string from being added twice.
				if (v.isSelected()){
					selectedItems.remove(items[position]);
				}else if (!selectedItems.contains(items[position])){
					selectedItems.add(items[position]);
				}
				// An empty string is passed as the third argument, followed by the live selection
				// list.
				if (chooseListener!=null)chooseListener.onOptionChosen(parentPosition, position, "", selectedItems);
				// Redraws every cell so the selected flags match the updated list.
				notifyDataSetChanged();
			}
		});

		return convertView;
	}

	class GridHolder{
		TextView checkBox;
	}

	public void setChooseListener(SearchScreenAdapter.OptionChooseListener chooseListener) {
		this.chooseListener = chooseListener;
	}
}
