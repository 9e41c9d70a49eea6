/*
 * Uploads one file to OSS, where a numeric image type chosen by the caller sets the usage string
 * sent to UploadService. That type is also echoed in every listener call. The constructor fixes
 * usage from the type. doInBackground gives the file an ASCII name if needed, compresses large
 * images and requests a bucket and object key. onPostExecute starts a resumable OSS upload of
 * uploadPath and reports the result on the main thread, always with the original path.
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
public class ImageTypeUploadTask extends AsyncTask<Void, Double, UploadUtils> {

    /**
     * The prepared file to send; set in doInBackground and read in onPostExecute.
     */
    private String uploadPath;
    private String filePath;
    private UploadTypeListener listener;
    /**
     * Passed unchanged to onStart, onSuccess and onFailure, so one listener can tell several
     * concurrent tasks apart.
     */
    private int imageType = 0;
    private String usage;

    private Handler mainHandler;

    public ImageTypeUploadTask(String filepath, int type) {
        this.filePath = filepath;
        this.imageType = type;
        initUsage();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Maps the type to a usage string: 1 gives "certheadimg", 2 gives "idimg" and 3 gives
     * "certimg". Any other value, such as 0 or 7, falls back to "contentimg". It runs only from
     * the constructor, after imageType is assigned.
     */
    private void initUsage() {
        if(imageType == 1){
            usage = "certheadimg";
        }else if(imageType == 2){
            usage = "idimg";
        }else if(imageType == 3){
            usage = "certimg";
        }else{
            usage = "contentimg";
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            // Runs on the UI thread before the background work, so a listener set after execute()
            // misses it.
            listener.onStart(filePath, imageType);
        }
    }

    @Override
    protected UploadUtils doInBackground(Void... params) {
        UploadUtils utils = null;
        try {
            String path = filePath;
            // Only the name after the last "/" is encoded. For example, "scan 1.png" encodes to
            // "scan+1.png", which differs from the original, so the file is copied; "scan1.png"
            // does not.
            String encoded = URLEncoder.encode(path.substring(path.lastIndexOf("/") + 1), "UTF-8"); //将文件名转换成ASCII编码
            if (!TextUtils.equals(path.substring(path.lastIndexOf("/") + 1), encoded)) {
                //文件名需要重命名
                long time = System.currentTimeMillis();
                // The copy is named from the current millis plus the original extension, which
                // leaves an ASCII-only name under FileUtils.tempDir.
                String newPath = FileUtils.tempDir + "rename_" + time + "." + FileUtils.getFileExtension(path);
                boolean result = FileUtils.copyFile(new File(path), new File(newPath), true);
                if (result) {
                    path = newPath;
                    Logger.logError("UploadTask", "复制文件成功：" + newPath);
                } else {
                    // If the copy fails, the original path is kept and the upload continues with
                    // it.
                    Logger.logError("UploadTask", "复制文件失败");
                }
            }

            // The threshold is 307200 bytes. Images above it are compressed into upload_compress/
            // as upload_<name> and that copy is what gets sent; everything else goes as is.
            if (FileUtils.isImageFile(path) && new File(path).length() > 300 * 1024) {
                //图片大于300K,压缩图片
                uploadPath = FileUtils.getDirectory("upload_compress/") + "upload_" + path.substring(path.lastIndexOf("/") + 1, path.length());
                BitmapUtils.compressBitmap(path, uploadPath);
            } else {
                uploadPath = path;
            }

            //向服务器申请OSS上传信息
            utils = UploadService.getInstance().uploadAudio(uploadPath, UserPrefs.getInstance().getUserId(),
                    UserPrefs.getInstance().getYxToken(), usage);
        } catch (Exception e) {
            // Any exception leaves utils null, and onPostExecute turns that into onFailure.
            ThrowableExtension.printStackTrace(e);
        }
        return utils;
    }


    @Override
    protected void onPostExecute(UploadUtils utils) {
        super.onPostExecute(utils);
        // This runs on the main thread, so the failure is reported directly, without posting.
        if (utils == null) {
            if (listener != null) {
                listener.onFailure(filePath, imageType);
            }
        } else {
            //创建OSS客户端
            OSS client = OssClientFactory.createOssClient(MyApplication.appContext);
            // The object goes to the server-chosen bucket and key, with the content read from
            // uploadPath.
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
                                listener.onSuccess(utils, filePath, imageType);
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
                                listener.onFailure(filePath, imageType);
                            }
                        });
                    }
                }
            });
        }
    }

    public void setListener(UploadTypeListener listener) {
        this.listener = listener;
    }

    public interface UploadTypeListener {

        void onStart(String oriPath, int imageType);

        void onSuccess(UploadUtils utils, String oriPth, int imageType);

        void onFailure(String oriPath, int imageType);
    }
}
