/*
 * Holds one replay step behind getters only. Which fields matter depends on action, and fields
 * that an action doesn't use stay 0, 0.0 or null.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.io.Serializable;

/**
 * One recorded whiteboard action, replayed at time (ms from the start). action is one of
 * new_paint, revert_paint, change_page, new_image, relocate_image, clean_page, new_text.
 */
public class ReplayAction implements Serializable {
    private String action;
    /**
     * time is an int of milliseconds, so its maximum of 2147483647 covers about 24.8 days from the
     * start.
     */
    private int time;
    private int page_id;
    private String paint;
    private int paint_id;
    private String imgurl;
    private String imgsmallurl;
    private String drawing_id;
    /**
     * translateX, translateY, scale and degree use the same types as the matching transform fields
     * of CoachMessage.
     */
    private double translateX;
    private double translateY;
    private double scale;
    private int degree;
    /**
     * x, y and size use the same float types as the matching fields of TextTagInfo.
     */
    private float x;
    private float y;
    private float size;
    private String text;

    public String getAction() {
        return action;
    }

    public int getTime() {
        return time;
    }

    public int getPage_id() {
        return page_id;
    }

    public String getPaint() {
        return paint;
    }

    public int getPaint_id() {
        return paint_id;
    }

    public String getImgurl() {
        return imgurl;
    }

    public String getImgsmallurl() {
        return imgsmallurl;
    }

    public String getDrawing_id() {
        return drawing_id;
    }

    public double getTranslateX() {
        return translateX;
    }

    public double getTranslateY() {
        return translateY;
    }

    public double getScale() {
        return scale;
    }

    public int getDegree() {
        return degree;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getSize() {
        return size;
    }

    public String getText() {
        return text;
    }
}
