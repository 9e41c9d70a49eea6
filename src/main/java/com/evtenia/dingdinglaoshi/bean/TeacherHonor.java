package com.evtenia.dingdinglaoshi.bean;

import java.io.Serializable;

/**
 * An honor certificate of a teacher: its name, uploaded image id and image URL.
 */
public class TeacherHonor implements Serializable {
    private String name;
    private String imgid;
    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImgid() {
        return imgid;
    }

    public void setImgid(String imgid) {
        this.imgid = imgid;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
