package com.evtenia.dingdinglaoshi.bean;

import java.util.List;

/**
 * Reply of 670002 MY_BOOK_REQUEST_LIST: the books this user asked for.
 */
public class MyReportBookBean extends BaseResult {
    private List<BookInfo> bookInfos;

    public List<BookInfo> getBookInfos() {
        return bookInfos;
    }
}
