/*
 * Fetches the file ImageLoader holds for a URL on a background thread and passes it to a
 * FileResultListener on the main thread.
 */
package com.evtenia.dingdinglaoshi.network;

import android.content.Context;
import android.os.AsyncTask;

import com.velmenex.imagesharelib.ImageLoader;

import java.io.File;

public class ImageDownloadTask extends AsyncTask<Void, Void, File> {

    public interface FileResultListener {
        void onFileResult(File file);
    }

    private Context context;
    private String url;
    private FileResultListener listener;

    public ImageDownloadTask(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected File doInBackground(Void... params) {
        return downloadFile();
    }

    protected File downloadFile() {
        // Whatever getCachedFile returns, including null, is delivered to the listener unchanged.
        return ImageLoader.getInstance().getCachedFile(context, url);
    }

    @Override
    protected void onPostExecute(File file) {
        deliverFile(file);
    }

    protected void deliverFile(File file) {
        super.onPostExecute(file);
        // The listener is read only when the task finishes, so it must be set before then, or the
        // file is dropped.
        if (listener != null) {
            listener.onFileResult(file);
        }
    }

    public void setListener(FileResultListener listener) {
        this.listener = listener;
    }
}
