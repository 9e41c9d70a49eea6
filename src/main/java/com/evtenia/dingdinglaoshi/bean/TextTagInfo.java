/*
 * Holds a text label: text, position and size can be changed through setters, while id has only a
 * getter. equals compares all seven fields, but hashCode mixes only id and text.
 */
package com.evtenia.dingdinglaoshi.bean;

import android.text.TextUtils;

/**
 * A text label on a whiteboard page (PaintBean.text). Equal when all its fields are equal.
 */
public class TextTagInfo {
    private int id;
    private String text;
    private float x;
    private float y;
    private float size;
    private int page_id;
    private String drawing_id;

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public void setPage_id(int page_id) {
        this.page_id = page_id;
    }

    public void setDrawing_id(String drawing_id) {
        this.drawing_id = drawing_id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TextTagInfo)) return false;
        TextTagInfo that = (TextTagInfo) o;
        // Floats are compared exactly, so a label moved by any amount, e.g. x from 10.0 to 10.5,
        // no longer equals its old copy.
        return id == that.id && page_id == that.page_id && x == that.x && y == that.y && size == that.size
                && TextUtils.equals(text, that.text) && TextUtils.equals(drawing_id, that.drawing_id);
    }

    @Override
    public int hashCode() {
        // Only id and text feed the hash, and equal labels share both, so they always hash alike;
        // e.g. id 2 with null text gives 2 * 31 + 0 = 62.
        return id * 31 + (text == null ? 0 : text.hashCode());
    }
}
