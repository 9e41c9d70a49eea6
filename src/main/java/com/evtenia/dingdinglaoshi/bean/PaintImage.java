/*
 * Plain holder for an image's ID, full and small URLs and creation time, all strings. Unlike
 * NewPaintBean, it extends no base class, is not Parcelable and keeps the default identity-based
 * equals.
 */
package com.evtenia.dingdinglaoshi.bean;

public class PaintImage {

    private String image_id;
    private String imgurl;
    private String imgsmallurl;
    private String createtime;

    public String getImage_id() {
        return image_id;
    }

    public void setImage_id(String image_id) {
        this.image_id = image_id;
    }

    public String getImgurl() {
        return imgurl;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public String getImgsmallurl() {
        return imgsmallurl;
    }

    public void setImgsmallurl(String imgsmallurl) {
        this.imgsmallurl = imgsmallurl;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }
}
