/*
 * Collects supported document files from four fixed download folders under the tencent directory
 * of external storage. doInBackground checks each search folder and passes every entry in it to
 * scanFile. scanFile recurses into subdirectories and appends matching files to the shared
 * documents list. onPostExecute then gives that list to the callback on the main thread.
 */
package com.evtenia.dingdinglaoshi.network;

import android.os.AsyncTask;
import android.os.Environment;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.evtenia.dingdinglaoshi.bean.Document;
import com.evtenia.dingdinglaoshi.callback.ListCallback;
import com.evtenia.dingdinglaoshi.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 查找微信和qq下载后的文件目录
 */
public class DocumentScanTask extends AsyncTask<Void, Void, List<Document>> {

    private final ListCallback<Document> callback;
    /**
     * Each entry is appended to sdPath. A folder that does not exist fails the isDirectory check
     * and is skipped.
     */
    private static final String[] SEARCH_DIRS = new String[]{"QQfile_recv", "TIMfile_recv",
            "/MicroMsg/Download", "/MicroMsg/WeiXin"};

    /**
     * Cleared at the start of doInBackground and filled by scanFile. This same instance is what
     * the callback receives.
     */
    private List<Document> documents;

    public DocumentScanTask(ListCallback<Document> fileResultCallback) {
        documents = new ArrayList<Document>();
        callback = fileResultCallback;
    }

    @Override
    protected List<Document> doInBackground(Void... params) {
        documents.clear();

        String sdPath;
        // Either branch resolves to the same tencent folder under the external storage root.
        boolean isSdcardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (isSdcardExist) {
            sdPath = Environment.getExternalStorageDirectory().toString() + "/tencent";
        } else {
            sdPath = Environment.getExternalStorageDirectory().toString() + "/tencent";
        }

        for (int i = 0; i < SEARCH_DIRS.length; i++) {
            File file = new File(sdPath + "/" + SEARCH_DIRS[i]);
            if (file.isDirectory()) {
                // listFiles returns null when the directory cannot be read, so that folder adds
                // nothing.
                File[] files = file.listFiles();
                if (files != null) {
                    for (int j = 0; j < files.length; j++) {
                        scanFile(files[j]);
                    }
                }
            }
        }
        return documents;
    }

    @Override
    protected void onPostExecute(List<Document> result) {
        super.onPostExecute(result);
        if (callback != null) {
            callback.onLoaded(result);
        }
    }

    /**
     * Walks depth-first. A file that passes isSupportedDocument becomes a Document with its name,
     * absolute path and formatted size; a directory recurses into its children. Each call has its
     * own try, so an exception on one entry is printed and its siblings are still scanned.
     */
    public void scanFile(File file) {
        try {
            if (file.isFile()) {
                if (FileUtils.isSupportedDocument(file.getAbsolutePath())) {
                    Document document = new Document();
                    document.setName(file.getName());
                    document.setPath(file.getAbsolutePath());
                    document.setSize(FileUtils.formatFileSize(file.length()));
                    documents.add(document);
                }
            } else if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null && files.length != 0) {
                    for (int i = 0; i < files.length; i++) {
                        scanFile(files[i]);
                    }
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }
}
