/*
 * Carries two CourseDetailInfo lists, lesson_group_list and recommeded_lesson_group_list, on top
 * of BaseResult; both are stored and returned as the same references.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.util.List;

public class RecommendCourseBean extends BaseResult {

    private List<CourseDetailInfo> lesson_group_list;
    private List<CourseDetailInfo> recommeded_lesson_group_list;

    public List<CourseDetailInfo> getLesson_group_list() {
        return lesson_group_list;
    }

    public void setLesson_group_list(List<CourseDetailInfo> lesson_group_list) {
        this.lesson_group_list = lesson_group_list;
    }

    public List<CourseDetailInfo> getRecommeded_lesson_group_list() {
        return recommeded_lesson_group_list;
    }

    public void setRecommeded_lesson_group_list(List<CourseDetailInfo> recommeded_lesson_group_list) {
        this.recommeded_lesson_group_list = recommeded_lesson_group_list;
    }

    /**
     * Prints both lists through List.toString, so each CourseDetailInfo appears via its own
     * toString, and a null list prints as null.
     */
    @Override
    public String toString() {
        return "RecommendCourseBean{" +
                "lesson_group_list=" + lesson_group_list +
                ", recommeded_lesson_group_list=" + recommeded_lesson_group_list +
                '}';
    }
}
