package com.evtenia.dingdinglaoshi.bean;

import java.io.Serializable;

/**
 * Province and city of a book's region (BookInfo.area).
 */
public class ProAndCity implements Serializable {
    private String city;

    public String getCity() {
        return city;
    }
}
