/*
 * Extends BaseResult with one BookInfo in last_assignment_book, which stays null until set.
 */
package com.evtenia.dingdinglaoshi.bean;

public class LastBookBean extends BaseResult {
	private BookInfo last_assignment_book;

	public BookInfo getLast_assignment_book() {
		return last_assignment_book;
	}

	public void setLast_assignment_book(BookInfo last_assignment_book) {
		this.last_assignment_book = last_assignment_book;
	}
	
	
}
