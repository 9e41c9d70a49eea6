package com.evtenia.dingdinglaoshi.bean;

import java.util.List;

/**
 * The calling student's record shown to the teacher (StudentInfoBean.student_info).
 */
public class CallingStudentInfo {
    private double avg_score;
    private List<KnowledgeHistory> conference_history;

    public double getAvg_score() {
        return avg_score;
    }

    public List<KnowledgeHistory> getConference_history() {
        return conference_history;
    }
}
