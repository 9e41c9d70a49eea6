/*
 * Response type carrying a list of BookPageInfo pages plus an int bought value on top of
 * BaseResult.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.util.List;

public class BookPageBean extends BaseResult {
    private List<BookPageInfo> page_list;
    /**
     * Reads 0 until set.
     */
    private int bought;

    public List<BookPageInfo> getPage_list() {
        return page_list;
    }

    public void setPage_list(List<BookPageInfo> page_list) {
        this.page_list = page_list;
    }

    public int getBought() {
        return bought;
    }

    public void setBought(int bought) {
        this.bought = bought;
    }
}
