/*
 * Receives three gesture callbacks: drag deltas, a scale factor with its focus point, and a
 * fling's start point with its velocity.
 */
package com.velmenex.imagesharelib.photoview.gesture;

public interface OnGestureListener {
    void onDrag(float dx, float dy);
    void onScale(float scaleFactor, float focusX, float focusY);
    void onFling(float startX, float startY, float velocityX, float velocityY);
}
