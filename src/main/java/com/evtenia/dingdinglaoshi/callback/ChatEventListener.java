package com.evtenia.dingdinglaoshi.callback;

/**
 * The live chat panel's events: its close, pen, mic and retract buttons, a sent chat text, a
 * finished stroke, a room error and a palette rescale.
 */
public interface ChatEventListener {

    void onCloseClick();

    void onSendText(String text);

    void onPenClick();

    void onPathDrawn(String path);

    void onMicClick();

    void onRetractClick();

    void onRoomError();

    void onPaletteScaled();
}
