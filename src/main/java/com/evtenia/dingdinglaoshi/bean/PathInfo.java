package com.evtenia.dingdinglaoshi.bean;

/**
 * One stroke parsed from the JSON that the palette writes when a stroke is finished; handed back to
 * the palette unchanged.
 */
public class PathInfo {
}
