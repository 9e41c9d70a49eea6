/*
 * Carries a user card with getters and setters, plus setInfo, which copies one card into another
 * in place. Identity rests on id alone, so two cards with the same id but different names count as
 * one user in sets and maps.
 */
package com.evtenia.dingdinglaoshi.bean;

import android.text.TextUtils;
import java.io.Serializable;

/**
 * The user card sent with calls and IM messages (type 100 announces a student joining a lesson).
 * Equal when the id is the same.
 */
public class SimpleUserInfo implements Serializable {
    private String id;
    private String name;
    private String headImg;
    private String grade;
    /**
     * school has a setter but no getter here; setInfo still copies it.
     */
    private String school;
    private String drawing_id;
    private String im_type;
    private int type;

    /**
     * Leaves every String field null and type 0.
     */
    public SimpleUserInfo() {
    }

    /**
     * Sets only the id, which is enough for equals and hashCode, so such a card can find a full
     * card in a collection.
     */
    public SimpleUserInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHeadImg() {
        return headImg;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public String getDrawing_id() {
        return drawing_id;
    }

    public void setDrawing_id(String drawing_id) {
        this.drawing_id = drawing_id;
    }

    public String getIm_type() {
        return im_type;
    }

    public void setIm_type(String im_type) {
        this.im_type = im_type;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Takes over every field of another card.
     */
    public void setInfo(SimpleUserInfo info) {
        // Copies every field, null values included, so nothing of the old card survives. A null
        // info throws NullPointerException on this first read.
        this.id = info.id;
        this.name = info.name;
        this.headImg = info.headImg;
        this.grade = info.grade;
        this.school = info.school;
        this.drawing_id = info.drawing_id;
        this.im_type = info.im_type;
        this.type = info.type;
    }

    @Override
    public boolean equals(Object o) {
        // TextUtils.equals treats two null ids as equal, so two cards with no id are equal, and
        // hashCode gives both 0.
        return o instanceof SimpleUserInfo && TextUtils.equals(id, ((SimpleUserInfo) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
