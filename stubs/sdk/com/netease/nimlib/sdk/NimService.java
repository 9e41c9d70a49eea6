/*
 * Stand-in for the NIM service itself (no class of the SDK): the in-memory IM and call service
 * behind the stand-in's NIMClient services and AVChatManager. No network. It keeps what this app
 * sends (login, messages, teams, calls, rooms, recordings) and answers it as the service answers
 * the sender; every answer and observer event reaches the app on the main thread through a
 * Handler on the main Looper. What the other party does comes only through NimPeer (tests).
 * NIMClient.init starts it afresh, as a new process starts the SDK. Codes: 302 bad login,
 * 403 not allowed (not logged in, not the owner or not a member), 404 no such team, call or
 * room, 417 room exists, 809 already a member, -1 local audio not started (RTC not enabled).
 */
package com.netease.nimlib.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatChannelInfo;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.team.model.CreateTeamResult;
import com.netease.nimlib.sdk.team.model.Team;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All state is static and shared: start resets every field and map, and it runs once from the
 * static initializer with a null context and again on each NIMClient.init. Each request works out
 * one result code first (0, or the first failing check in the order written), changes state only
 * on 0, and then hands the code to an Answer future or to answer(); both post the callback to the
 * main looper. Events go to observers listed per topic string; delivery copies the list and skips
 * any observer unregistered before the post runs. Teams, calls and rooms all take their ids from
 * the one counter nextId, so no two of them share an id. Recording needs a context, so it fails
 * until NIMClient.init has passed one.
 */
public final class NimService {
    public static final String ONLINE_STATUS = "onlineStatus";
    public static final String OTHER_CLIENTS = "otherClients";
    public static final String RECEIVE_MESSAGE = "receiveMessage";
    public static final String INCOMING_CALL = "incomingCall";
    public static final String CALLEE_ACK = "calleeAck";
    public static final String HANG_UP = "hangUp";
    public static final String ONLINE_ACK = "onlineAck";
    public static final String AVCHAT_STATE = "avchatState";

    static final int BAD_LOGIN = 302;
    static final int NOT_ALLOWED = 403;
    static final int NOT_FOUND = 404;
    static final int ROOM_EXISTS = 417;
    static final int ALREADY_MEMBER = 809;
    static final int NO_LOCAL_AUDIO = -1;

    /** Call states: an incoming call not yet taken, this app's call not yet answered, a call in progress, a call over. */
    static final String RINGING = "ringing";
    static final String CALLING = "calling";
    static final String ACTIVE = "active";
    static final String ENDED = "ended";

    public static AVChatParameters parameters;
    public static boolean speakerOn;
    public static boolean localAudioMuted;
    public static boolean audienceRole;
    static Context context;
    static boolean notificationOn;
    static String account;
    static int kickedClientType;
    static boolean rtcEnabled;
    static long nextId;
    static long currentChatId;
    static String currentRoom;
    static long recordingChat;
    static long recordingSince;
    static final Map<String, List<Object>> observers = new HashMap<>();
    static final List<IMMessage> sentMessages = new ArrayList<>();
    static final Map<String, TeamRecord> teams = new LinkedHashMap<>();
    static final Map<Long, Call> calls = new HashMap<>();
    static final Map<String, Room> rooms = new HashMap<>();

    static {
        start(null);
    }

    private NimService() {
    }

    static void start(Context appContext) {
        context = appContext;
        parameters = null;
        speakerOn = localAudioMuted = audienceRole = rtcEnabled = false;
        notificationOn = true;
        account = currentRoom = null;
        kickedClientType = 0;
        nextId = 1000;
        currentChatId = 0;
        recordingSince = -1;
        observers.clear();
        sentMessages.clear();
        teams.clear();
        calls.clear();
        rooms.clear();
    }

    // ---- delivery on the main thread

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    interface Delivery {
        void to(Object observer);
    }

    interface StateEvent {
        void to(AVChatStateObserver observer);
    }

    public static void observe(String topic, Object observer, boolean register) {
        List<Object> list = observers.get(topic);
        if (list == null) {
            list = new ArrayList<>();
            observers.put(topic, list);
        }
        list.remove(observer);
        if (register) {
            list.add(observer);
        }
    }

