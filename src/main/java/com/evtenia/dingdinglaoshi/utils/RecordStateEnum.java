/*
 * Lists the recording states, each tied to an int code, and maps codes back to constants.
 */
package com.evtenia.dingdinglaoshi.utils;

/**
 * 通话状态枚举
 */
public enum RecordStateEnum {
    INVALID(-1),    // 无效值
    DEFAULT(0),     // 初始值
    RECORD(1);      // 录音开始

    private int value;

    RecordStateEnum(int val) {
        value = val;
    }

    public int getValue() {
        return value;
    }

    /**
     * Scans all constants in order; a code with no match, such as 2, returns INVALID rather than
     * null.
     */
    public static RecordStateEnum getCallStateEnum(int val) {
        for (RecordStateEnum prev : RecordStateEnum.values()) {
            if (prev.getValue() == val) {
                return prev;
            }
        }
        return INVALID;
    }
}
