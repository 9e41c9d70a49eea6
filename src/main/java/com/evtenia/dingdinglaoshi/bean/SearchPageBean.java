/*
 * BaseResult subclass carrying an int bought value and three BookPageInfo objects: the current,
 * previous and next page. All object fields stay null until set.
 */
package com.evtenia.dingdinglaoshi.bean;

public class SearchPageBean extends BaseResult {
    /**
     * bought is an int, not a boolean; this class gives no meaning to particular values.
     */
    private int bought;
    private BookPageInfo current_page;
    private BookPageInfo previous_page;
    private BookPageInfo next_page;

    public int getBought() {
        return bought;
    }

    public void setBought(int bought) {
        this.bought = bought;
    }

    public BookPageInfo getCurrent_page() {
        return current_page;
    }

    public void setCurrent_page(BookPageInfo current_page) {
        this.current_page = current_page;
    }

    public BookPageInfo getPrevious_page() {
        return previous_page;
    }

    public void setPrevious_page(BookPageInfo previous_page) {
        this.previous_page = previous_page;
    }

    public BookPageInfo getNext_page() {
        return next_page;
    }

    public void setNext_page(BookPageInfo next_page) {
        this.next_page = next_page;
    }
}
