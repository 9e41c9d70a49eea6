/*
 * Uploads a file to OSS with usage "lessonaudio" and reports progress as well as the result.
 * doInBackground renames the file to an ASCII name if needed, compresses it if it is a large
 * image, and asks UploadService for a bucket and object key. onPostExecute then builds a resumable
 * request on uploadPath, attaches a progress callback and starts it. Every UploadCallback call
 * runs on the main thread, and the start and result calls carry the caller's original path.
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
import com.evtenia.dingdinglaoshi.callback.UploadCallback;
import com.evtenia.dingdinglaoshi.utils.BitmapUtils;
import com.evtenia.dingdinglaoshi.utils.FileUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import java.io.File;
import java.net.URLEncoder;

/**
 * 上传文件逻辑（包括文件复制、文件压缩、文件缓存）
 */
public class UploadAudioTask extends AsyncTask<Void, Double, UploadUtils> {

    /**
     * The file actually sent, which may be a renamed or compressed copy. doInBackground writes it
     * and onPostExecute reads it.
     */
    private String uploadPath;
    private String filePath;
    private UploadCallback listener;

    /**
     * Main-looper handler. The progress and completion callbacks post through it so that
     * UploadCallback methods run on the UI thread.
     */
    private Handler mainHandler;

    public UploadAudioTask(String filepath) {
        this.filePath = filepath;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground; setListener must come before execute() for
        // this call to happen.
        if (listener != null) {
            listener.onStart(filePath);
        }
    }

    @Override
    protected UploadUtils doInBackground(Void... params) {
        UploadUtils utils = null;
        try {
            String path = filePath;
            // Encodes just the last path segment. If encoding changes it, as with "lesson 1.mp3"
            // becoming "lesson+1.mp3", the file is copied to an ASCII name first. With no "/" in
            // the path, the whole string is treated as the name.
            String encoded = URLEncoder.encode(path.substring(path.lastIndexOf("/") + 1), "UTF-8"); //将文件名转换成ASCII编码
            if (!TextUtils.equals(path.substring(path.lastIndexOf("/") + 1), encoded)) {
                //文件名需要重命名
                long time = System.currentTimeMillis();
                // The new name is rename_<current millis>.<original extension> under
                // FileUtils.tempDir.
                String newPath = FileUtils.tempDir + "rename_" + time + "." + FileUtils.getFileExtension(path);
                boolean result = FileUtils.copyFile(new File(path), new File(newPath), true);
                if (result) {
                    path = newPath;
                    Logger.logError("UploadAudioTask", "复制文件成功：" + newPath);
                } else {
                    // On a failed copy the original path is kept and the upload continues.
                    Logger.logError("UploadAudioTask", "复制文件失败");
                }
            }

            // Only image files over 307200 bytes (300 * 1024) are compressed into
            // upload_compress/. Other files, including any non-image, keep their path.
            if (FileUtils.isImageFile(path) && new File(path).length() > 300 * 1024) {
                //图片大于300K,压缩图片
                uploadPath = FileUtils.getDirectory("upload_compress/") + "upload_" + path.substring(path.lastIndexOf("/") + 1, path.length());
                BitmapUtils.compressBitmap(path, uploadPath);
            } else {
                uploadPath = path;
            }

            //向服务器申请OSS上传信息
            utils = UploadService.getInstance().uploadAudio(uploadPath, UserPrefs.getInstance().getUserId(),
                    UserPrefs.getInstance().getYxToken(), "lessonaudio");
        } catch (Exception e) {
            // An exception anywhere above leaves utils null, which onPostExecute reports as
            // onUploadFailure.
            ThrowableExtension.printStackTrace(e);
        }
        return utils;
    }


    @Override
    protected void onPostExecute(UploadUtils utils) {
        super.onPostExecute(utils);
        // Null means preparation or the server request failed. This is the main thread, so the
        // callback is called directly.
        if (utils == null) {
            if (listener != null) {
                listener.onUploadFailure(filePath);
            }
        } else {
            //创建OSS客户端
            OSS client = OssClientFactory.createOssClient(MyApplication.appContext);
            // The server response supplies the bucket and object key; uploadPath supplies the
            // bytes.
            ResumableUploadRequest request = new ResumableUploadRequest(utils.getBucket(), utils.getObject(), uploadPath);
            request.setProgressCallback(new com.alibaba.sdk.android.oss.callback.OSSProgressCallback<ResumableUploadRequest>() {
                @Override
                public void onProgress(ResumableUploadRequest request, final long uploaded, final long total) {
                    // Each progress event becomes a separate post, so updates reach the listener
                    // in the order the SDK reports them.
                    if (listener != null) {
                        //回调在UI线程中
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // uploaded and total are passed through exactly as the SDK reports
                                // them, so callers can compute a fraction; 512 of 2048 would be
                                // 25%.
                                listener.onProgress(uploaded, total);
                            }
                        });

                    }
                }
            });

            client.asyncResumableUpload(request, new com.alibaba.sdk.android.oss.callback.OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult>() {
                @Override
                public void onSuccess(ResumableUploadRequest request, ResumableUploadResult ResumableUploadResult) {
                    Logger.logDebug("UploadAudioTask", "upload success " + request.getObjectKey());
                    if (listener != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Hands back the server response together with the original path,
                                // so the caller can match the result to the file it chose.
                                listener.onUploadSuccess(utils, filePath);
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
                    Logger.logError("UploadAudioTask", "upload fail");
                    if (listener != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onUploadFailure(filePath);
                            }
                        });
                    }
                }
            });
        }
    }

    public void setListener(UploadCallback listener) {
        this.listener = listener;
    }
}
