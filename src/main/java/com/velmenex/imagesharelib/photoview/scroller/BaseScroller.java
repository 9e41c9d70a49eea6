package com.velmenex.imagesharelib.photoview.scroller;

import android.content.Context;
import android.os.Build;

/**
 * Fling animation behind the photo attacher. create() picks the implementation by API level.
 */
public abstract class BaseScroller {

    public static BaseScroller create(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return new DefaultScroller(context);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return new GingerbreadScroller(context);
        }
        return new IceCreamScroller(context);
    }

    public abstract boolean computeScroll();

    public abstract void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX,
                               int minY, int maxY, int overX, int overY);

    public abstract void forceFinished(boolean finished);

    public abstract boolean isFinished();

    public abstract int getCurrX();

    public abstract int getCurrY();
}
