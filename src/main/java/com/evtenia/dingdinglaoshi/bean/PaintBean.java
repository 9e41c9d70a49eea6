/*
 * Gathers one page's board content on top of BaseResult: its page_id, a PaintImage, and lists of
 * deletions, text tags and paint entries. Each list is returned as the same reference it was set
 * with.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.util.List;

public class PaintBean extends BaseResult {

    private int page_id;
    private PaintImage image;
    private List<PaintDeleteInfo> delete;

    public List<TextTagInfo> getText() {
        return text;
    }

    public void setText(List<TextTagInfo> text) {
        this.text = text;
    }

    /**
     * This field sits between accessors, but field position has no effect in Java, so text and
     * paint are ordinary fields like the rest.
     */
    private List<TextTagInfo> text;

    public int getPage_id() {
        return page_id;
    }

    public void setPage_id(int page_id) {
        this.page_id = page_id;
    }

    public PaintImage getImage() {
        return image;
    }

    public void setImage(PaintImage image) {
        this.image = image;
    }

    public List<PaintDeleteInfo> getDelete() {
        return delete;
    }

    public void setDelete(List<PaintDeleteInfo> delete) {
        this.delete = delete;
    }

    public List<PaintInfo> getPaint() {
        return paint;
    }

    public void setPaint(List<PaintInfo> paint) {
        this.paint = paint;
    }

    private List<PaintInfo> paint;

}
