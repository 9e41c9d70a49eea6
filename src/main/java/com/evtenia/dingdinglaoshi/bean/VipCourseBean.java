package com.evtenia.dingdinglaoshi.bean;

import java.util.List;

/**
 * Reply of 800014/800015/800018: the membership state per course.
 */
public class VipCourseBean extends BaseResult {
    private List<VipCourse> courseList;

    public List<VipCourse> getCourseList() {
        return courseList;
    }
}
