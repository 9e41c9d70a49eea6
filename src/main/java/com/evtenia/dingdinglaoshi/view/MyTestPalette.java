package com.evtenia.dingdinglaoshi.view;

import android.content.Context;
import android.util.AttributeSet;

import com.evtenia.dingdinglaoshi.bean.PaintInfo;

import java.util.List;

/**
 * The board of the stroke replay test screen: a MyPalette that draws given strokes on its
 * current page.
 */
public class MyTestPalette extends MyPalette {

    public MyTestPalette(Context context) {
        super(context);
    }

    public MyTestPalette(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void drawPaintInfos(List<PaintInfo> paints) {
        addPaints(getCurPage(), paints);
    }
}
