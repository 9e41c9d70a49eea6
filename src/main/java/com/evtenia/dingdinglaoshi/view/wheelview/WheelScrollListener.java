package com.evtenia.dingdinglaoshi.view.wheelview;

/**
 * Told when the user starts and stops turning a wheel.
 */
public interface WheelScrollListener {

    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
