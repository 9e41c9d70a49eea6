/*
 * Stand-in for the NIM SDK's NIMClient (see NimService): init starts the service afresh with the
 * application context and logs in with the LoginInfo given, if any; getService hands out the
 * stand-in's services; toggleNotification keeps the flag (the stand-in shows no notifications).
 */
package com.netease.nimlib.sdk;

import android.content.Context;

import com.netease.nimlib.sdk.auth.LoginInfo;

import java.util.HashMap;
import java.util.Map;

public class NIMClient {

    private static final Map<Class<?>, Object> services = new HashMap<>();

    public static void init(Context context, LoginInfo info, SDKOptions options) {
        NimService.start(context.getApplicationContext());
        if (info != null) {
            NimService.login(info);
        }
    }

    public static synchronized <T> T getService(Class<T> clazz) {
        Object service = services.get(clazz);
        if (service == null) {
            try {
                service = clazz.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("no NIM service " + clazz.getName(), e);
            }
            services.put(clazz, service);
        }
        return clazz.cast(service);
    }

    public static void toggleNotification(boolean on) {
        NimService.notificationOn = on;
    }
}
