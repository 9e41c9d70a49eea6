/*
 * Drives an audio chat room for a live class through the NIM SDK. joinTeamRoom first joins the
 * team, then joinRoom enables RTC and enters the audio room. A failure in either step shows a
 * toast and calls the UI's onRoomError. setAudienceRole and switchToAudience toggle whether the
 * local user speaks. release leaves the room and then quits the team stored by joinTeamRoom, and
 * an isClosed flag makes the leave happen at most once per instance.
 */
package com.evtenia.dingdinglaoshi.live;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.model.Team;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.utils.ChatStateManager;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;

public class AvChatRoomManager
{

    private static final Class TAG = AvChatRoomManager.class;

    /**
     * UI side that is told about room errors, leaving and the switch to audience, both from SDK
     * callbacks and from direct calls.
     */
    private AvChatRoomUi listener;

    private String roomName;

    private String teamId;

    private AVChatData chatData;

    private AVChatParameters params;

    /**
     * Set once leaveRoom has run; after that, later leaveRoom calls do nothing.
     */
    private boolean isClosed = false;


    /**
     * Turns off proximity handling for audio calls in the parameters that joinRoom will apply, and
     * marks the app as chatting in ChatStateManager.
     */
    public AvChatRoomManager(AvChatRoomUi listener)
    {
        this.listener = listener;

        this.params = new AVChatParameters();
        this.params.setBoolean(AVChatParameters.KEY_AUDIO_CALL_PROXIMITY, false);
        ChatStateManager.getInstance().setChatting(true);
    }

    public void release()
    {
        // The room is left before the team is quit, the reverse of the join order.
        leaveRoom();

        quitTeam();
    }


    public void joinRoom(String roomName)
    {
        this.roomName = roomName;

        // RTC is enabled and the parameters, including the role value of 1, are set before
        // joinRoom2 so they apply to this join.
        AVChatManager.getInstance().enableRtc();

        params.setInteger(AVChatParameters.KEY_SESSION_MULTI_MODE_USER_ROLE, 1);
        AVChatManager.getInstance().setParameters(params);

        AVChatManager.getInstance().joinRoom2(roomName, AVChatType.AUDIO, new AVChatCallback<AVChatData>()
        {
            @Override
            public void onSuccess(AVChatData data)
            {
                handleSuccess(data);
            }

            public void handleSuccess(AVChatData data)
            {
                // Only the session data is kept; no UI callback fires on success.
                chatData = data;
            }

            @Override
            public void onFailed(int code)
            {
                // A code of -1 gets the local-audio failure message, and every other code gets the
                // generic join error. Both paths end in onRoomError.
                if (code == -1)
                {
                    ToastUtils.showToast(R.string.start_local_audio_fail);
                }
                else
                {
                    ToastUtils.showToast(R.string.join_live_error);
                }
                Logger.logError(TAG, "accept onFailed->" + code);
                listener.onRoomError();
            }

            @Override
            public void onException(Throwable exception)
            {
                if (exception != null)
                {
                    Logger.logError(AvChatRoomManager.TAG, exception.getMessage());
                }
                ToastUtils.showToast(R.string.join_live_error);
                listener.onRoomError();
            }
        });


    }

    /**
     * A powerOn of true asks to leave the audience role so the user can speak; false asks to enter
     * it. Unmuting comes first, so a speaker who was muted is heard.
     */
    public void setAudienceRole(boolean powerOn)
    {
        if (powerOn && AVChatManager.getInstance().isLocalAudioMuted())
        {
            AVChatManager.getInstance().muteLocalAudio(false);
        }

        try
        {
            boolean success = AVChatManager.getInstance().enableAudienceRole(powerOn ? false : true);
            // If entering the audience role fails and the SDK still reports a non-audience role,
            // local audio is muted instead, so the user stays silent.
            if (!success && !powerOn && !AVChatManager.getInstance().isAudienceRole())
            {
                AVChatManager.getInstance().muteLocalAudio(true);
            }
            Logger.logError("changeRole " + success);
        }
        catch (Exception e)
        {
            ThrowableExtension.printStackTrace(e);
        }
    }


    /**
     * The UI is called after the role change is attempted, whether or not the change succeeded.
     */
    public void switchToAudience()
    {
        setAudienceRole(false);
        listener.onSwitchedToAudience();
    }


    public void leaveRoom()
    {
        // Guards against a second leave, such as release being called after an earlier leaveRoom.
        if (!isClosed)
        {
            // The UI hears of the leave before the SDK calls, which may throw.
            listener.onLeaveRoom();
            try
            {
                AVChatManager.getInstance().leaveRoom2(roomName, null);
                // disable rtc来释放一些引擎的资源
                AVChatManager.getInstance().disableRtc();
            }
            catch (Exception e)
            {
                if (Logger.enabled)
                {
                    if (e != null)
                    {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }
            // Set even when the SDK calls threw, so a failed leave is not retried.
            isClosed = true;
        }
    }

    public void joinTeamRoom(String roomName, String teamId)
    {
        // Kept for quitTeam, which release calls later.
        this.teamId = teamId;
        // Applies to join the team with a null postscript. The room is joined only from the
        // callbacks, once membership is settled.
        NIMClient.getService(TeamService.class).applyJoinTeam(teamId, null).setCallback(new RequestCallback<Team>()
        {
            @Override
            public void onSuccess(Team param)
            {
                handleJoinResult(param);
            }

            public void handleJoinResult(Team param)
            {
                joinRoom(roomName);
                Logger.logError("加群成功");
            }

            @Override
            public void onFailed(int code)
            {
                // These three codes still go on to joinRoom, and the log message treats them as
                // already being a member. Any other code is a room error.
                if (code == 808 || code == 809 || code == 805)
                {
                    Logger.logError("已经在群里了哦" + code);
                    joinRoom(roomName);

                }
                else
                {
                    Logger.logError("加群失败 code = " + code);
                    ToastUtils.showToast(R.string.join_live_error);
                    listener.onRoomError();
                }
            }

            @Override
            public void onException(Throwable exception)
            {
                Logger.logError("加群出错 " + exception);
                ToastUtils.showToast(R.string.join_live_error);
                listener.onRoomError();
            }

        });
    }


    /**
     * Results are only logged; no UI callback fires, and release does not wait for them.
     */
    public void quitTeam()
    {
        NIMClient.getService(TeamService.class).quitTeam(teamId).setCallback(new RequestCallback<Void>()
        {
            @Override
            public void onSuccess(Void param)
            {
                handleQuitResult(param);
            }

            public void handleQuitResult(Void param)
            {
                Logger.logError("退出群成功");
            }

            @Override
            public void onFailed(int code)
            {
                Logger.logError("退出群失败code is " + code);
            }

            @Override
            public void onException(Throwable exception)
            {
                Logger.logError("退出群出错 is " + exception.getMessage());
            }

        });
    }
}
