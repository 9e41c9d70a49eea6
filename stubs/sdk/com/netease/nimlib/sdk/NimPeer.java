/*
 * Test entry points of the NIM stand-in (no class of the SDK; used only by tests): what the other
 * party or another client of this account does, delivered to the app's observers on the main
 * thread (idle the main looper to see it), and what the stand-in service kept of what this app
 * sent. Unknown chat ids and room names throw IllegalArgumentException.
 */
package com.netease.nimlib.sdk;

import com.netease.nimlib.sdk.auth.OnlineClient;
import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatOnlineAckEvent;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NimPeer {

    private NimPeer() {
    }

    /** fromAccount calls this app's account with extendMessage; incoming-call observers get it. */
    public static AVChatData incomingCall(String fromAccount, String extendMessage) {
        AVChatData data = new NimService.Call(fromAccount, extendMessage, AVChatType.AUDIO, NimService.RINGING).data;
        NimService.fire(NimService.INCOMING_CALL, data);
        return data;
    }

    /**
     * The callee answers this app's call2 (CALLEE_ACK_AGREE, _REJECT or _BUSY); callee-ack
     * observers get it. Agree makes the call active (onCallEstablished, onUserJoined); the others
     * end it.
     */
    public static void answerCall(long chatId, AVChatEventType event) {
        final NimService.Call call = call(chatId);
        NimService.fire(NimService.CALLEE_ACK, new AVChatCalleeAckEvent(event));
        if (event == AVChatEventType.CALLEE_ACK_AGREE) {
            call.state = NimService.ACTIVE;
            NimService.fireState(AVChatStateObserver::onCallEstablished);
            NimService.fireState(observer -> observer.onUserJoined(call.data.getAccount()));
        } else {
            NimService.end(call);
        }
    }

    /**
     * An incoming call is taken or refused (CALLEE_ONLINE_CLIENT_ACK_AGREE or _REJECT) on another
     * client of this account: it ends here; online-ack observers get it.
     */
    public static void answerElsewhere(long chatId, int clientType, AVChatEventType event) {
        NimService.end(call(chatId));
        NimService.fire(NimService.ONLINE_ACK, new AVChatOnlineAckEvent(clientType, event));
    }

    /**
     * The other party hangs up: the call ends; hang-up observers get it, and state observers get
     * onUserLeave when the call was active.
     */
    public static void hangUp(long chatId) {
        final NimService.Call call = call(chatId);
        boolean wasActive = NimService.ACTIVE.equals(call.state);
        NimService.end(call);
        NimService.fire(NimService.HANG_UP, new AVChatCommonEvent());
        if (wasActive) {
            NimService.fireState(observer -> observer.onUserLeave(call.data.getAccount(), 0));
        }
    }

    /**
     * A text message arrives: for P2P sessionId is the sender's account, for Team the team id.
     * Message observers get it as a batch of one.
     */
    public static void receiveText(String sessionId, SessionTypeEnum sessionType, String text) {
        IMMessage message = new IMMessage(sessionId, sessionType, MsgTypeEnum.text, text);
        NimService.fire(NimService.RECEIVE_MESSAGE, new ArrayList<>(Collections.singletonList(message)));
    }

    /** A client of clientType logs in to this account and kicks this one out: KICKOUT status. */
    public static void kick(int clientType) {
        NimService.account = null;
        NimService.kickedClientType = clientType;
        NimService.fire(NimService.ONLINE_STATUS, StatusCode.KICKOUT);
    }

    /** A client of clientType comes online on this account; other-clients observers get it. */
    public static void otherClientOnline(int clientType) {
        NimService.fire(NimService.OTHER_CLIENTS, new ArrayList<>(Collections.singletonList(new OnlineClient(clientType))));
    }

    /** ownerAccount makes a team (anyone may join it); returns its id. */
    public static String createTeam(String ownerAccount) {
        return new NimService.TeamRecord(ownerAccount).team.getId();
    }

    /** Another account makes an audio room. */
    public static void createRoom(String roomName) {
        NimService.rooms.put(roomName, new NimService.Room(""));
    }

    /** account joins the room; onUserJoined when this app is in it. */
    public static void joinRoom(String roomName, final String account) {
        room(roomName).members.add(account);
        if (roomName.equals(NimService.currentRoom)) {
            NimService.fireState(observer -> observer.onUserJoined(account));
        }
    }

    /** account leaves the room; onUserLeave when this app is in it. */
    public static void leaveRoom(String roomName, final String account) {
        room(roomName).members.remove(account);
        if (roomName.equals(NimService.currentRoom)) {
            NimService.fireState(observer -> observer.onUserLeave(account, 0));
        }
    }

    /** The logged-in account, or null. */
    public static String account() {
        return NimService.account;
    }

    /** The messages this app sent that the service took, oldest first. */
    public static List<IMMessage> sentMessages() {
        return new ArrayList<>(NimService.sentMessages);
    }

    /** "ringing" (incoming, not taken), "calling" (this app's call, not answered), "active" or "ended". */
    public static String callState(long chatId) {
        return call(chatId).state;
    }

    /** The control commands this app sent on the call (sendControlCommand), oldest first. */
    public static List<Byte> controlCommands(long chatId) {
        return new ArrayList<>(call(chatId).commands);
    }

    /** The team's members (owner first), or null when there is no such team. */
    public static List<String> teamMembers(String teamId) {
        NimService.TeamRecord team = NimService.teams.get(teamId);
        return team == null ? null : new ArrayList<>(team.members);
    }

    /** The room's members, or null when there is no such room. */
    public static List<String> roomMembers(String roomName) {
        NimService.Room room = NimService.rooms.get(roomName);
        return room == null ? null : new ArrayList<>(room.members);
    }

    private static NimService.Call call(long chatId) {
        NimService.Call call = NimService.calls.get(chatId);
        if (call == null) {
            throw new IllegalArgumentException("no call " + chatId);
        }
        return call;
    }

    private static NimService.Room room(String roomName) {
        NimService.Room room = NimService.rooms.get(roomName);
        if (room == null) {
            throw new IllegalArgumentException("no room " + roomName);
        }
        return room;
    }
}
