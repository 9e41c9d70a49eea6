/*
 * Reuses the inherited OverScroller but overrides computeScroll, so each call advances it exactly
 * once and skips GingerbreadScroller's scrollPending step.
 */
package com.velmenex.imagesharelib.photoview.scroller;

import android.annotation.TargetApi;
import android.content.Context;

@TargetApi(14)
public class IceCreamScroller extends GingerbreadScroller {

    public IceCreamScroller(Context context) {
        super(context);
    }

    @Override
    public boolean computeScroll() {
        return scroller.computeScrollOffset();
    }

}
