/*
 * Adapts the platform Scroller to the BaseScroller API, with each call going straight to the
 * wrapped Scroller. fling drops the overX and overY arguments because Scroller.fling takes no
 * overscroll, so motion stays within the min and max bounds.
 */
package com.velmenex.imagesharelib.photoview.scroller;

import android.content.Context;
import android.widget.Scroller;

public class DefaultScroller extends BaseScroller {

    private final Scroller scroller;

    public DefaultScroller(Context context) {
        scroller = new Scroller(context);
    }

    @Override
    public boolean computeScroll() {
        // Advances the position and returns true while the animation is still running; callers
        // read getCurrX and getCurrY after this call.
        return scroller.computeScrollOffset();
    }


    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY,
                      int overX, int overY) {
        scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
    }


    @Override
    public void forceFinished(boolean finished) {
        scroller.forceFinished(finished);
    }

    @Override
    public boolean isFinished() {
        return scroller.isFinished();
    }

    @Override
    public int getCurrX() {
        return scroller.getCurrX();
    }

    @Override
    public int getCurrY() {
        return scroller.getCurrY();
    }
}
