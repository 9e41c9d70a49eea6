package com.evtenia.dingdinglaoshi.bean;

/**
 * The backbone-teacher certificate, sent as "gugan". Same fields as TeacherHonor.
 */
public class BackBone extends TeacherHonor {
}
