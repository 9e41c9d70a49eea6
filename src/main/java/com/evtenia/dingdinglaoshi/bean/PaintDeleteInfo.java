/*
 * Names one deleted paint entry by its int paint_id, with a createtime string; paint_id reads 0
 * until set.
 */
package com.evtenia.dingdinglaoshi.bean;

public class PaintDeleteInfo {

    private String createtime ;
    private int paint_id ;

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
