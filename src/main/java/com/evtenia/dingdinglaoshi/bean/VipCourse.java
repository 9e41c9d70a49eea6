package com.evtenia.dingdinglaoshi.bean;

import android.text.TextUtils;

/**
 * Membership state of one course (status 1 = active until date). Equal when the course is the same.
 */
public class VipCourse {
    private String course;
    private int status;
    private String date;
    private String channel;

    public VipCourse(String course) {
        this.course = course;
    }

    public String getCourse() {
        return course;
    }

    public int getStatus() {
        return status;
    }

    public String getDate() {
        return date;
    }

    public String getChannel() {
        return channel;
    }

    /**
     * Takes over the state of another entry for the same course.
     */
    public void copy(VipCourse other) {
        this.course = other.course;
        this.status = other.status;
        this.date = other.date;
        this.channel = other.channel;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VipCourse && TextUtils.equals(course, ((VipCourse) o).course);
    }

    @Override
    public int hashCode() {
        return course == null ? 0 : course.hashCode();
    }
}
