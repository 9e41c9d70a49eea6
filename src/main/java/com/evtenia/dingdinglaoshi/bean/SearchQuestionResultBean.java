/*
 * BaseResult subclass holding two lists from one response: recommended CourseDetailInfo groups and
 * found SearchQuestionResult records. Either list is null until set, so callers must check before
 * iterating.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.util.List;

public class SearchQuestionResultBean extends BaseResult{
    private List<CourseDetailInfo> recommended_lesson_group_list;
    private List<SearchQuestionResult> found_record_conferences;

    public List<CourseDetailInfo> getRecommended_lesson_group_list() {
        return recommended_lesson_group_list;
    }

    public void setRecommended_lesson_group_list(List<CourseDetailInfo> recommended_lesson_group_list) {
        this.recommended_lesson_group_list = recommended_lesson_group_list;
    }

    public List<SearchQuestionResult> getFound_record_conferences() {
        return found_record_conferences;
    }

    public void setFound_record_conferences(List<SearchQuestionResult> found_record_conferences) {
        this.found_record_conferences = found_record_conferences;
    }
}
