/*
 * Serializable record of one image: an id, two URL strings and a creation time, all kept as
 * strings with no parsing or checks.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.io.Serializable;

public class BaseImageInfo implements Serializable{
    private String image_id;
    private String imgurl;
    private String imgsmallurl;
    /**
     * The creation time stays a string in whatever format it arrives.
     */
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
