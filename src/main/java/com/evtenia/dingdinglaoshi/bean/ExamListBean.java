/*
 * Extends BaseResult with the field exam_list, a list of ExamInfo entries that is stored and
 * returned by reference.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.util.List;

public class ExamListBean extends BaseResult {

	private List<ExamInfo> exam_list;

	public List<ExamInfo> getExam_list() {
		return exam_list;
	}

	public void setExam_list(List<ExamInfo> exam_list) {
		this.exam_list = exam_list;
	}
	
	
}
