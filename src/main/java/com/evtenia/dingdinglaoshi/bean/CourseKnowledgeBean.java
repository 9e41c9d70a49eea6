/*
 * Extends BaseResult with a list of CourseKnowledge entries, which Gson reads from the JSON key
 * knowledge_list into the field knowledgeList.
 */
package com.evtenia.dingdinglaoshi.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CourseKnowledgeBean extends BaseResult {

	@SerializedName("knowledge_list")
	private List<CourseKnowledge> knowledgeList;

	public List<CourseKnowledge> getKnowledgeList() {
		return knowledgeList;
	}

	public void setKnowledgeList(List<CourseKnowledge> knowledgeList) {
		this.knowledgeList = knowledgeList;
	}
	
	
}
