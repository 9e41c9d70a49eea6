/*
 * Sets up a multi-person audio room through the NetEase NIM AVChat SDK and pairs it with an
 * advanced team, both keyed by the lesson id. createRoom starts an asynchronous chain: create the
 * room (or reuse it on code 417), join it as audio, then create the team. Only after team creation
 * succeeds does it call RoomListener.onSuccess and store roomId and teamId. leaveRoom, quitTeam
 * and addMember read those two fields, so they depend on that chain having finished. exit chains
 * leaving and quitting, and stopRoom is the cleanup used when team creation fails.
 */
package com.evtenia.dingdinglaoshi.live2;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatChannelInfo;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.constant.TeamBeInviteModeEnum;
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum;
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;
import com.netease.nimlib.sdk.team.constant.VerifyTypeEnum;
import com.netease.nimlib.sdk.team.model.CreateTeamResult;
import com.evtenia.dingdinglaoshi.bean.OutlineInfo;
import com.evtenia.dingdinglaoshi.utils.ChatStateManager;
import com.evtenia.dingdinglaoshi.utils.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AudioRoomManager {
    // ---------------------------------------
    // ---------- 必需的变量 ------------------
    // ---------------------------------------
    private static final Class ownerClass = AudioRoomManager.class;
    /**
     * Set only at the end of leaveRoom and never reset, so an instance tears down its room at most
     * once.
     */
    private boolean closed = false;
    /**
     * Used here only to stop the coach timer when the room is left.
     */
    private LiveClassView view;

    /**
     * 创建AVChatParameters
     */
    private AVChatParameters parameters;
    /**
     * Marks the shared ChatStateManager as chatting as soon as the manager is built, before any
     * room is created or joined.
     */
    public AudioRoomManager(LiveClassView view) {
        this.view = view;
        parameters = new AVChatParameters();
        // 听筒
        parameters.setBoolean(AVChatParameters.KEY_AUDIO_CALL_PROXIMITY, false);
        ChatStateManager.getInstance().setChatting(true);
    }

    /**
     * The room is left before the team is quit. quitTeam is not guarded by the closed flag, so
     * calling exit twice sends the quit request twice.
     */
    public void exit() {
        leaveRoom();
        quitTeam();
    }

    /**
     * Unmutes local audio and routes output to the speaker before recording starts. The boolean
     * result is only logged, not returned, and leaveRoom stops the recording.
     */
    public void startRecording() {
        AVChatManager.getInstance().muteLocalAudio(false);
        AVChatManager.getInstance().setSpeaker(true);
        boolean isOK = AVChatManager.getInstance().startAudioRecording();
        Logger.logError("recording is " + isOK);
    }

    /**
     * Leaves by the stored roomId, which is only set once createTeam succeeds. Exceptions from
     * leaving or disabling RTC are swallowed, and their stack trace is printed only when
     * Logger.enabled is on.
     */
    public void leaveRoom() {
        if(!closed){
            view.stopCoachTimer();
            try{
                // 这里是退出房间用leaveRoom2，而不是用leaveRoom
                AVChatManager.getInstance().leaveRoom2(roomId, null);
                AVChatManager.getInstance().disableRtc();
            }catch(Exception e){
                if(Logger.enabled)
                    if(e != null) ThrowableExtension.printStackTrace(e);
            }
            // Outside the try, so recording stops and closed is set even when leaving the room
            // threw.
            AVChatManager.getInstance().stopAudioRecording();
            closed = true;
        }
    }

    /**
     * Uses the teamId stored by createTeam. The outcome is only logged, and the caller gets no
     * callback.
     */
    public void quitTeam() {
        NIMClient.getService(TeamService.class).quitTeam(teamId).setCallback(new RequestCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Logger.logError("退出群成功");
            }

            @Override
            public void onFailed(int i) {
                Logger.logError("退出群失败code is " + i);
            }

            @Override
            public void onException(Throwable throwable) {
                Logger.logError("退出群出错 is " + throwable.getMessage());
            }
        });
    }

    /**
     * ***************************直播间基本方法。创建，关闭，退出等。**************************
     */
    /**
     * 创建房间
     */

    public void createRoom(final OutlineInfo lessonInfo, final RoomListener listener){
        // The room name is the lesson id turned into a string, for example id 42 becomes "42". The
        // same string is used for joinRoom2 and for createTeam, and it is later stored as roomId.
        AVChatManager.getInstance().createRoom(lessonInfo.getId() + "", "", new AVChatCallback<AVChatChannelInfo>() {
            @Override
            public void onSuccess(AVChatChannelInfo avChatChannelInfo) {
                Logger.logError("创建房间成功");
                joinRoom(lessonInfo, listener);
            }
            @Override
            public void onFailed(int code){
                // The failure code is kept as the existing comment says, so both this branch and
                // onSuccess go on to join. Calling createRoom again for the same lesson therefore
                // reuses the room instead of failing.
                if(code == 417){ // 直播间已经存在
                    joinRoom(lessonInfo, listener);
                }else{
                    // Any code other than 417 ends the chain here, and listener may be null.
                    if (listener != null)
                        listener.onFailure();
                }
            }
            @Override
            public void onException(Throwable e) {
                if (listener != null)
                    listener.onFailure();

            }
        });
    }

    /**
     * 加入房间
     */
    private void joinRoom(final OutlineInfo lessonInfo, final RoomListener listener) {
        // RTC is enabled and the role parameter is set before joinRoom2, so both apply to the
        // join. Any exception thrown synchronously while doing so is reported as onFailure.
        try {
            AVChatManager.getInstance().enableRtc();
            AVChatParameters avChatParameters = new AVChatParameters();
            // A fresh parameter object is built and applied here; the one made in the constructor
            // is not used on this path.
            avChatParameters.setInteger(AVChatParameters.KEY_SESSION_MULTI_MODE_USER_ROLE, 0);
            avChatParameters.setBoolean(AVChatParameters.KEY_AUDIO_CALL_PROXIMITY, false);
            AVChatManager.getInstance().setParameters(avChatParameters);
            AVChatManager.getInstance().joinRoom2(lessonInfo.getId() + "", AVChatType.AUDIO, new AVChatCallback<AVChatData>() {
                @Override
                public void onSuccess(AVChatData avChatData) {
                    // The team is created only after joining succeeds, so listener.onSuccess means
                    // the room is joined and the team exists.
                    createTeam(lessonInfo, listener);
                }

                @Override
                public void onFailed(int code) {
                    if (listener != null)
                        listener.onFailure();

                }

                @Override
                public void onException(Throwable e) {
                    if (listener != null)
                        listener.onFailure();
                }
            });

        } catch (Exception e) {
            if (listener != null)
                listener.onFailure();
        }
    }

    /**
     *
     *  ***************************网易云信固定群组操作方法**************************
     */

    private String roomId;
    private String teamId;
    /**
     * Creates an advanced team named after the lesson title. It uses free verification and the
     * NoAuth invite mode, and passes the lesson id string as the third argument.
     */
    private void createTeam(final OutlineInfo lessonInfo, final RoomListener listener) {
        /**
         * 群组类型。 Normal 讨论组,即普通群; Advanced 高级群
         */
        TeamTypeEnum type = TeamTypeEnum.Advanced;
        String teamName = lessonInfo.getTitle();
        HashMap<TeamFieldEnum, Serializable> fields = new HashMap<>();
        fields.put(TeamFieldEnum.Name, teamName); // 设置群名
        fields.put(TeamFieldEnum.VerifyType, VerifyTypeEnum.Free);
        fields.put(TeamFieldEnum.BeInviteMode, TeamBeInviteModeEnum.NoAuth);
        // 创建群聊
        NIMClient.getService(TeamService.class).createTeam(fields, type, lessonInfo.getId() + "", null)
                .setCallback(new RequestCallback<CreateTeamResult>() {
                    @Override
                    public void onSuccess(CreateTeamResult createTeamResult) {
                        // A successful call that returns no team is reported to the listener as a
                        // failure.
                        if(createTeamResult.getTeam() == null){
                            if (listener != null)
                                listener.onFailure();
                        }else{
                            // The listener is told before roomId and teamId are assigned. Until
                            // this branch runs, both fields are still unset, and leaveRoom,
                            // quitTeam and addMember all read them.
                            if (listener != null)
                                listener.onSuccess(createTeamResult.getTeam().getId());
                            // Same string the room was created and joined with, so leaveRoom later
                            // leaves that room.
                            roomId = lessonInfo.getId() + "";
                            teamId = createTeamResult.getTeam().getId();
                            Logger.logError("创建群组成功");
                        }
                    }

                    @Override
                    public void onFailed(int code) {
                        if (listener != null)
                            listener.onFailure();
                        // roomId is not set yet on this path, so the room is left by the lesson id
                        // passed down through the chain.
                        stopRoom(lessonInfo);
                    }

                    @Override
                    public void onException(Throwable throwable) {
                        if (listener != null)
                            listener.onFailure();
                        stopRoom(lessonInfo);
                    }
                });

    }


    /**
     * Each SDK call sits in its own try, so a failure in one does not skip the next. Errors are
     * ignored. Unlike leaveRoom, it does not touch the closed flag, the coach timer or audio
     * recording.
     */
    public void stopRoom(OutlineInfo lessonInfo) {
        try {
            AVChatManager.getInstance().stopVideoPreview();
        } catch (Exception e) {
        }
        try {
            AVChatManager.getInstance().leaveRoom2(lessonInfo.getId() + "", null);
        } catch (Exception e) {
        }
        try {
            AVChatManager.getInstance().disableRtc();
        } catch (Exception e) {
        }

    }

    /**
     * 解散群
     */
    public void dismissTeam(String teamId){

        // Takes the team id as a parameter, which shadows the field. All three callbacks are
        // empty, so the caller cannot learn whether dismissal worked.
        NIMClient.getService(TeamService.class).dismissTeam(teamId).setCallback(new RequestCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
            }

            @Override
            public void onFailed(int i) {
            }

            @Override
            public void onException(Throwable throwable) {
            }
        });
    }


    /**
     * 将学生加入群
     */
    public void addMember(final String account, final RoomListener liveListener) {
        // Wraps the single account in a list for addMembers. The target is the stored teamId, so
        // this depends on createTeam having succeeded.
        List<String> accounts = new ArrayList<>();
        accounts.add(account);
        NIMClient.getService(TeamService.class).addMembers(teamId, accounts).setCallback(new RequestCallback<List<String>>() {
            @Override
            public void onSuccess(List<String> strings) {
                // Reports success with an empty string rather than a team id.
                if (liveListener != null)
                    liveListener.onSuccess("");
            }

            @Override
            public void onFailed(int i) {
                // Codes 807, 809 and 810 are mapped to success. Any other failure code, and any
                // exception, leaves liveListener without a callback.
                if ((i == 809 || i == 810 || i == 807) && liveListener != null) {  //规整错误码
                    liveListener.onSuccess("");
                }
            }

            @Override
            public void onException(Throwable throwable) {
            }
        });
    }

    /**
     * onSuccess carries the team id when called from createTeam and an empty string when called
     * from addMember. onFailure carries no reason.
     */
    public interface RoomListener {

        public void onSuccess(String teamId);

        public void onFailure();

    }

}
