/*
 * Uploads the file at a local path to the ENROLLMENT_OCR endpoint on a background thread. The
 * response text and the path then go to a ResultListener on the main thread.
 */
package com.evtenia.dingdinglaoshi.network;

import android.os.AsyncTask;

import java.io.Closeable;

public class TextRequestTask extends AsyncTask<Void, Void, String> {

    public interface ResultListener {
        /**
         * The uploaded path comes back with each result, letting one listener match results to
         * their files.
         */
        void onResult(String result, String path);
    }

    private ResultListener listener;
    private String path;

    public TextRequestTask(String path, ResultListener listener) {
        this.path = path;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        return requestContent();
    }

    protected String requestContent() {
        String url = ApiUrls.getUrl(ApiUrls.ENROLLMENT_OCR);
        return HttpManager.getInstance().uploadFile(url, path);
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }

    protected void deliverResult(String result) {
        super.onPostExecute(result);
        // A null listener drops the result; otherwise the listener gets the text exactly as
        // uploadFile returned it.
        if (listener != null) {
            listener.onResult(result, path);
        }
    }

    private void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
        }
    }

}
