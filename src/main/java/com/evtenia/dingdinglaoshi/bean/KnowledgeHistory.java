/*
 * Pairs a knowledge_point string with an endtime string. The time stays as unparsed text, so any
 * sorting must parse it first.
 */
package com.evtenia.dingdinglaoshi.bean;

public class KnowledgeHistory {
	private String knowledge_point;
	private String endtime;

	public String getKnowledge_point() {
		return knowledge_point;
	}

	public void setKnowledge_point(String knowledge_point) {
		this.knowledge_point = knowledge_point;
	}

	public String getEndtime() {
		return endtime;
	}

	public void setEndtime(String endtime) {
		this.endtime = endtime;
	}

}
