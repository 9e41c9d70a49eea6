package com.evtenia.dingdinglaoshi.observer;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.evtenia.dingdinglaoshi.MyApplication;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.netease.nimlib.sdk.Observer;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the phone's own calls (ringing, off the hook, idle). The state keeps incoming coaching
 * calls out while the phone is busy; registered observers hear each change, with the
 * TelephonyManager call state, so that a running coaching call can stop its sound.
 */
public class PhoneCallStateObserver {

    public enum PhoneCallStateEnum {
        IDLE,
        RINGING,
        OFFHOOK
    }

    private static PhoneCallStateObserver instance;

    private final List<Observer<Integer>> observers = new ArrayList<>();
    private PhoneCallStateEnum state = PhoneCallStateEnum.IDLE;

    public static synchronized PhoneCallStateObserver getInstance() {
        if (instance == null) {
            instance = new PhoneCallStateObserver();
        }
        return instance;
    }

    private PhoneCallStateObserver() {
        TelephonyManager manager = (TelephonyManager) MyApplication.appContext.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            manager.listen(new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int callState, String phoneNumber) {
                    onPhoneCallStateChanged(callState);
                }
            }, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (SecurityException e) {
            // Without READ_PHONE_STATE the phone counts as idle.
            Logger.logError("PhoneCallStateObserver", "no permission to follow phone calls");
        }
    }

    private void onPhoneCallStateChanged(int callState) {
        if (callState == TelephonyManager.CALL_STATE_RINGING) {
            state = PhoneCallStateEnum.RINGING;
        } else if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
            state = PhoneCallStateEnum.OFFHOOK;
        } else {
            state = PhoneCallStateEnum.IDLE;
        }
        for (Observer<Integer> observer : new ArrayList<>(observers)) {
            observer.onEvent(callState);
        }
    }

    public PhoneCallStateEnum getState() {
        return state;
    }

    public void observePhoneCall(Observer<Integer> observer, boolean register) {
        observers.remove(observer);
        if (register) {
            observers.add(observer);
        }
    }
}
