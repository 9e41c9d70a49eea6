// Stand-in for ShareSDK's OnekeyShare panel: a plain list dialog of the platforms (WeChat, QQ);
// the chosen platform gets the content, after the customize callback, and answers through the
// callback (see cn.sharesdk.framework.Platform: an app that is not installed fails the share).
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

public class OnekeyShare {
    private String title;
    private String titleUrl;
    private String text;
    private String url;
    private boolean ssoDisabled;
    private ShareContentCustomizeCallback customizeCallback;
    private PlatformActionListener callback;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void disableSSOWhenAuthorize() {
        ssoDisabled = true;
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        this.customizeCallback = callback;
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void show(final Context context) {
        // Only WeChat and QQ are offered here, whereas the real OnekeyShare panel lists the
        // platforms configured for ShareSDK in the app.
        final String[] names = {Wechat.NAME, QQ.NAME};
        new AlertDialog.Builder(context)
                .setTitle("分享到")
                .setItems(new String[]{"微信", "QQ"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        share(context, ShareSDK.getPlatform(names[which]));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void share(Context context, Platform platform) {
        platform.SSOSetting(ssoDisabled);
        Platform.ShareParams params = new Platform.ShareParams(title, text, url != null ? url : titleUrl);
        if (customizeCallback != null) {
            customizeCallback.onShare(platform, params);
        }
        platform.share(context, params, callback);
    }
}
