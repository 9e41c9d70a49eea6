/*
 * Runs the audio half of a one-to-one call through the NIM AVChat SDK. An outgoing call rings,
 * arms a 60 second no-answer timer and dials, while an incoming call is only recorded and rings.
 * Once the call is answered it sends the caller's info as a text message. hangUp() ends the call.
 * callData must be set, either by a successful dial or by handleIncomingCall(), before hangUp()
 * does anything beyond clearing the timer, and the hungUp flag lets it act at most once. UI state
 * changes go through the shared CallScreenController.
 */
package com.evtenia.dingdinglaoshi.call;

import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.AVChatSoundPlayer;
import com.evtenia.dingdinglaoshi.utils.CallStateEnum;
import com.evtenia.dingdinglaoshi.utils.ChatStateManager;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import java.util.Map;

public class AudioCallController {
    private CallScreenController callView;
    private final static Class LOG_TAG = AudioCallController.class;
    /**
     * Null until call2() succeeds or handleIncomingCall() runs; hangUp() skips the SDK teardown
     * while it is null.
     */
    private AVChatData callData;
    private AVChatParameters avChatParameters;
    private String peerAccount;
    private String drawingId;
    private boolean hungUp = false;  // 是否已挂断
    private boolean waitingForAnswer = false;  // 是否等待回复
    /**
     * Posts the no-answer timeout; endCall() sets it to null, after which startCall() schedules no
     * timeout and the null checks skip removal.
     */
    private Handler timeoutHandler = new Handler(Looper.getMainLooper()); // 计时


    public AudioCallController(CallScreenController ui) {
        this.callView = ui;
        avChatParameters = new AVChatParameters();
        //设置音频回调是否打开邻近传感器等功能
        avChatParameters.setBoolean(AVChatParameters.KEY_AUDIO_CALL_PROXIMITY, false);

        // Both echo cancelling and noise suppression are set to prefer the platform's built-in
        // audio effects.
        avChatParameters.setString(AVChatParameters.KEY_AUDIO_EFFECT_ACOUSTIC_ECHO_CANCELER, "audio_effect_mode_platform_builtin_priority");
        avChatParameters.setString(AVChatParameters.KEY_AUDIO_EFFECT_NOISE_SUPPRESSOR, "audio_effect_mode_platform_builtin_priority");
        // The shared chatting flag is raised as soon as a controller exists; nothing in this class
        // clears it.
        ChatStateManager.getInstance().setChatting(true);
    }

