/*
 * Wraps one NewConferenceInfo object, named conference, on top of BaseResult; it is null until
 * set.
 */
package com.evtenia.dingdinglaoshi.bean;

public class NewConferenceBean extends BaseResult {
    private NewConferenceInfo conference;

    public NewConferenceInfo getConference() {
        return conference;
    }

    public void setConference(NewConferenceInfo conference) {
        this.conference = conference;
    }
}
