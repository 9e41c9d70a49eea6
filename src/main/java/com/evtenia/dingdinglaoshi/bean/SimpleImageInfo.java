/*
 * Plain holder for one image: a drawing_id, an int page_id, and two URLs, imgsmallurl and imgurl.
 * It does not implement Serializable, so Java serialisation of an instance throws
 * NotSerializableException.
 */
package com.evtenia.dingdinglaoshi.bean;

public class SimpleImageInfo {
    private String drawing_id;
    private int page_id;
    private String imgsmallurl;
    private String imgurl;

    public String getDrawing_id() {
        return drawing_id;
    }

    public void setDrawing_id(String drawing_id) {
        this.drawing_id = drawing_id;
    }

    public int getPage_id() {
        return page_id;
    }

    public void setPage_id(int page_id) {
        this.page_id = page_id;
    }

    public String getImgsmallurl() {
        return imgsmallurl;
    }

    public void setImgsmallurl(String imgsmallurl) {
        this.imgsmallurl = imgsmallurl;
    }

    public String getImgurl() {
        return imgurl;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }
}
