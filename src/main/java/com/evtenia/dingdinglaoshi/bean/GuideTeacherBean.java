/*
 * Extends BaseResult with a single GuideTeacherInfo in the field teacher, which is null until set.
 */
package com.evtenia.dingdinglaoshi.bean;

public class GuideTeacherBean extends BaseResult {
	private GuideTeacherInfo teacher;

	public GuideTeacherInfo getTeacher() {
		return teacher;
	}

	public void setTeacher(GuideTeacherInfo teacher) {
		this.teacher = teacher;
	}
	
	
}
