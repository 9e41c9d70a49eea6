/*
 * Extends BaseResult with an ExamDetailInfo, a BookInfo and a list of BookInfo entries. Gson maps
 * the JSON key recommended_book_list onto the field recommends, while exam and book keep their own
 * names.
 */
package com.evtenia.dingdinglaoshi.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ExamShareBean extends  BaseResult {

	
	
	
	private ExamDetailInfo exam;
	private BookInfo book;
	@SerializedName("recommended_book_list")
	private List<BookInfo> recommends;
	public ExamDetailInfo getExam() {
		return exam;
	}
	public void setExam(ExamDetailInfo exam) {
		this.exam = exam;
	}
	public BookInfo getBook() {
		return book;
	}
	public void setBook(BookInfo book) {
		this.book = book;
	}
	public List<BookInfo> getRecommends() {
		return recommends;
	}
	public void setRecommends(List<BookInfo> recommends) {
		this.recommends = recommends;
	}
	
	
	
}
