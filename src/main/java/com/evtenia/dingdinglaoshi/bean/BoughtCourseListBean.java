/*
 * Response type that adds a list of CourseDetailInfo entries, held in bought_lesson_group_list, to
 * what BaseResult carries.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.util.List;

public class BoughtCourseListBean extends BaseResult {
    private List<CourseDetailInfo> bought_lesson_group_list;

    public List<CourseDetailInfo> getBought_lesson_group_list() {
        return bought_lesson_group_list;
    }

    public void setBought_lesson_group_list(List<CourseDetailInfo> bought_lesson_group_list) {
        this.bought_lesson_group_list = bought_lesson_group_list;
    }
}
