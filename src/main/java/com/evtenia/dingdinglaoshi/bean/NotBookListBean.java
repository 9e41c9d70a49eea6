/*
 * Adds not_my_book_list, a list of BookInfo, to BaseResult; it is returned as the same reference
 * and is null until set.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.util.List;

public class NotBookListBean extends BaseResult {
    private List<BookInfo> not_my_book_list;

    public List<BookInfo> getNot_my_book_list() {
        return not_my_book_list;
    }

    public void setNot_my_book_list(List<BookInfo> not_my_book_list) {
        this.not_my_book_list = not_my_book_list;
    }

}
