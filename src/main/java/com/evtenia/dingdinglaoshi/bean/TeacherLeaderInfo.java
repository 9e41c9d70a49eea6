package com.evtenia.dingdinglaoshi.bean;

/**
 * The subject-leader certificate, sent as "xueke". Same fields as TeacherHonor.
 */
public class TeacherLeaderInfo extends TeacherHonor {
}
