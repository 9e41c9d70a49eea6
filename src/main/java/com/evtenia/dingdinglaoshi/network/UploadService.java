/*
 * Singleton wrapper over HttpManager: sendRequest forwards an asynchronous request with a
 * callback, while uploadAudio makes a synchronous request and parses its JSON reply into
 * UploadUtils.
 */
package com.evtenia.dingdinglaoshi.network;

import com.evtenia.dingdinglaoshi.MyApplication;
import com.evtenia.dingdinglaoshi.bean.UploadUtils;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

public class UploadService {
    private static UploadService instance = new UploadService();

    public static UploadService getInstance() {
        return instance;
    }

    private UploadService() {
    }

    public void sendRequest(int urlCode, Map<String, String> params, ResultCallback httpListener) {
        HttpManager.getInstance().requestAsync(urlCode, params, httpListener);
    }

    public UploadUtils uploadAudio(String filePath, String uid, String pwd, String category) throws Exception {
        // Throws before any request is sent when no network is available.
        if (!NetworkUtils.isNetworkAvailable(MyApplication.appContext)) {
            throw new Exception("网络没有设置，请设置网络");
        }

        Map<String, String> params;
        params = new HashMap<>();
        params.put("login", uid);
        params.put("passwd", pwd);
        // Only the file name goes into the parameters: "/sdcard/rec/a.amr" becomes "a.amr". A path
        // with no slash gives lastIndexOf -1, plus 1 is 0, so the whole string is sent.
        params.put("file", "" + filePath.substring(filePath.lastIndexOf("/") + 1));
        params.put("usage", category);
        String result = HttpManager.getInstance().requestSync(ApiUrls.FILE_UPLOAD, params);
        Logger.logDebug(UploadService.class, "send audio result is " + result);

        // A null or empty reply raises an exception, so GsonUtils never parses an empty body.
        if (result == null || "".equals(result)) {
            throw new Exception("服务器获取数据异常");
        }

        return GsonUtils.fromJson(result, UploadUtils.class);
    }
}
