package com.evtenia.dingdinglaoshi.bean;

import android.text.TextUtils;

/**
 * One chat message of a live lesson (LiveChatBean.chat_list); role is TEACHER or STUDENT.
 */
public class LiveChatInfo {
    private String name;
    private String message;
    private String role;
    private String lesson_id;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setLesson_id(String lesson_id) {
        this.lesson_id = lesson_id;
    }

    /**
     * True when the other message has the same sender, role and text.
     */
    public boolean same(LiveChatInfo other) {
        return other != null && TextUtils.equals(name, other.name) && TextUtils.equals(role, other.role)
                && TextUtils.equals(message, other.message);
    }
}
