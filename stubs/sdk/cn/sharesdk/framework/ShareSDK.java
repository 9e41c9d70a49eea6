// Stand-in for ShareSDK's entry class: hands out the platforms (WeChat, QQ) of the share and
// sign-in stand-in. answerSignIn is the stand-in's own entry point for what the platform's user
// does in its app, used only by tests.
package cn.sharesdk.framework;

import android.app.Activity;

import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {
    private static final Map<String, Platform> platforms = new HashMap<>();
    private static Activity activity;

    public static synchronized Platform getPlatform(String name) {
        Platform platform = platforms.get(name);
        if (platform == null) {
            if (Wechat.NAME.equals(name)) {
                platform = new Wechat();
            } else if (QQ.NAME.equals(name)) {
                platform = new QQ();
            } else {
                return null;
            }
            platforms.put(name, platform);
        }
        return platform;
    }

    public static void setActivity(Activity act) {
        activity = act;
    }

    /** Test entry point: the user answers a pending sign-in; a null userId declines it. */
    public static void answerSignIn(String platformName, String userId, String userName, String userIcon) {
        Platform platform = getPlatform(platformName);
        if (platform != null) {
            platform.answerSignIn(userId, userName, userIcon);
        }
    }
}
