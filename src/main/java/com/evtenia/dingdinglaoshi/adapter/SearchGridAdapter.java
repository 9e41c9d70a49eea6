/*
 * Fills a GridView with a fixed array of option strings as selectable labels, holding at most one
 * chosen value. A label is drawn selected when its text equals chosen. Tapping a label toggles
 * chosen, reports the row index, the option index and the new value to OptionChooseListener, and
 * then redraws the whole grid so only the new choice shows as selected.
 */
package com.evtenia.dingdinglaoshi.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;

public class SearchGridAdapter extends BaseAdapter {

    private Context context;
    private String[] options;
    /**
     * Matched against the options by text with TextUtils.equals, so a value that matches no option
     * leaves every label unselected.
     */
    private String chosen;
    /**
     * The row of the enclosing list that this grid belongs to. It stays -1 until setParentPosition
     * is called, and it is passed as-is in every callback.
     */
    private int parentPosition = -1;
    private SearchScreenAdapter.OptionChooseListener chooseListener;

    public SearchGridAdapter(Context context, String[] options) {
        this.context = context;
        this.options = options;
    }

    public void setChosen(String chosen) {
        this.chosen = chosen;
    }
    public void setParentPosition(int position) {
        this.parentPosition = position;
    }

    @Override
    public int getCount() {
        return options.length;
    }

    @Override
    public Object getItem(int position) {
        return options[position];
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final GridItemHolder holder;
        // The holder is stored as the view's tag, so recycled views skip the inflate and the
        // lookup.
        if (convertView == null) {
            holder = new GridItemHolder();
            convertView = View.inflate(context, R.layout.item_search_pop_grid,
                    null);
            holder.label = ((TextView) convertView.findViewById(R.id.checkbox));
            convertView.setTag(holder);
        } else {
            holder = (GridItemHolder) convertView.getTag();
        }
        holder.label.setSelected(TextUtils.equals(chosen, options[position]));
        holder.label.setText(options[position]);
        holder.label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the selected option again clears the choice
                if (v.isSelected())
                    chosen = "";
                else
                    chosen = options[position];
                // The list argument is always null here, because this grid holds one choice rather
                // than a set. Option index and row index are sent even when the choice was
                // cleared.
                if (chooseListener != null) {
                    chooseListener.onOptionChosen(parentPosition, position, chosen, null);
                }
                // Rebinds every label so the previously selected one drops its selected state.
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    public void setChooseListener(SearchScreenAdapter.OptionChooseListener chooseListener) {
        this.chooseListener = chooseListener;
    }

    class GridItemHolder {
        TextView label;
    }

}
