/*
 * Stand-in for the NIM SDK's AVChatManager (see com.netease.nimlib.sdk.NimService): audio calls
 * and rooms kept in memory, no media. call2 rings the callee (its answer comes through
 * NimPeer.answerCall); accept2 takes an incoming call (NimPeer.incomingCall) and reports
 * onCallEstablished and onUserJoined; hangUp2 ends a call; createRoom (417 when it exists),
 * joinRoom2 (404 when it does not) and leaveRoom2 handle rooms; call2, accept2 and joinRoom2
 * fail with -1 while RTC is not enabled. startAudioRecording records the current session and
 * stopAudioRecording writes it as a silent AAC file of the recorded length, reported through
 * onAudioRecordingCompletion.
 */
package com.netease.nimlib.sdk.avchat;

import com.netease.nimlib.sdk.NimService;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatChannelInfo;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;
import com.netease.nimlib.sdk.avchat.model.AVChatOnlineAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;

public class AVChatManager {

    private static final AVChatManager instance = new AVChatManager();

    public static AVChatManager getInstance() {
        return instance;
    }

    public void enableRtc() {
        NimService.rtc(true);
    }

    public void disableRtc() {
        NimService.rtc(false);
    }

    public void setParameters(AVChatParameters parameters) {
        NimService.parameters = parameters;
    }

    public void call2(String account, AVChatType type, AVChatNotifyOption option, AVChatCallback<AVChatData> callback) {
        NimService.call(account, type, option == null ? null : option.extendMessage, callback);
    }

    public void accept2(long chatId, AVChatCallback<Void> callback) {
        NimService.accept(chatId, callback);
    }

    public void hangUp2(long chatId, AVChatCallback<Void> callback) {
        NimService.hangUp(chatId, callback);
    }

    public void sendControlCommand(long chatId, byte command, AVChatCallback<Void> callback) {
        NimService.controlCommand(chatId, command, callback);
    }

    public long getCurrentChatId() {
        return NimService.currentChatId();
    }

    public void createRoom(String roomName, String extra, AVChatCallback<AVChatChannelInfo> callback) {
        NimService.createRoom(roomName, extra, callback);
    }

    public void joinRoom2(String roomName, AVChatType type, AVChatCallback<AVChatData> callback) {
        NimService.joinRoom(roomName, type, callback);
    }

    public void leaveRoom2(String roomName, AVChatCallback<Void> callback) {
        NimService.leaveRoom(roomName, callback);
    }

    public void setSpeaker(boolean on) {
        NimService.speakerOn = on;
    }

    public void muteLocalAudio(boolean mute) {
        NimService.localAudioMuted = mute;
    }

    public boolean isLocalAudioMuted() {
        return NimService.localAudioMuted;
    }

    /** Only a room member has a role; in a call this fails. */
    public boolean enableAudienceRole(boolean audience) {
        return NimService.audienceRole(audience);
    }

    public boolean isAudienceRole() {
        return NimService.audienceRole;
    }

    /** Audio only: there is no video preview to stop. */
    public void stopVideoPreview() {
    }

    public boolean startAudioRecording() {
        return NimService.startRecording();
    }

    public void stopAudioRecording() {
        NimService.stopRecording();
    }

    public void observeAVChatState(AVChatStateObserver observer, boolean register) {
        NimService.observe(NimService.AVCHAT_STATE, observer, register);
    }

    public void observeIncomingCall(Observer<AVChatData> observer, boolean register) {
        NimService.observe(NimService.INCOMING_CALL, observer, register);
    }

    public void observeCalleeAckNotification(Observer<AVChatCalleeAckEvent> observer, boolean register) {
        NimService.observe(NimService.CALLEE_ACK, observer, register);
    }

    public void observeHangUpNotification(Observer<AVChatCommonEvent> observer, boolean register) {
        NimService.observe(NimService.HANG_UP, observer, register);
    }

    public void observeOnlineAckNotification(Observer<AVChatOnlineAckEvent> observer, boolean register) {
        NimService.observe(NimService.ONLINE_ACK, observer, register);
    }
}
