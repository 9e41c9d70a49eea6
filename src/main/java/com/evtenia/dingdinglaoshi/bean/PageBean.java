/*
 * Adds one int, page_id, to BaseResult; it reads 0 until set.
 */
package com.evtenia.dingdinglaoshi.bean;

public class PageBean extends BaseResult {
    private int page_id;

    public int getPage_id() {
        return page_id;
    }

    public void setPage_id(int page_id) {
        this.page_id = page_id;
    }
}
