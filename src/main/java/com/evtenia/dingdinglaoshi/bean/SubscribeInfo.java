package com.evtenia.dingdinglaoshi.bean;

import java.io.Serializable;

/**
 * A student's subscription to a teacher (GuideTeacherInfo.subscribe). No member of it is read in the app.
 */
public class SubscribeInfo implements Serializable {
}
