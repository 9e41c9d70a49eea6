/*
 * A vertical picker that rebuilds its column of rows around currentItem on every change instead of
 * scrolling views. Every touch comes to onTouchEvent. A drag turns each whole row height of
 * movement into a setCurrentItem step, and a tap picks the row under the finger. Both go through
 * setCurrentItem's clamping before rebuild redraws.
 */
package com.evtenia.dingdinglaoshi.view.wheelview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.evtenia.dingdinglaoshi.view.wheelview.adapters.WheelArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker: the current row sits in the middle, highlighted, between its neighbours.
 * Dragging moves one row for every row height dragged; a tap on a row above or below moves to
 * it. Scrolling listeners hear the start and end of each drag or tap.
 */
public class WheelView extends LinearLayout {

    private static final int ROW_HEIGHT_DP = 40;
    private static final int HIGHLIGHT = Color.parseColor("#FFEDEDED");

    private WheelArrayAdapter adapter;
    private int visibleItems = 5;
    private int currentItem;
    private final List<WheelScrollListener> scrollingListeners = new ArrayList<>();
    private float lastY;
    private float downY;
    private boolean dragged;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        rebuild();
    }

    public void setViewAdapter(WheelArrayAdapter adapter) {
        this.adapter = adapter;
        currentItem = 0;
        rebuild();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            currentItem = 0;
        } else {
            // The index is clamped into the adapter's range: -3 becomes 0, and 12 with ten items
            // becomes 9.
            currentItem = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
        }
        rebuild();
    }

    public void addScrollingListener(WheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private int rowHeight() {
        return (int) (ROW_HEIGHT_DP * getResources().getDisplayMetrics().density + 0.5f);
    }

    private void rebuild() {
        removeAllViews();
        // An even count shows one extra row. With 4, half is 2, so rows run from currentItem-2 to
        // currentItem+2, five in all.
        int half = visibleItems / 2;
        int count = adapter == null ? 0 : adapter.getItemsCount();
        for (int i = currentItem - half; i <= currentItem + half; i++) {
            // Positions outside the adapter, such as -2 and -1 when currentItem is 0, get an empty
            // View so that the current row stays in the middle.
            View row = (i >= 0 && i < count) ? adapter.getItemView(i, null, this) : new View(getContext());
            row.setBackgroundColor(i == currentItem ? HIGHLIGHT : Color.TRANSPARENT);
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight()));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Taking every event keeps the row views from handling touches, so all drags and taps
        // reach onTouchEvent.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = downY = event.getY();
                dragged = false;
                for (WheelScrollListener l : scrollingListeners) {
                    l.onScrollingStarted(this);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - lastY;
                // The cast truncates toward zero, so part of a row waits. Row height is 40 dp,
                // which is 120 px at density 3. A 250 px drag is then 2 rows with 10 px left
                // pending, and -130 px is -1 row.
                int rows = (int) (dy / rowHeight());
                if (rows != 0) {
                    dragged = true;
                    // lastY moves only by the rows used, so the remainder carries into the next
                    // move. Dragging down gives a positive dy and shows earlier items.
                    lastY += rows * rowHeight();
                    setCurrentItem(currentItem - rows);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragged && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // Without a drag, the row under the first touch is the target. With 120 px
                    // rows, downY 50 is row 0, so with 5 visible rows the wheel moves up 2;
                    // tapping the middle row leaves it unchanged. A cancel never counts as a tap.
                    int tappedRow = (int) (downY / rowHeight());
                    setCurrentItem(currentItem + tappedRow - visibleItems / 2);
                }
                // Listeners hear a finish for every gesture, taps included, matching the start
                // sent on the down event.
                for (WheelScrollListener l : scrollingListeners) {
                    l.onScrollingFinished(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
