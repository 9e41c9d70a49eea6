package com.evtenia.dingdinglaoshi.bean;

/**
 * One entry of a code list (CodeInfo.items). No member of it is read in the app.
 */
public class BaseCode {
}
