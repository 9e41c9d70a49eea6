/*
 * Adds my_book_list, a list of BookInfo, to BaseResult, stored and returned as the same list
 * reference.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.util.List;

public class MyBookListBean extends BaseResult {
    private List<BookInfo> my_book_list;

    public List<BookInfo> getMy_book_list() {
        return my_book_list;
    }

    public void setMy_book_list(List<BookInfo> my_book_list) {
        this.my_book_list = my_book_list;
    }


}
