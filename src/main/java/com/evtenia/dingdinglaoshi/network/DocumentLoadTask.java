/*
 * Scans the device's MediaStore for files with a fixed set of extensions and hands the resulting
 * list to a ListCallback on the main thread. doInBackground queues one query task per type number,
 * runs the tasks on a thread pool and waits for the pool to finish. Each task calls
 * queryDocuments, which picks a URI and selection for its type. readDocuments then turns cursor
 * rows into Document objects, keeping only paths that hasExtension accepts and skipping
 * duplicates. onPostExecute forwards the result through deliverResult.
 */
package com.evtenia.dingdinglaoshi.network;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.evtenia.dingdinglaoshi.bean.Document;
import com.evtenia.dingdinglaoshi.callback.ListCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DocumentLoadTask extends AsyncTask<Void, Void, List<Document>> {

    private final Context context;
    private final ListCallback<Document> callback;
    //创建一个任务列表对象,用于存放要进行的任务
    List<Runnable> pendingTasks = new ArrayList<>();


    /**
     * readDocuments looks up each of these names with getColumnIndexOrThrow, so every column it
     * reads must be in this projection or the lookup throws.
     */
    final String[] documentColumns = new String[]{
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.TITLE
    };
    final String[] columns = documentColumns;
    ArrayList<Document> documents = new ArrayList<>();
    /**
     * Suffix filter applied to every row's path after the query, using a case-sensitive endsWith.
     */
    String[] extensions = {".doc", ".docx", ".xls", ".xlsx", ".pdf", ".txt", ".rar", ".html",".mp3",".mp4",".apk"};

    List<Cursor> cursors = new ArrayList<>();

    public DocumentLoadTask(Context context, ListCallback<Document> callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected List<Document> doInBackground(final Void... params) {
        // This local list, not the field of the same name, collects the output of the tasks and is
        // what the method returns.
        final ArrayList<Document> documents = new ArrayList<>();

        //添加任务到任务列表中
        for (int i = 1; i < 2; i++) {
            // j is an effectively final copy of i for the Runnable to capture; with the range 1 to
            // 2, only type 1 (the path-suffix query) is queued.
            int j = i;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    //并将返回的数据集合添加到集合documents中去
                    documents.addAll(queryDocuments(j));
                }
            };
            pendingTasks.add(runnable);
        }
        //创建一个线程池
        ExecutorService executorService = Executors.newFixedThreadPool(3);
        //将任务交给线程池来执行
        for (Runnable task : pendingTasks) {
            // After all tasks are submitted, shutdown stops new submissions but lets queued tasks
            // finish, so the wait below ends once isTerminated sees the tasks done and the list is
            // complete.
            executorService.execute(task);
        }
        //关闭线程池
        executorService.shutdown();
        //等待所有的任务执行完毕
        while (!executorService.isTerminated()) {

        }
        //将得到的数据集合返回
        return documents;
    }

    /**
     * 根据查询的类型,查询不同的数据库
     */
    private ArrayList<Document> queryDocuments(int type) {

        // The external files collection covers every media type; types 2 and 3 replace it with the
        // video and audio collections.
        Uri Uri = MediaStore.Files.getContentUri("external");// 要查询文档的Uri
        String selection = null;
        String[] selectionArgs = null;
        // Type 0 matches by MIME type, type 1 by path suffix, type 2 MP4 video and type 3 MP3 or
        // Ogg audio. Any other type leaves selection null, which returns every row of the files
        // collection.
        if (type == 0) {
            selection = MediaStore.Files.FileColumns.MIME_TYPE + " = ? "
                    + "or " + MediaStore.Files.FileColumns.MIME_TYPE + " = ? "
                    + "or " + MediaStore.Files.FileColumns.MIME_TYPE + " = ? "
                    + "or " + MediaStore.Files.FileColumns.MIME_TYPE + " = ? ";
            selectionArgs = new String[]{
                    "text/html",
                    "application/msword",
                    "application/pdf",
                    "text/plain",
            };
        } else if (type == 1) {
            //xls docx apk xlsx rar
            selection = "(" + MediaStore.Files.FileColumns.DATA + " LIKE '%" + ".xls" + "'" + " or " +
                    MediaStore.Files.FileColumns.DATA + " LIKE '%" + ".docx" + "'" + " or " +
                    MediaStore.Files.FileColumns.DATA + " LIKE '%" + ".apk" + "'" + " or " +
                    MediaStore.Files.FileColumns.DATA + " LIKE '%"  + ".xlsx"+ "'" + " or " +
                    MediaStore.Files.FileColumns.DATA + " LIKE '%"  + ".rar"+ "'" +")";
            // The extensions are written into the selection itself, so no arguments are needed.
            // Each LIKE '%.ext' matches only paths ending in that suffix, which is why .xlsx needs
            // its own clause beside .xls.
            selectionArgs = null;

        } else if(type==2){
            Uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            selection =  MediaStore.Video.Media.MIME_TYPE + " = ?";
            selectionArgs = new String[]{
                    "video/mp4",
            };

        }else if(type==3){
             Uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            selection =  MediaStore.Audio.Media.MIME_TYPE + " = ? "
                    +"or " + MediaStore.Audio.Media.MIME_TYPE + " = ?";
            selectionArgs = new String[]{
                    "audio/mpeg",
                    "audio/ogg",
            };
        }

        //创建一个集合对象用于存储文档数据
        ArrayList<Document> documents = new ArrayList<>();
        //将查询到的数据添加到游标中
        Cursor cursor = context.getContentResolver().query(Uri, columns, selection, selectionArgs, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
        // A null cursor leaves the empty list as the result; otherwise rows arrive newest first by
        // DATE_ADDED.
        if (cursor != null) {
            //将游标中的数据读取出来,并添加到集合中去
            documents = readDocuments(cursor);
            //关闭游标
            cursor.close();
        }
        //将集合数据返回
        return documents;
    }

    @Override
    protected void onPostExecute(List<Document> documents) {
        deliverResult(documents);
    }

    protected void deliverResult(List<Document> documents) {
        // Runs from onPostExecute, so the callback is called on the main thread; with a null
        // callback the list is dropped.
        super.onPostExecute(documents);
        if (callback != null) {
            callback.onLoaded(documents);
        }
    }

    private ArrayList<Document> readDocuments(Cursor cursor) {
        ArrayList<Document> documents = new ArrayList<>();
        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID));
            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
            String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.TITLE));
            // Rows with a null path or an unlisted suffix are skipped; for example, "notes.PDF"
            // fails because endsWith is case-sensitive.
            if (path != null && hasExtension(extensions, path)) {
                Document document = new Document(id, name, path);
                String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE));
                // A missing or empty MIME type is stored as an empty string, so setMimeType never
                // receives null.
                if (mimeType != null && !TextUtils.isEmpty(mimeType)) {
                    document.setMimeType(mimeType);
                } else {
                    document.setMimeType("");
                }
                document.setSize(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE)));
                // Duplicate detection relies on Document's equals, and each check scans the whole
                // kept list while keeping the cursor's newest-first order.
                if (!documents.contains(document)) {
                    documents.add(document);
                }
            }
        }
        return documents;
    }

    /**
     * Returns true at the first matching suffix, and false when nothing matches or the array is
     * empty.
     */
    boolean hasExtension(String[] extensions, String source) {
        boolean result = false;
        for (String extension : extensions) {
            if (source.endsWith(extension)) {
                result = true;
                break;
            }
        }
        return result;
    }
}
