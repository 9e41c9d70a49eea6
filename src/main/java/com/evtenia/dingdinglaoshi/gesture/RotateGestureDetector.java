/*
 * Measures the turn of a two-finger gesture. A second finger coming down fixes the starting angle
 * of the line from pointer 0 to pointer 1, each later move reports the wrapped change since the
 * previous move, and any finger lifting ends the gesture.
 */
package com.evtenia.dingdinglaoshi.gesture;

import android.view.MotionEvent;

/**
 * Follows the turn of the line between two fingers and reports the change of its angle since the
 * last report, in degrees.
 */
public class RotateGestureDetector {

    public interface OnRotateGestureListener {
        void onRotate(RotateGestureDetector detector);

        void onRotateEnd(RotateGestureDetector detector);
    }

    private final OnRotateGestureListener listener;
    private float lastAngle;
    private float rotationDegreesDelta;
    private boolean inProgress;

    public RotateGestureDetector(OnRotateGestureListener listener) {
        this.listener = listener;
    }

    public float getRotationDegreesDelta() {
        return rotationDegreesDelta;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the finger that makes two starts a rotation; a third finger coming down
                // leaves the current measurement alone.
                if (event.getPointerCount() == 2) {
                    lastAngle = angle(event);
                    inProgress = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (inProgress && event.getPointerCount() >= 2) {
                    float angle = angle(event);
                    rotationDegreesDelta = angle - lastAngle;
                    // atan2 gives angles in (-180, 180], so crossing the left side jumps; from 170
                    // to -175 the raw delta is -345, and adding 360 gives the real turn of 15.
                    if (rotationDegreesDelta > 180f) {
                        rotationDegreesDelta -= 360f;
                    } else if (rotationDegreesDelta < -180f) {
                        rotationDegreesDelta += 360f;
                    }
                    lastAngle = angle;
                    listener.onRotate(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            // Lifting any finger ends the gesture, even with three down; it restarts only when a
            // finger comes down leaving exactly two.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (inProgress) {
                    inProgress = false;
                    listener.onRotateEnd(this);
                }
                break;
        }
        return true;
    }

    private static float angle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
