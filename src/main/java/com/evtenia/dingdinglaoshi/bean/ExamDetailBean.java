/*
 * Extends BaseResult with one ExamDetailInfo and a list of recommended CourseDetailInfo records.
 * Both are plain references that are null until set, and the getters return them as stored.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.util.List;

public class ExamDetailBean extends BaseResult {

	private ExamDetailInfo exam;
	private List<CourseDetailInfo> recommended_lesson_group_list;
	public ExamDetailInfo getExam() {
		return exam;
	}

	public void setExam(ExamDetailInfo exam) {
		this.exam = exam;
	}

	public List<CourseDetailInfo> getRecommended_lesson_group_list() {
		return recommended_lesson_group_list;
	}

	public void setRecommended_lesson_group_list(
			List<CourseDetailInfo> recommended_lesson_group_list) {
		this.recommended_lesson_group_list = recommended_lesson_group_list;
	}
	
	
	
}
