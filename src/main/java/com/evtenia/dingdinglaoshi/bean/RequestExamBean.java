/*
 * Adds request_list, a list of RequestExam, to BaseResult; it is returned as the same reference
 * and is null until set.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.util.List;

public class RequestExamBean extends BaseResult {
    private List<RequestExam> request_list;

    public List<RequestExam> getRequest_list() {
        return request_list;
    }

    public void setRequest_list(List<RequestExam> request_list) {
        this.request_list = request_list;
    }
}
