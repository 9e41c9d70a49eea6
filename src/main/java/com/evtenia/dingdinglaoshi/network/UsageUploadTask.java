/*
 * Uploads a file to OSS under a usage string the caller may set, which falls back to "contentimg".
 * doInBackground gives the file an ASCII name if needed, compresses large images and asks
 * UploadService for a bucket and object key for that usage. onPostExecute starts a resumable OSS
 * upload of the prepared file. Outcomes reach the listener on the main thread, always with the
 * caller's original path. setUsage and setListener both belong before execute().
 */
package com.evtenia.dingdinglaoshi.network;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.evtenia.dingdinglaoshi.MyApplication;
import com.evtenia.dingdinglaoshi.bean.UploadUtils;
import com.evtenia.dingdinglaoshi.utils.BitmapUtils;
import com.evtenia.dingdinglaoshi.utils.FileUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import java.io.File;
import java.net.URLEncoder;

/**
 * 上传文件逻辑（包括文件复制、文件压缩、文件缓存）
 */
public class UsageUploadTask extends AsyncTask<Void, Double, UploadUtils> {

    /**
     * Prepared file path, handed from doInBackground to onPostExecute.
     */
    private String uploadPath;
    private String filePath;
    private UsageUploadListener listener;

    private Handler mainHandler;
    /**
     * Read on the worker thread in doInBackground; if null or empty there, it is overwritten with
     * "contentimg".
     */
    private String usage;

    /**
     * Takes effect only if the value is set before doInBackground reads it, which calling it
     * before execute() ensures.
     */
    public void setUsage(String usage) {
        this.usage = usage;
    }

    public UsageUploadTask(String filepath) {
        this.filePath = filepath;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before the background work, so a listener set later misses
        // onStart.
        if (listener != null) {
            listener.onStart(filePath);
        }
    }

    @Override
    protected UploadUtils doInBackground(Void... params) {
        UploadUtils utils = null;
        try {
            String path = filePath;
            // Encodes only the name after the last "/". For example, "a b.jpg" becomes "a+b.jpg";
            // since that differs from the original, the rename branch runs, while "ab.jpg" is left
            // alone.
            String encoded = URLEncoder.encode(path.substring(path.lastIndexOf("/") + 1), "UTF-8"); //将文件名转换成ASCII编码
            if (!TextUtils.equals(path.substring(path.lastIndexOf("/") + 1), encoded)) {
                //文件名需要重命名
                long time = System.currentTimeMillis();
                // The copy is named rename_<millis>.<extension> under FileUtils.tempDir, which
                // gives an ASCII-only file name.
                String newPath = FileUtils.tempDir + "rename_" + time + "." + FileUtils.getFileExtension(path);
                boolean result = FileUtils.copyFile(new File(path), new File(newPath), true);
                if (result) {
                    path = newPath;
                    Logger.logError("UploadTask", "复制文件成功：" + newPath);
                } else {
                    // On failure the original path stays in use.
                    Logger.logError("UploadTask", "复制文件失败");
                }
            }

            // Images over 307200 bytes are compressed into upload_compress/ as upload_<name>.
            // Smaller images and non-images are sent unchanged.
            if (FileUtils.isImageFile(path) && new File(path).length() > 300 * 1024) {
                //图片大于300K,压缩图片
                uploadPath = FileUtils.getDirectory("upload_compress/") + "upload_" + path.substring(path.lastIndexOf("/") + 1, path.length());
                BitmapUtils.compressBitmap(path, uploadPath);
            } else {
                uploadPath = path;
            }

            //向服务器申请OSS上传信息
            if (TextUtils.isEmpty(usage)) {
                // TextUtils.isEmpty covers both null and "", so a task whose usage was never set
                // uploads as "contentimg".
                usage = "contentimg";
            }
            utils = UploadService.getInstance().uploadAudio(uploadPath, UserPrefs.getInstance().getUserId(),
                    UserPrefs.getInstance().getYxToken(), usage);
        } catch (Exception e) {
            // Any exception leaves utils null, and onPostExecute reports it as onFailure.
            ThrowableExtension.printStackTrace(e);
        }
        return utils;
    }


    @Override
    protected void onPostExecute(UploadUtils utils) {
        super.onPostExecute(utils);
        // This runs on the main thread, so the failure is reported without posting.
        if (utils == null) {
            if (listener != null) {
                listener.onFailure(filePath);
            }
        } else {
            //创建OSS客户端
            OSS client = OssClientFactory.createOssClient(MyApplication.appContext);
            // The bucket and object key come from the server; the content comes from uploadPath.
            ResumableUploadRequest request = new ResumableUploadRequest(utils.getBucket(), utils.getObject(), uploadPath);
            client.asyncResumableUpload(request, new com.alibaba.sdk.android.oss.callback.OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult>() {
                @Override
                public void onSuccess(ResumableUploadRequest request, ResumableUploadResult ResumableUploadResult) {
                    Logger.logDebug("UploadTask", "upload success " + request.getObjectKey());
                    if (listener != null) {
                        // Posting moves the listener call onto the main thread.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(utils, filePath);
                            }
                        });
                    }
                }

                @Override
                public void onFailure(ResumableUploadRequest request, ClientException clientExcepion, ServiceException serviceException) {
                    // Request exception
                    // 请求异常
                    if (clientExcepion != null) {
                        ThrowableExtension.printStackTrace(clientExcepion);
                    }
                    if (serviceException != null) {
                        // Service exception
                        // 服务异常
                        ThrowableExtension.printStackTrace(serviceException);
                    }
                    Logger.logError("TAG", "upload fail");
                    if (listener != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(filePath);
                            }
                        });
                    }
                }
            });
        }
    }

    public void setListener(UsageUploadListener listener) {
        this.listener = listener;
    }

    public interface UsageUploadListener {

        void onStart(String oriPath);

        void onSuccess(UploadUtils utils, String oriPth);

        void onFailure(String oriPath);
    }
}