    /** Each observer registered when the event is delivered gets it. */
    private static void deliver(final String topic, final Delivery delivery) {
        post(() -> {
            List<Object> list = observers.get(topic);
            if (list == null) {
                return;
            }
            for (Object observer : new ArrayList<>(list)) {
                if (list.contains(observer)) {
                    delivery.to(observer);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    static void fire(String topic, final Object event) {
        deliver(topic, observer -> ((Observer<Object>) observer).onEvent(event));
    }

    static void fireState(final StateEvent event) {
        deliver(AVCHAT_STATE, observer -> event.to((AVChatStateObserver) observer));
    }

    /** The answer to a request: code 0 is success with the value, any other code a failure. */
    static final class Answer<T> implements AbortableFuture<T> {
        private final T value;
        private final int code;

        Answer(T value, int code) {
            this.value = value;
            this.code = code;
        }

        @Override
        public void setCallback(final RequestCallback<T> callback) {
            if (callback != null) {
                post(() -> {
                    if (code == 0) {
                        callback.onSuccess(value);
                    } else {
                        callback.onFailed(code);
                    }
                });
            }
        }
    }

    private static <T> void answer(final AVChatCallback<T> callback, final T value, final int code) {
        if (callback != null) {
            post(() -> {
                if (code == 0) {
                    callback.onSuccess(value);
                } else {
                    callback.onFailed(code);
                }
            });
        }
    }

    // ---- login

    public static AbortableFuture<LoginInfo> login(LoginInfo info) {
        if (info == null || TextUtils.isEmpty(info.getAccount()) || TextUtils.isEmpty(info.getToken())) {
            return new Answer<>(null, BAD_LOGIN);
        }
        account = info.getAccount();
        fire(ONLINE_STATUS, StatusCode.LOGINED);
        return new Answer<>(info, 0);
    }

    public static void logout() {
        account = null;
    }

    public static int kickedClientType() {
        return kickedClientType;
    }

    // ---- messages

    public static InvocationFuture<Void> sendMessage(IMMessage message) {
        int code = account == null ? NOT_ALLOWED : 0;
        if (code == 0 && message.getSessionType() == SessionTypeEnum.Team) {
            TeamRecord team = teams.get(message.getSessionId());
            code = team == null ? NOT_FOUND : team.members.contains(account) ? 0 : NOT_ALLOWED;
        }
        if (code == 0) {
            sentMessages.add(message);
        }
        return new Answer<>(null, code);
    }

    // ---- teams

    static final class TeamRecord {
        final Team team = new Team(String.valueOf(++nextId));
        final String owner;
        final Set<String> members = new LinkedHashSet<>();

        TeamRecord(String owner) {
            this.owner = owner;
            members.add(owner);
            teams.put(team.getId(), this);
        }
    }

    public static InvocationFuture<CreateTeamResult> createTeam(List<String> members) {
        if (account == null) {
            return new Answer<>(null, NOT_ALLOWED);
        }
        TeamRecord team = new TeamRecord(account);
        if (members != null) {
            team.members.addAll(members);
        }
        return new Answer<>(new CreateTeamResult(team.team), 0);
    }

    public static InvocationFuture<List<Team>> queryTeamList() {
        List<Team> list = new ArrayList<>();
        for (TeamRecord team : teams.values()) {
            if (team.members.contains(account)) {
                list.add(team.team);
            }
        }
        return new Answer<>(list, account == null ? NOT_ALLOWED : 0);
    }

    public static InvocationFuture<Void> dismissTeam(String teamId) {
        TeamRecord team = teams.get(teamId);
        int code = team == null ? NOT_FOUND : team.owner.equals(account) ? 0 : NOT_ALLOWED;
        if (code == 0) {
            teams.remove(teamId);
        }
        return new Answer<>(null, code);
    }

    public static InvocationFuture<Team> applyJoinTeam(String teamId) {
        TeamRecord team = teams.get(teamId);
        int code = team == null ? NOT_FOUND : account == null ? NOT_ALLOWED
                : team.members.add(account) ? 0 : ALREADY_MEMBER;
        return new Answer<>(team == null ? null : team.team, code);
    }

    /** The owner cannot quit; it dismisses the team. */
    public static InvocationFuture<Void> quitTeam(String teamId) {
        TeamRecord team = teams.get(teamId);
        int code = team == null ? NOT_FOUND
                : account == null || account.equals(team.owner) || !team.members.remove(account) ? NOT_ALLOWED : 0;
        return new Answer<>(null, code);
    }

    /** Answers with the accounts added. */
    public static InvocationFuture<List<String>> addMembers(String teamId, List<String> accounts) {
        TeamRecord team = teams.get(teamId);
        if (team == null || !team.members.contains(account)) {
            return new Answer<>(null, team == null ? NOT_FOUND : NOT_ALLOWED);
        }
        List<String> added = new ArrayList<>();
        for (String member : accounts) {
            if (team.members.add(member)) {
                added.add(member);
            }
        }
        return new Answer<>(added, added.isEmpty() ? ALREADY_MEMBER : 0);
    }

    // ---- calls

    static final class Call {
        final AVChatData data;
        final List<Byte> commands = new ArrayList<>();
        String state;

        Call(String peer, String extra, AVChatType type, String state) {
            data = new AVChatData(peer, ++nextId, extra, type);
            this.state = state;
            calls.put(data.getChatId(), this);
        }
    }

    public static void rtc(boolean enabled) {
        rtcEnabled = enabled;
    }

    public static void call(String peer, AVChatType type, String extra, AVChatCallback<AVChatData> callback) {
        int code = !rtcEnabled ? NO_LOCAL_AUDIO : account == null ? NOT_ALLOWED : 0;
        AVChatData data = null;
        if (code == 0) {
            data = new Call(peer, extra, type, CALLING).data;
            currentChatId = data.getChatId();
        }
        answer(callback, data, code);
    }

    public static void accept(long chatId, AVChatCallback<Void> callback) {
        final Call call = calls.get(chatId);
        int code = call == null || !RINGING.equals(call.state) ? NOT_FOUND : !rtcEnabled ? NO_LOCAL_AUDIO : 0;
        answer(callback, null, code);
        if (code == 0) {
            call.state = ACTIVE;
            currentChatId = chatId;
            fireState(AVChatStateObserver::onCallEstablished);
            fireState(observer -> observer.onUserJoined(call.data.getAccount()));
        }
    }

    public static void hangUp(long chatId, AVChatCallback<Void> callback) {
        Call call = calls.get(chatId);
        if (call != null) {
            end(call);
        }
        answer(callback, null, call == null ? NOT_FOUND : 0);
    }

    static void end(Call call) {
        call.state = ENDED;
        if (currentChatId == call.data.getChatId()) {
            currentChatId = 0;
        }
    }

    public static void controlCommand(long chatId, byte command, AVChatCallback<Void> callback) {
        Call call = calls.get(chatId);
        if (call != null) {
            call.commands.add(command);
        }
        answer(callback, null, call == null ? NOT_FOUND : 0);
    }

    public static long currentChatId() {
        return currentChatId;
    }

    // ---- rooms

    static final class Room {
        final long chatId = ++nextId;
        final String extra;
        final Set<String> members = new LinkedHashSet<>();

        Room(String extra) {
            this.extra = extra;
        }
    }

    public static void createRoom(String roomName, String extra, AVChatCallback<AVChatChannelInfo> callback) {
        int code = account == null ? NOT_ALLOWED : rooms.containsKey(roomName) ? ROOM_EXISTS : 0;
        if (code == 0) {
            rooms.put(roomName, new Room(extra));
        }
        answer(callback, code == 0 ? new AVChatChannelInfo() : null, code);
    }

    /** Reports onJoinedChannel, then onUserJoined for each member already in the room. */
    public static void joinRoom(String roomName, AVChatType type, AVChatCallback<AVChatData> callback) {
        Room room = rooms.get(roomName);
        int code = !rtcEnabled ? NO_LOCAL_AUDIO : account == null ? NOT_ALLOWED : room == null ? NOT_FOUND : 0;
        if (code != 0) {
            answer(callback, null, code);
            return;
        }
        room.members.add(account);
        currentRoom = roomName;
        currentChatId = room.chatId;
        answer(callback, new AVChatData(account, room.chatId, room.extra, type), 0);
        fireState(observer -> observer.onJoinedChannel(200, null, null, 0));
        for (final String member : room.members) {
            if (!member.equals(account)) {
                fireState(observer -> observer.onUserJoined(member));
            }
        }
    }

    public static void leaveRoom(String roomName, AVChatCallback<Void> callback) {
        Room room = rooms.get(roomName);
        if (room != null) {
            room.members.remove(account);
        }
        if (roomName != null && roomName.equals(currentRoom)) {
            currentRoom = null;
            currentChatId = 0;
        }
        answer(callback, null, room == null ? NOT_FOUND : 0);
    }

    /** Only a room member has a role to change. */
    public static boolean audienceRole(boolean audience) {
        if (currentRoom == null) {
            return false;
        }
        audienceRole = audience;
        return true;
    }

    // ---- recording

    /** Records the current call or room; false when there is none or a recording runs already. */
    public static boolean startRecording() {
        if (currentChatId == 0 || context == null || recordingSince >= 0) {
            return false;
        }
        recordingChat = currentChatId;
        recordingSince = SystemClock.elapsedRealtime();
        return true;
    }

    /** Writes the recording (a silent AAC file of its length) and reports its path. */
    public static void stopRecording() {
        if (recordingSince < 0) {
            return;
        }
        long length = SystemClock.elapsedRealtime() - recordingSince;
        recordingSince = -1;
        try {
            final File file = newAudioFile(context, recordingChat + "_" + System.currentTimeMillis());
            writeSilentAac(file, length);
            fireState(observer -> observer.onAudioRecordingCompletion(file.getAbsolutePath()));
        } catch (IOException e) {
            // No file was written, so there is nothing to report.
        }
    }

    /** A new empty file <files dir>/nim_audio/<name>_<unique>.aac. */
    public static File newAudioFile(Context context, String name) throws IOException {
        File dir = new File(context.getFilesDir(), "nim_audio");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot make " + dir);
        }
        return File.createTempFile(name + "_", ".aac", dir);
    }

    /**
     * Writes millis of silence as AAC-LC in ADTS frames: mono, 16 kHz, 1024 samples (64 ms) a
     * frame, at least one frame. Each frame is a 7-byte header without CRC (frame length 11) and
     * a raw data block of one channel element with no scale factor bands, then the end element.
     */
    public static void writeSilentAac(File file, long millis) throws IOException {
        byte[] frame = {(byte) 0xFF, (byte) 0xF1, 0x60, 0x40, 0x01, 0x7F, (byte) 0xFC, 0x00, 0x00, 0x00, 0x07};
        long frames = Math.max(1, (millis + 63) / 64);
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            for (long i = 0; i < frames; i++) {
                out.write(frame);
            }
        }
    }
}
