/*
 * Holds one knowledge point with its grade and subject. It can turn itself into an Android
 * ContentValues row, and it defines equality over all three fields.
 */
package com.evtenia.dingdinglaoshi.bean;

import android.content.ContentValues;

public class Knowledge {
	private int grade;
	private String knowledge;
	private String subject;

	public int getGrade() {
		return grade;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}

	public String getKnowledge() {
		return knowledge;
	}

	public void setKnowledge(String knowledge) {
		this.knowledge = knowledge;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * Builds a new ContentValues on each call. The knowledge text goes under the key name, not
	 * knowledge, so readers of the row must use that key.
	 */
	public ContentValues buildContentValues() {
		ContentValues values = new ContentValues();
		values.put("name", knowledge);
		values.put("grade", grade);
		values.put("subject", subject);
		return values;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Knowledge)) return false;

		Knowledge that = (Knowledge) o;

		if (grade != that.grade) return false;
		if (knowledge != null ? !knowledge.equals(that.knowledge) : that.knowledge != null) return false;
		return !(subject != null ? !subject.equals(that.subject) : that.subject != null);

	}

	/**
	 * Combines the three fields with the usual multiplier of 31, counting null as 0. For example,
	 * grade 3 with both strings null gives 31*(31*3+0)+0 = 2883.
	 */
	@Override
	public int hashCode() {
		int result = grade;
		result = 31 * result + (knowledge != null ? knowledge.hashCode() : 0);
		result = 31 * result + (subject != null ? subject.hashCode() : 0);
		return result;
	}
}
