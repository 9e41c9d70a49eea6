package com.evtenia.dingdinglaoshi.callback;

/**
 * Reports start, each step number change, completion or cancellation.
 */
public interface StepListener {
    void onStepStart();
    void onStepChanged(int step);
    void onStepDone();
    void onStepCancel();
}
