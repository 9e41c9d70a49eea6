package com.evtenia.dingdinglaoshi.bean;

import java.io.Serializable;

/**
 * A teacher's live channel (GuideTeacherInfo.channel). No member of it is read in the app.
 */
public class LiveChannel implements Serializable {
}
