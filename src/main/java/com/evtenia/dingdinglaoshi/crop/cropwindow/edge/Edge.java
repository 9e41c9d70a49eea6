package com.evtenia.dingdinglaoshi.crop.cropwindow.edge;

import android.graphics.Rect;

/**
 * The four edges of the crop window, each holding its current coordinate (x for LEFT/RIGHT, y for
 * TOP/BOTTOM).
 */
public enum Edge {
    LEFT, TOP, RIGHT, BOTTOM;

    /** Smallest width or height the window keeps, in pixels. */
    public static final int MIN_CROP_LENGTH_PX = 40;

    private float coordinate;

    public float getCoordinate() {
        return coordinate;
    }

    /**
     * Moves the edge to the touch point, kept inside the image and MIN_CROP_LENGTH_PX away from
     * the opposite edge; within snapRadius of the image's border it snaps onto the border.
     */
    public void adjustCoordinate(float x, float y, Rect imageRect, float snapRadius, float aspectRatio) {
        switch (this) {
            case LEFT:
                coordinate = x - imageRect.left < snapRadius ? imageRect.left
                        : Math.min(Math.max(x, imageRect.left), RIGHT.coordinate - MIN_CROP_LENGTH_PX);
                break;
            case TOP:
                coordinate = y - imageRect.top < snapRadius ? imageRect.top
                        : Math.min(Math.max(y, imageRect.top), BOTTOM.coordinate - MIN_CROP_LENGTH_PX);
                break;
            case RIGHT:
                coordinate = imageRect.right - x < snapRadius ? imageRect.right
                        : Math.max(Math.min(x, imageRect.right), LEFT.coordinate + MIN_CROP_LENGTH_PX);
                break;
            default:
                coordinate = imageRect.bottom - y < snapRadius ? imageRect.bottom
                        : Math.max(Math.min(y, imageRect.bottom), TOP.coordinate + MIN_CROP_LENGTH_PX);
                break;
        }
    }
}
