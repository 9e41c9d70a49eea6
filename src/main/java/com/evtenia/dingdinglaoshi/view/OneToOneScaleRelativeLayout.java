package com.evtenia.dingdinglaoshi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The whiteboard's frame: as tall as it is wide, and tells its listener whenever that size
 * changes so that the board and its image rescale.
 */
public class OneToOneScaleRelativeLayout extends RelativeLayout {

    public interface OnScaleListener {
        void onScaleChanged();
    }

    private OnScaleListener listener;

    public OneToOneScaleRelativeLayout(Context context) {
        super(context);
    }

    public OneToOneScaleRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(OnScaleListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int square = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        super.onMeasure(square, square);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (listener != null) {
            listener.onScaleChanged();
        }
    }
}
