/*
 * Drives one incoming audio call through the NIM AVChatManager. onIncomingCall stores the call
 * data and starts the ringtone. acceptCall turns on RTC, applies the audio parameters built in the
 * constructor and accepts the call. hangUp ends the call. The stored AVChatData and the hangingUp
 * flag make hangUp act at most once per call, and reset clears both so the next call can hang up
 * again. Creating a manager also marks the app as chatting in ChatStateManager.
 */
package com.evtenia.dingdinglaoshi.coach;

import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.utils.AVChatSoundPlayer;
import com.evtenia.dingdinglaoshi.utils.ChatStateManager;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;

public class AudioCallManager{

    private static final Class tagClass = AudioCallManager.class;

    private AVChatData chatData;
    private CoachCallPanel callView;
    /**
     * Set by the first hangUp that gets past the null check; only reset clears it.
     */
    private boolean hangingUp = false;

    public AudioCallManager(CoachCallPanel v){
        this.callView = v;
        // Built once per manager and applied in acceptCall, after RTC is enabled.
        mRtcParameters = new AVChatParameters();
        mRtcParameters.setBoolean(AVChatParameters.KEY_AUDIO_CALL_PROXIMITY, false);
        mRtcParameters.setString(AVChatParameters.KEY_AUDIO_EFFECT_ACOUSTIC_ECHO_CANCELER,
                "audio_effect_mode_platform_builtin_priority");
        mRtcParameters.setString(AVChatParameters.KEY_AUDIO_EFFECT_NOISE_SUPPRESSOR,
                "audio_effect_mode_platform_builtin_priority");
        ChatStateManager.getInstance().setChatting(true);
    }

    private AVChatParameters mRtcParameters;

    /**
     * 通话中，挂断
     */
    public void hangUp(int type) {
        // With no stored call there is nothing to end, so this returns early. This covers calls
        // made before onIncomingCall or after reset. The hangingUp flag is left unset on this
        // path.
        if(chatData == null){
            return;
        }
        Logger.logError("avChatData info = " + chatData.getAccount());

        if(hangingUp){
            return;
        }else{
            hangingUp = true;
        }

        // Type 19 comes from rejectCall and is the only type that skips stopping the sound player.
        if(type != 19) {
            AVChatSoundPlayer.getInstance().stop();
        }

        // Only types 2, 19 and 20 send a hang-up for the chat id. Any other type that gets this
        // far only disables RTC below.
        if((type == 2
                || type == 19
                || type == 20)
                && chatData != null){
            AVChatManager.getInstance().hangUp2(chatData.getChatId(), new AVChatCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Logger.logError("TAG", "hangup success");
                }

                @Override
                public void onFailed(int i) {
                    Logger.logError(tagClass, "hangup onFailed->" + i);
                }

                @Override
                public void onException(Throwable throwable) {
                    Logger.logError(tagClass, "hangup onException->" + throwable);
                }
            });
        }

        // Runs for every type that passes both guards, whether or not hangUp2 was sent.
        AVChatManager.getInstance().disableRtc();
    }

    public void enableSpeaker(){
        AVChatManager.getInstance().setSpeaker(true); // 默认使用扬声器
    }

    public void stopRecordingAndHangUp(){
        // Hangs up first and then stops the SDK audio recording.
        hangUp(2);
        AVChatManager.getInstance().stopAudioRecording();
    }

    public void rejectCall(){
        hangUp(19);
    }

    public void onIncomingCall(AVChatData avChatData){
        this.chatData = avChatData;
        AVChatSoundPlayer.getInstance().play(AVChatSoundPlayer.RingerTypeEnum.RING); // 启动铃声
    }

    /**
     * onIncomingCall must run first; otherwise chatData is null and getChatId throws. Parameters
     * are set after enableRtc and before accept2. The ringtone stops as soon as the request is
     * sent, without waiting for the callback.
     */
    public void acceptCall(){
        AVChatManager.getInstance().enableRtc();
        AVChatManager.getInstance().setParameters(mRtcParameters);
        AVChatManager.getInstance().accept2(chatData.getChatId(), new AVChatCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Logger.logInfo(tagClass, "accept success");
            }

            @Override
            public void onFailed(int code) {
                // A code of -1 gets the message about starting local audio; every other failure
                // code gets the general connection message.
                if (code == -1) {
                    ToastUtils.showToast(R.string.start_local_audio_fail);
                } else {
                    ToastUtils.showToast(R.string.audio_connect_fail);
                }
                Logger.logError(tagClass, "accept onFailed->" + code);
            }

            @Override
            public void onException(Throwable throwable) {
                Logger.logDebug(tagClass, "accept exception->" + throwable);
            }
        });
        AVChatSoundPlayer.getInstance().stop();
    }

    public void endCall(){
        stopRecordingAndHangUp();//停止录音并挂断
    }

    /**
     * Clearing both fields lets a later call's hangUp and acceptCall work with fresh call data.
     */
    public void reset(){
        hangingUp = false;
        chatData = null;
    }
}
