// Stand-in for MobSDK's MobSDK entry class: keeps the application context for the Mob stand-ins
// (MobLink, ShareSDK); there is no Mob server behind it.
package com.mob;

import android.content.Context;

public class MobSDK {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
