/*
 * Uploads one file, given by its path, to OSS in two phases. First doInBackground prepares a local
 * file and asks UploadService for a bucket and object key. Then onPostExecute, on the main thread,
 * starts a resumable OSS upload of that prepared file. The uploadPath field carries the prepared
 * file from the first phase to the second. The listener gets onStart and then onSuccess or
 * onFailure, all on the main thread and always with the caller's original filePath, not a renamed
 * or compressed copy.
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
public class ContentImageUploadTask extends AsyncTask<Void, Double, UploadUtils> {

    /**
     * Path of the file actually sent. It is written in doInBackground and read in onPostExecute,
     * which AsyncTask runs afterwards.
     */
    private String uploadPath;
    private String filePath;
    private ContentUploadListener listener;

    /**
     * Bound to the main looper so that OSS completion callbacks reach the listener on the UI
     * thread, whatever thread the SDK calls them on.
     */
    private Handler mainHandler;

    public ContentImageUploadTask(String filepath) {
        this.filePath = filepath;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground, so only a listener set before execute()
        // receives onStart.
        if (listener != null) {
            listener.onStart(filePath);
        }
    }

    @Override
    protected UploadUtils doInBackground(Void... params) {
        UploadUtils utils = null;
        try {
            String path = filePath;
            // Percent-encodes only the name after the last "/"; with no "/", lastIndexOf gives -1
            // and the whole path is used. Example: "photo.jpg" encodes to itself, but "a b.jpg"
            // becomes "a+b.jpg". Only names with spaces, non-ASCII or other reserved characters
            // take the rename branch.
            String encoded = URLEncoder.encode(path.substring(path.lastIndexOf("/") + 1), "UTF-8"); //将文件名转换成ASCII编码
            if (!TextUtils.equals(path.substring(path.lastIndexOf("/") + 1), encoded)) {
                //文件名需要重命名
                long time = System.currentTimeMillis();
                // The copy gets an ASCII-only name built from the current millis and the original
                // extension, such as rename_<millis>.jpg under FileUtils.tempDir.
                String newPath = FileUtils.tempDir + "rename_" + time + "." + FileUtils.getFileExtension(path);
                boolean result = FileUtils.copyFile(new File(path), new File(newPath), true);
                if (result) {
                    path = newPath;
                    Logger.logError("UploadTask", "复制文件成功：" + newPath);
                } else {
                    // If the copy fails, path keeps the original name and the upload still goes
                    // ahead with it.
                    Logger.logError("UploadTask", "复制文件失败");
                }
            }

            // 300 * 1024 = 307200 bytes. A 400 KB image is compressed into the upload_compress/
            // directory as upload_<name>. Smaller images and all non-images are uploaded
            // unchanged.
            if (FileUtils.isImageFile(path) && new File(path).length() > 300 * 1024) {
                //图片大于300K,压缩图片
                uploadPath = FileUtils.getDirectory("upload_compress/") + "upload_" + path.substring(path.lastIndexOf("/") + 1, path.length());
                BitmapUtils.compressBitmap(path, uploadPath);
            } else {
                uploadPath = path;
            }

            //向服务器申请OSS上传信息
            utils = UploadService.getInstance().uploadAudio(uploadPath, UserPrefs.getInstance().getUserId(),
                    UserPrefs.getInstance().getYxToken(), "contentimg");
        } catch (Exception e) {
            // Any exception in rename, compression or the server request leaves utils null, which
            // onPostExecute reports as onFailure.
            ThrowableExtension.printStackTrace(e);
        }
        return utils;
    }


    @Override
    protected void onPostExecute(UploadUtils utils) {
        super.onPostExecute(utils);
        // Null means preparation or the server request failed. This code already runs on the main
        // thread, so the listener is called directly without mainHandler.
        if (utils == null) {
            if (listener != null) {
                listener.onFailure(filePath);
            }
        } else {
            //创建OSS客户端
            OSS client = OssClientFactory.createOssClient(MyApplication.appContext);
            // Bucket and object key come from the server response, while the bytes come from
            // uploadPath, which may be the renamed or compressed copy.
            ResumableUploadRequest request = new ResumableUploadRequest(utils.getBucket(), utils.getObject(), uploadPath);
            client.asyncResumableUpload(request, new com.alibaba.sdk.android.oss.callback.OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult>() {
                @Override
                public void onSuccess(ResumableUploadRequest request, ResumableUploadResult ResumableUploadResult) {
                    Logger.logDebug("UploadTask", "upload success " + request.getObjectKey());
                    if (listener != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // utils is the server response from onPostExecute, handed back so
                                // the caller can learn where the object was stored.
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

    public void setListener(ContentUploadListener listener) {
        this.listener = listener;
    }

    public interface ContentUploadListener {

        void onStart(String filePath);

        void onSuccess(UploadUtils utils, String filePath);

        void onFailure(String filePath);
    }
}
