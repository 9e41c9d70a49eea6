package com.evtenia.dingdinglaoshi.bean;

/**
 * Reply of 670003 GET_BOOK_REQUEST_LIST: same shape as MyReportBookBean.
 */
public class ReportBookBean extends MyReportBookBean {
}
