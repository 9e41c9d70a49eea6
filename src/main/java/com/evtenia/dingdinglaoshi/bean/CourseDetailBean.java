/*
 * Extends BaseResult with one CourseDetailInfo in the field lesson_group, which stays null until
 * it is set.
 */
package com.evtenia.dingdinglaoshi.bean;

public class CourseDetailBean extends BaseResult {

	private CourseDetailInfo lesson_group;

	public CourseDetailInfo getLesson_group() {
		return lesson_group;
	}

	public void setLesson_group(CourseDetailInfo lesson_group) {
		this.lesson_group = lesson_group;
	}
	
	
}
