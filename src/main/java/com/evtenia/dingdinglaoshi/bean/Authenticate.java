/*
 * Plain record of authentication data with getters and setters only: two int status values, three
 * TeacherHonor entries and a list of OtherHonor entries.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.util.ArrayList;

public class Authenticate {
    private int auth_l2_status;
    private int byb_jiao_ling;
    private TeacherHonor gugan;
    private TeacherHonor title;
    private TeacherHonor xueke;
    /**
     * Declared as ArrayList rather than List, so the setter needs an ArrayList; the getter returns
     * the stored list object itself.
     */
    private ArrayList<OtherHonor> other;

    public int getAuth_l2_status() {
        return auth_l2_status;
    }

    public void setAuth_l2_status(int auth_l2_status) {
        this.auth_l2_status = auth_l2_status;
    }

    public int getByb_jiao_ling() {
        return byb_jiao_ling;
    }

    public void setByb_jiao_ling(int byb_jiao_ling) {
        this.byb_jiao_ling = byb_jiao_ling;
    }

    public TeacherHonor getGugan() {
        return gugan;
    }

    public void setGugan(TeacherHonor gugan) {
        this.gugan = gugan;
    }

    public TeacherHonor getTitle() {
        return title;
    }

    public void setTitle(TeacherHonor title) {
        this.title = title;
    }

    public TeacherHonor getXueke() {
        return xueke;
    }

    public void setXueke(TeacherHonor xueke) {
        this.xueke = xueke;
    }

    public ArrayList<OtherHonor> getOther() {
        return other;
    }

    public void setOther(ArrayList<OtherHonor> other) {
        this.other = other;
    }
}
