package com.evtenia.dingdinglaoshi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A non-scrolling grid (as MyGridView) that also reports taps on its empty part, so that a tap
 * anywhere on a course card's avatar grid can open the card.
 */
public class FullClickGridView extends MyGridView {

    public interface OnTouchBlankPositionListener {
        /** A tap on the grid outside its items; true when handled. */
        boolean onTouchBlankPosition();
    }

    private OnTouchBlankPositionListener blankListener;

    public FullClickGridView(Context context) {
        super(context);
    }

    public FullClickGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchBlankPositionListener(OnTouchBlankPositionListener listener) {
        blankListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (blankListener != null && isEnabled()
                && pointToPosition((int) event.getX(), (int) event.getY()) == INVALID_POSITION) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                return blankListener.onTouchBlankPosition() || super.onTouchEvent(event);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
