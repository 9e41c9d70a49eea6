package com.evtenia.dingdinglaoshi.view.wheelview.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of text for a WheelView. Subclasses give the count and the text of each row; the row
 * view is inflated from the item layout and its text set on the view with the item text id (or
 * on the root when that id is 0). The row picked when the adapter is made gets the larger text
 * size.
 */
public abstract class WheelArrayAdapter {

    private final Context context;
    private final int itemResource;
    private int itemTextResource;
    private final int currentItem;
    private final int maxTextSize;
    private final int minTextSize;

    protected WheelArrayAdapter(Context context, int itemResource, int itemTextResource,
                                int currentItem, int maxTextSize, int minTextSize) {
        this.context = context;
        this.itemResource = itemResource;
        this.itemTextResource = itemTextResource;
        this.currentItem = currentItem;
        this.maxTextSize = maxTextSize;
        this.minTextSize = minTextSize;
    }

    public void setItemTextResource(int itemTextResource) {
        this.itemTextResource = itemTextResource;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    public View getItemView(int index, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(itemResource, parent, false);
        }
        TextView textView = (TextView) (itemTextResource == 0 ? view : view.findViewById(itemTextResource));
        textView.setText(getItemText(index));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, index == currentItem ? maxTextSize : minTextSize);
        return view;
    }
}
