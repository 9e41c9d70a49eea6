package com.evtenia.dingdinglaoshi.bean;

/**
 * The professional title certificate, sent as "title". Same fields as TeacherHonor.
 */
public class TeacherTitleInfo extends TeacherHonor {
}
