package com.evtenia.dingdinglaoshi.bean;

/**
 * A newly opened conference (NewConferenceBean.conference). No member of it is read in the app.
 */
public class NewConferenceInfo {
}
