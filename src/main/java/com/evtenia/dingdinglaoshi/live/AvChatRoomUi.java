package com.evtenia.dingdinglaoshi.live;

/**
 * What AvChatRoomManager tells the live lesson's screen about the audio room.
 */
public interface AvChatRoomUi {

    /** Joining the team or the audio room failed. */
    void onRoomError();

    /** The student now listens as audience: the lesson runs. */
    void onSwitchedToAudience();

    /** The audio room is being left. */
    void onLeaveRoom();
}
