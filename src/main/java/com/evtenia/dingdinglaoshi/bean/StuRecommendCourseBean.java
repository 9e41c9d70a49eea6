/*
 * BaseResult subclass holding one list of CourseDetailInfo under recommeded_group_list, which
 * stays null until set.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.util.List;

public class StuRecommendCourseBean extends BaseResult{

    private List<CourseDetailInfo> recommeded_group_list;

    public List<CourseDetailInfo> getRecommeded_group_list() {
        return recommeded_group_list;
    }

    public void setRecommeded_group_list(List<CourseDetailInfo> recommeded_group_list) {
        this.recommeded_group_list = recommeded_group_list;
    }
}
