/*
 * Adapts OverScroller to the BaseScroller API, passing overX and overY through so a fling can
 * travel past its bounds by those amounts. computeScroll clears scrollPending after one extra
 * offset step when the flag is set, then advances once more and returns whether motion continues.
 * The other methods delegate directly.
 */
package com.velmenex.imagesharelib.photoview.scroller;

import android.annotation.TargetApi;
import android.content.Context;
import android.widget.OverScroller;

@TargetApi(9)
public class GingerbreadScroller extends BaseScroller {

	private boolean scrollPending = false;

	/**
	 * Protected so that IceCreamScroller can call the same OverScroller directly.
	 */
	protected final OverScroller scroller;

	public GingerbreadScroller(Context context) {
		scroller = new OverScroller(context);
	}

	@Override
	public boolean computeScroll() {
		if (scrollPending) {
			scroller.computeScrollOffset();
			scrollPending = false;
		}
		return scroller.computeScrollOffset();
	}

	@Override
	public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY,
			int overX, int overY) {
		scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX, overY);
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
