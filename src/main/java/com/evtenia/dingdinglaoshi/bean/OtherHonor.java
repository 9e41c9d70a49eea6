package com.evtenia.dingdinglaoshi.bean;

/**
 * One further honor certificate (list sent as "other"). Same fields as TeacherHonor.
 */
public class OtherHonor extends TeacherHonor {
}
