package com.evtenia.dingdinglaoshi.callback;

/**
 * Chat room events: join, leave, role change, mute state and end.
 */
public interface ChatEventListener {

    void onJoin();

    void onJoinFailure(String reason);

    void onLeave();

    void onLeaveFailure(String reason);

    void onRoleChange();

    void onMute();

    void onUnmute();

    void onEnd();
}
