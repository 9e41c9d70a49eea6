// Stand-in for ShareSDK's Platform (a third-party app used to share and to sign in, e.g. WeChat,
// QQ): a plain stand-in with no platform server. The client counts as valid when its app is
// installed; sharing hands the content to that app; a sign-in waits for the answer that the
// platform's user gives, which reaches the app only through ShareSDK.answerSignIn (tests only).
package cn.sharesdk.framework;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.mob.MobSDK;

import java.util.HashMap;
import java.util.UUID;

public abstract class Platform {
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;
    public static final int SHARE_WEBPAGE = 4;

    private final String name;
    private final String clientPackage;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;
    private boolean signInPending;

    protected Platform(String name, String clientPackage) {
        this.name = name;
        this.clientPackage = clientPackage;
    }

    public String getName() {
        return name;
    }

    /** Whether to skip the client's single sign-on; this stand-in signs in through the client only. */
    public void SSOSetting(boolean disable) {
    }

    public boolean isClientValid() {
        Context context = MobSDK.getContext();
        if (context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(clientPackage, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isAuthValid() {
        return db.token != null && db.userId != null;
    }

    public PlatformDb getDb() {
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** Asks the client for the signed-in user; the answer comes back through the listener. */
    public void showUser(String account) {
        if (!isClientValid()) {
            if (listener != null) {
                listener.onError(this, ACTION_USER_INFOR, new IllegalStateException(name + " client not installed"));
            }
            return;
        }
        signInPending = true;
    }

    void answerSignIn(String userId, String userName, String userIcon) {
        if (!signInPending) {
            return;
        }
        signInPending = false;
        if (userId == null) {
            if (listener != null) {
                listener.onCancel(this, ACTION_USER_INFOR);
            }
            return;
        }
        db.token = UUID.randomUUID().toString();
        db.userId = userId;
        db.userName = userName;
        db.userIcon = userIcon;
        HashMap<String, Object> user = new HashMap<>();
        user.put("id", userId);
        user.put("nickname", userName);
        user.put("icon", userIcon);
        if (listener != null) {
            listener.onComplete(this, ACTION_USER_INFOR, user);
        }
    }

    /** Hands the content to the platform's app; fails when that app is not installed. */
    public void share(Context context, ShareParams params, PlatformActionListener callback) {
        if (!isClientValid()) {
            if (callback != null) {
                callback.onError(this, ACTION_SHARE, new IllegalStateException(name + " client not installed"));
            }
            return;
        }
        StringBuilder text = new StringBuilder();
        for (String part : new String[]{params.title, params.text, params.url}) {
            if (part != null && !part.isEmpty()) {
                text.append(text.length() > 0 ? "\n" : "").append(part);
            }
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.setPackage(clientPackage);
        send.putExtra(Intent.EXTRA_SUBJECT, params.title);
        send.putExtra(Intent.EXTRA_TEXT, text.toString());
        if (!(context instanceof android.app.Activity)) {
            send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(send);
        } catch (RuntimeException e) {
            if (callback != null) {
                callback.onError(this, ACTION_SHARE, e);
            }
            return;
        }
        if (callback != null) {
            callback.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
        }
    }

    public static class ShareParams {
        String title;
        String text;
        String url;
        String imageUrl;
        int shareType;

        public ShareParams(String title, String text, String url) {
            this.title = title;
            this.text = text;
            this.url = url;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }
    }
}
