/*
 * Runs HTTP work with HttpURLConnection on a cached thread pool and hands results back through a
 * main-looper Handler. Form posts, raw and multipart uploads, and downloads all share open for
 * timeouts and copy for streaming with progress; all but downloads also use readReply to check the
 * status and read the body as text. The single instance is created when the class loads.
 */
package com.evtenia.dingdinglaoshi.network;

import android.os.Handler;
import android.os.Looper;

import com.evtenia.dingdinglaoshi.bean.Document;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.callback.TransferCallback;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络请求：表单POST、文件上传、文件下载。请求在后台线程执行，回调在主线程。
 */
public class HttpManager {
    /**
     * Milliseconds: 15 s to connect and 30 s between reads, set on every connection by open.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    /**
     * Marks the parts of the multipart body in uploadDocument; the same string goes into the
     * Content-Type header and into the body, so the two must stay in step.
     */
    private static final String BOUNDARY = "----dingdinglaoshi-boundary";

    private static HttpManager instance = new HttpManager();

    /**
     * Bound to the main looper; every callback meant for the UI thread is posted through it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each task runs on an idle pooled thread or a new one, so many requests can run at once.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private HttpManager() {
    }

    public static HttpManager getInstance() {
        return instance;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * POSTs params as a form to ApiUrls.getUrl(urlCode) on a worker thread; the reply text or the
     * failure reaches callback on the main thread with the same urlCode.
     */
    public void requestAsync(final int urlCode, final Map<String, String> params, final ResultCallback callback) {
        // getUrl keeps its result in a static field, so the url is resolved on the caller's thread.
        final String url = ApiUrls.getUrl(urlCode);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any failure here, including a status outside 2xx raised by readReply, goes
                    // to onFail instead of onSuccess.
                    final String response = post(url, params);
                    // With a null callback the request still runs, but its result is dropped.
                    if (callback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(urlCode, response);
                            }
                        });
                    }
                } catch (final Exception e) {
                    if (callback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFail(urlCode, e);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Blocking form POST; call it off the main thread.
     */
    public String requestSync(int urlCode, Map<String, String> params) throws IOException {
        // Runs on the calling thread and passes any IOException, including a non-2xx status, to
        // the caller.
        return post(ApiUrls.getUrl(urlCode), params);
    }

    /**
     * Blocking upload of the file's bytes as the request body. Returns the reply text, or null
     * on failure.
     */
    public String uploadFile(String url, String filePath) {
        try {
            HttpURLConnection conn = open(url);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            File file = new File(filePath);
            // The body length is declared up front as the file size, so the file is streamed
            // instead of being buffered in memory.
            conn.setFixedLengthStreamingMode(file.length());
            OutputStream out = conn.getOutputStream();
            InputStream in = new FileInputStream(file);
            try {
                copy(in, out, file.length(), null);
            } finally {
                in.close();
                out.close();
            }
            // A non-2xx reply throws inside readReply and so also ends in the null return.
            return readReply(conn);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uploads the document as multipart form data (login, passwd, file) to the conversion
     * server. Progress, then onFinish with the reply, or onStart on failure, on the main thread.
     */
    public void uploadDocument(final Document document, final TransferCallback callback) {
        final String url = ApiUrls.getUrl(ApiUrls.CONVERT_FILE);
        // The url and the login params are read on the caller's thread before the task is queued.
        final Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = new File(document.getPath());
                    // The document's own name, when set, wins over the file's name in the filename
                    // field.
                    String name = document.getName() == null ? file.getName() : document.getName();
                    StringBuilder head = new StringBuilder();
                    // One text part per login param, in the map's iteration order, before the file
                    // part.
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        head.append("--").append(BOUNDARY).append("\r\n")
                                .append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"\r\n\r\n")
                                .append(entry.getValue()).append("\r\n");
                    }
                    head.append("--").append(BOUNDARY).append("\r\n")
                            .append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(name).append("\"\r\n")
                            .append("Content-Type: application/octet-stream\r\n\r\n");
                    byte[] headBytes = head.toString().getBytes("UTF-8");
                    // The closing delimiter; with the 27-character boundary it is 4 + 27 + 4 = 35
                    // bytes.
                    byte[] tailBytes = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");

                    HttpURLConnection conn = open(url);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                    // The declared length must equal the bytes written: a 300-byte head, a
                    // 10,000-byte file and the 35-byte tail make 10,335. Head and tail are counted
                    // as UTF-8 bytes, not characters, so non-ASCII names are counted right.
                    conn.setFixedLengthStreamingMode(headBytes.length + file.length() + tailBytes.length);
                    OutputStream out = conn.getOutputStream();
                    InputStream in = new FileInputStream(file);
                    try {
                        out.write(headBytes);
                        // Progress counts only file bytes against the file size; a 10,000-byte
                        // file reports 8192/10000 then 10000/10000, each posted to the main
                        // thread.
                        copy(in, out, file.length(), new ProgressListener() {
                            @Override
                            public void onProgress(final long current, final long max) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onProgress(current, max);
                                    }
                                });
                            }
                        });
                        out.write(tailBytes);
                    } finally {
                        in.close();
                        out.close();
                    }
                    // The status is checked and the reply read only after the whole body has been
                    // written and the stream closed.
                    final String response = readReply(conn);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFinish(response);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onStart();
                        }
                    });
                }
            }
        });
    }

    /**
     * Downloads url into dirPath + localName on a worker thread. Progress goes to both listeners
     * from that thread; the finished file or the failure reaches both on the main thread.
     */
    public void downloadFile(final String url, final String dirPath, final String localName,
                             final FileDownloader.DownloadListener tracker, final FileDownloader.DownloadListener listener) {
        // tracker is called without a null check, so it must not be null; listener may be null.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final File file = new File(dirPath, localName);
                try {
                    HttpURLConnection conn = open(url);
                    // The status is checked before any directory or file is created, so an error
                    // reply writes nothing to disk.
                    int code = conn.getResponseCode();
                    if (code < 200 || code >= 300) {
                        throw new IOException("HTTP " + code + " " + url);
                    }
                    File dir = file.getParentFile();
                    if (dir != null && !dir.exists()) {
                        dir.mkdirs();
                    }
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        // getContentLength is -1 when the server sends no length, so the max given
                        // to the listeners can be -1.
                        copy(in, out, conn.getContentLength(), new ProgressListener() {
                            @Override
                            public void onProgress(long current, long max) {
                                tracker.onProgress(current, max);
                                if (listener != null) {
                                    listener.onProgress(current, max);
                                }
                            }
                        });
                    } finally {
                        in.close();
                        out.close();
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            tracker.onFileDownloaded(url, file);
                            if (listener != null) {
                                listener.onFileDownloaded(url, file);
                            }
                        }
                    });
                } catch (final Exception e) {
                    // Removes the partly written file; a file that already stood at that path is
                    // deleted as well.
                    file.delete();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            tracker.onDownloadFailed(url, e);
                            if (listener != null) {
                                listener.onDownloadFailed(url, e);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Blocking form POST of params to url; returns the reply text.
     */
    public String post(String url, Map<String, String> params) throws IOException {
        StringBuilder body = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Entries with a null key or value are left out instead of being sent.
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                if (body.length() > 0) {
                    body.append('&');
                }
                // Keys and values are URL-encoded as UTF-8 and joined with &: {"a":"1 2","b":"x"}
                // becomes a=1+2&b=x, in the map's iteration order. Null or empty params send an
                // empty body.
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }
        byte[] bytes = body.toString().getBytes("UTF-8");
        HttpURLConnection conn = open(url);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // The byte length of the encoded body, which is the only data written.
        conn.setFixedLengthStreamingMode(bytes.length);
        OutputStream out = conn.getOutputStream();
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
        return readReply(conn);
    }

    private HttpURLConnection open(String url) throws IOException {
        // openConnection only builds the connection object; nothing goes over the network until
        // output is written or the response is asked for.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        return conn;
    }

    /**
     * The reply body as UTF-8 text; a status outside 2xx is an IOException.
     */
    private String readReply(HttpURLConnection conn) throws IOException {
        try {
            // getResponseCode sends the request if it has not gone yet and waits for the status
            // line.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + conn.getURL());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // A total of -1 and no listener: the body is only collected, with no progress
                // reports.
                copy(in, out, -1, null);
            } finally {
                in.close();
            }
            return out.toString("UTF-8");
        } finally {
            // Runs in finally, so error replies also release the connection.
            conn.disconnect();
        }
    }

    private void copy(InputStream in, OutputStream out, long total, ProgressListener listener) throws IOException {
        // Bytes move in chunks of up to 8192; the listener gets the running count after each
        // chunk, total is passed through unchanged, and both streams are left open for the caller
        // to close.
        byte[] buffer = new byte[8192];
        long current = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            current += read;
            if (listener != null) {
                listener.onProgress(current, total);
            }
        }
    }
}
