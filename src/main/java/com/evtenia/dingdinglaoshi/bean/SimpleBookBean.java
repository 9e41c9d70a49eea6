/*
 * BaseResult subclass that wraps a single BookInfo under book.
 */
package com.evtenia.dingdinglaoshi.bean;

public class SimpleBookBean extends BaseResult {

    private BookInfo book;

    public BookInfo getBook() {
        return book;
    }

    public void setBook(BookInfo book) {
        this.book = book;
    }
}
