/*
 * checkUpdate posts the version request on a new thread, parses the JSON reply and compares its
 * version code with the installed one. It then stores, on the main handler, whether a newer
 * version exists. If a download address came with a newer version, it downloads the package and
 * opens the installer when the file arrives.
 */
package com.evtenia.dingdinglaoshi.update;

import android.content.Context;
import android.text.TextUtils;

import com.evtenia.dingdinglaoshi.network.FileDownloader;
import com.evtenia.dingdinglaoshi.network.HttpManager;
import com.evtenia.dingdinglaoshi.utils.AppUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import org.json.JSONObject;

import java.io.File;

/**
 * 版本检查：服务器版本号高于本机时记下有新版本，下载安装包并打开安装界面。
 * Reply: {code, error_msg, version_code, version_name, download_url}.
 */
public class UpdateManager {
    private static UpdateManager instance = new UpdateManager();

    private UpdateManager() {
    }

    public static UpdateManager getInstance() {
        return instance;
    }

    public void checkUpdate(final UpdateInfo info) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject reply = new JSONObject(HttpManager.getInstance().post(info.getUrl(), info.getParams()));
                    // A missing code reads as -1 and a missing version_code as 0, so neither
                    // counts as newer; a server version of 12 against an installed 11 does.
                    final boolean newer = reply.optInt("code", -1) == 0
                            && reply.optInt("version_code") > AppUtils.getVersionCode();
                    final String downloadUrl = reply.optString("download_url");
                    // Results are applied on the main handler. Any failure above, in the request
                    // or in the JSON, is only printed and leaves the stored flag as it was.
                    HttpManager.getInstance().getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            UserPrefs.getInstance().setNewVersion(newer);
                            if (newer && !TextUtils.isEmpty(downloadUrl)) {
                                download(downloadUrl);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void download(String url) {
        // Needs UpdateConfig.init to have run first; when external storage is unavailable, the
        // app's internal files directory is used instead.
        Context context = UpdateConfig.getInstance().getContext();
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        FileDownloader.getInstance().downloadWithDescribe(url, dir.getPath(), "update.apk", "正在下载新版本",
                new FileDownloader.DownloadListener() {
                    @Override
                    public void onProgress(long current, long max) {
                    }

                    @Override
                    public void onFileDownloaded(String url, File file) {
                        AppUtils.installApk(file);
                    }

                    @Override
                    public void onDownloadFailed(String url, Exception e) {
                    }
                });
    }
}