    /**
     * 主动拨打电话
     */
    public void startCall(String account, final String drawingId) {
        // After 60000 ms (60 s) with no answer, the task plays the no-response tone, reports the
        // missed call and tells the view the call is invalid; rejectCall(), hangUp() and endCall()
        // cancel it.
        if (timeoutHandler != null) {
            waitingForAnswer = true;
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AVChatSoundPlayer.getInstance().stop();
                    AVChatSoundPlayer.getInstance().play(AVChatSoundPlayer.RingerTypeEnum.NO_RESPONSE);
                    waitingForAnswer = false;
                    ToastUtils.showToast("对方未接听");
                    reportCallInfo();
                    callView.onCallInvalid();
                }
            }, 60000);
        }
        AVChatSoundPlayer.getInstance().play(AVChatSoundPlayer.RingerTypeEnum.RING);

        peerAccount = account;
        this.drawingId = drawingId;
        AVChatNotifyOption notifyOption = new AVChatNotifyOption();
        // The callee gets the caller's user info as JSON in the call notification;
        // sendTextMessage() later sends the same payload as a chat message.
        notifyOption.extendMessage = GsonUtils.toJson(
                UserPrefs.getInstance().buildSimpleUserInfo(drawingId, false));
        // RTC is enabled and the parameters applied before dialing; hangUp() later calls
        // disableRtc().
        AVChatManager.getInstance().enableRtc();
        AVChatManager.getInstance().setParameters(avChatParameters);
        AVChatManager.getInstance().call2(account, AVChatType.AUDIO, notifyOption, new AVChatCallback<AVChatData>() {

            @Override
            public void onSuccess(AVChatData data) {
                Logger.logDebug(LOG_TAG, "avChat call success");
                // Only a successful dial stores the call data, so hanging up before this callback
                // fires skips hangUp2().
                callData = data;
            }

            @Override
            public void onFailed(int code) {
                Logger.logDebug(LOG_TAG, "avChat call failed code->" + code);
                AVChatSoundPlayer.getInstance().stop();
                // Code 403 gets its own permission message; every other failure code shows the
                // generic call-failure text.
                if (code == 403) {
                    ToastUtils.showToast(R.string.no_permission_option);
                } else {
                    ToastUtils.showToast(R.string.call_fail);
                }
                callView.onCallInvalid();
            }

            @Override
            public void onException(Throwable exception) {
                Logger.logDebug(LOG_TAG, "avChat call onException->" + exception);
                ToastUtils.showToast(R.string.call_fail);
                AVChatSoundPlayer.getInstance().stop();
                callView.onCallInvalid();
            }
        });
        // The state is set right after the dial is dispatched, without waiting for the SDK
        // callback.
        updateState(CallStateEnum.INCOMMING);
    }

    /**
     * Forwards a call state to the view; the view decides what each state shows.
     */
    private void updateState(CallStateEnum stateEnum) {
        callView.handleCallState(stateEnum);
    }

    /**
     * The callers shown pass 2 (cancelCall), 19 (endCall) or 20 (the wait-screen close
     * confirmation), so each of them reaches hangUp2().
     */
    public void hangUp(final int type) {
        waitingForAnswer = false;
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        if (callData != null) {
            Logger.logError("avChatData info = " + callData.getAccount());
            // hungUp is never reset, so a controller tears a call down at most once; later calls
            // only clear the timer.
            if (!hungUp) {
                hungUp = true;
                // Type 19 leaves the sound player running; every other type stops it first.
                if (type != 19) {
                    AVChatSoundPlayer.getInstance().stop();
                }
                if (type == 2 || type == 19 || type == 20) {
                    if (callData != null) {
                        AVChatManager.getInstance().hangUp2(callData.getChatId(), new AVChatCallback<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Logger.logError("TAG", "hangup success");
                            }
                            @Override
                            public void onFailed(int i) {
                                Logger.logError(LOG_TAG, "hangup onFailed->" + i);
                            }
                            @Override
                            public void onException(Throwable throwable) {
                                Logger.logError(LOG_TAG, "hangup onException->" + throwable);
                            }
                        });
                    }
                }
                // RTC is disabled and the view's timer stopped whatever the type and whatever the
                // SDK hang-up result.
                AVChatManager.getInstance().disableRtc();
                callView.stopTimer();
            }
        }
    }

    /**
     * Runs when the peer answers. It switches the view to the AUDIO state, starts the call timer,
     * sends the info message and cancels the no-answer timeout.
     */
    public void rejectCall() {
        updateState(CallStateEnum.AUDIO);
        callView.startTimer();
        sendTextMessage();
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        waitingForAnswer = false;
    }

    /**
     * Sends a P2P text to peerAccount whose body is the caller's user info as JSON; the result is
     * only logged.
     */
    private void sendTextMessage() {
        IMMessage textMessage = MessageBuilder.createTextMessage(peerAccount, SessionTypeEnum.P2P, GsonUtils.toJson(
                UserPrefs.getInstance().buildSimpleUserInfo(drawingId, false)));
        Logger.logError(GsonUtils.toJson(
                UserPrefs.getInstance().buildSimpleUserInfo(drawingId, false)));
        NIMClient.getService(MsgService.class).sendMessage(textMessage, true).setCallback(new RequestCallback() {
            @Override
            public void onSuccess(Object o) {
                Logger.logError("send message success");
            }

            @Override
            public void onFailed(int i) {
                Logger.logError("send message onFailed code = " + i);
            }

            @Override
            public void onException(Throwable throwable) {
                Logger.logError("send message exception");
            }
        });
    }

    public void cancelCall() {
        hangUp(2);
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        waitingForAnswer = false;

    }

    public void endCall() {
        hangUp(19);
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
        waitingForAnswer = false;
    }

    /**
     * Storing the SDK's call data here lets hangUp() end an incoming call without any dial step.
     */
    public void handleIncomingCall(AVChatData avChatData) {
        this.callData = avChatData;
        this.peerAccount = avChatData.getAccount();
        AVChatSoundPlayer.getInstance().play(AVChatSoundPlayer.RingerTypeEnum.RING);
        updateState(CallStateEnum.AUDIO);
    }

    /**
     *  未在等待接听时取消呼叫
     */
    public void cancelUnanswered() {
        // cancelCall() runs only when waitingForAnswer is already false, that is after an answer,
        // a timeout or an earlier hang-up.
        if (!waitingForAnswer) {
            waitingForAnswer = false;
            cancelCall();
        }
    }

    /**
     * Adds the drawing and teacher ids to the login parameter map and sends them to the
     * not-answered endpoint with no callback; the no-answer timeout calls it.
     */
    public void reportCallInfo() {
        Map<String, String> parameters = UserPrefs.getInstance().getLoginParams();
        parameters.put("drawing_id", drawingId);
        parameters.put("teacher_id", peerAccount);
        UploadService.getInstance().sendRequest(ApiUrls.NOT_ANSWER_RECORD, parameters, null);
    }
}
