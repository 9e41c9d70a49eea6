package com.evtenia.dingdinglaoshi.bean;

/**
 * One stroke on a drawing page (PaintBean.paint): the same record as NewPaintInfo.
 */
public class PaintInfo extends NewPaintInfo {

    public PaintInfo(String paint, int paint_id) {
        setPaint(paint);
        setPaint_id(paint_id);
    }
}
