/*
 * Holds one purchase of a course behind getters only, so values come from outside and unset ones
 * read as null or 0.0.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.io.Serializable;

/**
 * A student who bought a course (CourseDetailInfo.bought_student_list).
 */
public class EnrollStudent implements Serializable {
    private String real_name;
    private String school_name;
    /**
     * bought_time is kept as text and is not parsed into a date here.
     */
    private String bought_time;
    private String ico_url;
    private double total_amount;

    public String getReal_name() {
        return real_name;
    }

    public String getSchool_name() {
        return school_name;
    }

    public String getBought_time() {
        return bought_time;
    }

    public String getIco_url() {
        return ico_url;
    }

    public double getTotal_amount() {
        return total_amount;
    }
}
