/*
 * Shows the grade names from a string-array resource as checkboxes, with the row at
 * selectedPosition checked. A plain click on a row is passed to
 * ItemLongClickListener.onItemLongClick with its position. The adapter never changes the selection
 * itself.
 */
package com.evtenia.dingdinglaoshi.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.callback.ItemLongClickListener;

public class GradeAdapter extends RecyclerView.Adapter<GradeAdapter.GradeHolder> {
	
	/**
	 * Defaults to 0, so the first grade is checked until the caller sets another position.
	 */
	private int selectedPosition = 0;
	public ItemLongClickListener clickListener;
	public String[] grades;

	public GradeAdapter(Context mContext,
			ItemLongClickListener onRecycleViewItemClickListener) {
		super();
		this.clickListener=onRecycleViewItemClickListener;
		// Loaded once here; the item count follows the length of this array.
		grades = mContext.getResources().getStringArray(R.array.teach_grade2);
	}
	
	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	@Override
	public GradeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view=LayoutInflater.from(parent.getContext()).
			inflate(R.layout.item_grade_list, parent, false);
		return new GradeHolder(view);
	}

	@Override
	public void onBindViewHolder(final GradeHolder holder, final int position) {
		holder.checkBox.setText(grades[position]);
	    // The checked state comes only from selectedPosition, so each bind overwrites whatever the
	    // user toggled on the checkbox.
	    holder.checkBox.setChecked(selectedPosition == position);

		holder.rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(clickListener!=null){
					// To move the check, the listener must call setSelectedPosition and then
					// notify the adapter.
					clickListener.onItemLongClick(v, position);
				}
			}
		});
	}
	
	@Override
	public int getItemCount() {
		return grades.length;
	}
	
	public static class GradeHolder extends RecyclerView.ViewHolder{
		public final View rootView;
		public final CheckBox checkBox;
		public GradeHolder(View view) {
			super(view);
			rootView=view;
			checkBox=(CheckBox) view.findViewById(R.id.checked);
		}
	}
}
