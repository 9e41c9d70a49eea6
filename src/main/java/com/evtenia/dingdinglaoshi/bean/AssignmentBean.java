/*
 * Response type that adds a list of AssignmentInfo entries to what BaseResult carries; the list is
 * null until assigned.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.util.List;

public class AssignmentBean extends BaseResult {
    private List<AssignmentInfo> assignment_list;

    public List<AssignmentInfo> getAssignment_list() {
        return assignment_list;
    }

    public void setAssignment_list(List<AssignmentInfo> assignment_list) {
        this.assignment_list = assignment_list;
    }
}
