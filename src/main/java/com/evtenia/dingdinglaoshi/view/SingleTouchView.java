package com.evtenia.dingdinglaoshi.view;

import android.graphics.Point;

/**
 * Geometry of a picture that one finger rotates and scales.
 */
public class SingleTouchView {

    /** The point p turned by degree (clockwise on screen) about center. */
    public static Point rotatePoint(Point center, Point p, float degree) {
        double radians = Math.toRadians(degree);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        int dx = p.x - center.x;
        int dy = p.y - center.y;
        int x = (int) Math.round(center.x + dx * cos - dy * sin);
        int y = (int) Math.round(center.y + dx * sin + dy * cos);
        return new Point(x, y);
    }
}
