/*
 * Holds one paint entry for a drawing on top of BaseResult: the paint string, its user_id, the
 * drawing_id, page_id and paint_id as ints, and createtime. Fields are stored and returned
 * unchanged, and page_id and paint_id read 0 until set.
 */
package com.evtenia.dingdinglaoshi.bean;

public class NewPaintInfo extends BaseResult {

    private String createtime;
    private String drawing_id;
    /**
     * paint is kept as an opaque string, and nothing here parses it.
     */
    private String paint;
    private String user_id;
    private int page_id;
    private int paint_id;

    public int getPage_id() {
        return page_id;
    }

    public void setPage_id(int page_id) {
        this.page_id = page_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getDrawing_id() {
        return drawing_id;
    }

    public void setDrawing_id(String drawing_id) {
        this.drawing_id = drawing_id;
    }

    public String getPaint() {
        return paint;
    }

    public void setPaint(String paint) {
        this.paint = paint;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public int getPaint_id() {
        return paint_id;
    }

    public void setPaint_id(int paint_id) {
        this.paint_id = paint_id;
    }
}
