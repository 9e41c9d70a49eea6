/*
 * Response type that adds a list of BookInfo entries to what BaseResult carries.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.util.List;

public class BookListBean extends BaseResult {
    private List<BookInfo> book_list;

    public List<BookInfo> getBook_list() {
        return book_list;
    }

    public void setBook_list(List<BookInfo> book_list) {
        this.book_list = book_list;
    }
}
