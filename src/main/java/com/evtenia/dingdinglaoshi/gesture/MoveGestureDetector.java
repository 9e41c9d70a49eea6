package com.evtenia.dingdinglaoshi.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Follows a finger drag (two fingers count by their middle point) and reports how far the drag
 * moved since the last move event.
 */
public class MoveGestureDetector {

    public interface OnMoveGestureListener {
        void onMove(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }

    private final OnMoveGestureListener listener;
    private final PointF lastFocus = new PointF();
    private final PointF movementDelta = new PointF();
    private boolean inProgress;

    public MoveGestureDetector(OnMoveGestureListener listener) {
        this.listener = listener;
    }

    /** The move since the previous report, in view pixels. */
    public PointF getMovementDelta() {
        return movementDelta;
    }

    public boolean onTouchEvent(MotionEvent event) {
        PointF focus = focus(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // The focus jumps when a finger comes or goes; start measuring from there.
                lastFocus.set(focus);
                inProgress = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (inProgress) {
                    movementDelta.set(focus.x - lastFocus.x, focus.y - lastFocus.y);
                    lastFocus.set(focus);
                    listener.onMove(this);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (inProgress) {
                    inProgress = false;
                    listener.onMoveEnd(this);
                }
                break;
        }
        return true;
    }

    private static PointF focus(MotionEvent event) {
        int skip = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float x = 0;
        float y = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skip) {
                x += event.getX(i);
                y += event.getY(i);
                count++;
            }
        }
        return count == 0 ? new PointF(event.getX(), event.getY()) : new PointF(x / count, y / count);
    }
}
