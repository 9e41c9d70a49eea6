/*
 * Extends BaseResult with a list of CourseDetailInfo records in lesson_group_list; the list is
 * stored and returned without copying.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.util.List;

public class CourseListBean extends BaseResult {

    private List<CourseDetailInfo> lesson_group_list;

    public List<CourseDetailInfo> getLesson_group_list() {
        return lesson_group_list;
    }

    public void setLesson_group_list(List<CourseDetailInfo> lesson_group_list) {
        this.lesson_group_list = lesson_group_list;
    }
}
