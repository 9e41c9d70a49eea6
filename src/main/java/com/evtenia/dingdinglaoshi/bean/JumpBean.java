package com.evtenia.dingdinglaoshi.bean;

/**
 * The "args" JSON of an app link: action (tutor_detail, tutor_list), a teacher id or a list of ids.
 */
public class JumpBean {
    private String action;
    private String id;
    private String ids;

    public String getAction() {
        return action;
    }

    public String getId() {
        return id;
    }

    public String getIds() {
        return ids;
    }
}
