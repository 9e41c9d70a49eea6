/*
 * Response type that adds a list of CoachHistoryInfo entries, held in conference, to what
 * BaseResult carries.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.util.List;

public class CoachHistoryBean extends BaseResult {
    private List<CoachHistoryInfo> conference;

    public List<CoachHistoryInfo> getConference() {
        return conference;
    }

    public void setConference(List<CoachHistoryInfo> conference) {
        this.conference = conference;
    }
}
