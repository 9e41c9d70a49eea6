package com.evtenia.dingdinglaoshi.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.evtenia.dingdinglaoshi.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * The app's folders and file helpers. The folders sit under "dingdinglaoshi/" on the external
 * storage, or under the app's own files folder (which the FileProvider's paths cover) when no
 * storage is mounted.
 */
public class FileUtils {

    private static final String[] DOCUMENT_TYPES = {"doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt"};
    private static final String[] IMAGE_TYPES = {"jpg", "jpeg", "png", "gif", "bmp", "webp"};

    /** Files that "清除缓存" removes; photos taken for upload are kept here too. */
    public static String cacheDirPath = getDirectory("cache");
    public static String photoDir = getDirectory("photo");
    public static String tempDir = getDirectory("temp");

    public static boolean isSdcardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static String rootPath() {
        File root = isSdcardAvailable()
                ? new File(Environment.getExternalStorageDirectory(), "dingdinglaoshi")
                : new File(MyApplication.appContext.getFilesDir(), "dingdinglaoshi");
        return root.getAbsolutePath() + File.separator;
    }

    /** The folder of that name ("images", "images/"…), made when missing; the path ends in "/". */
    public static String getDirectory(String name) {
        String path = rootPath() + name;
        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return path;
    }

    public static String getDownloadDir() {
        return getDirectory("download");
    }

    /** Cached replay actions of lessons and coaching sessions. */
    public static String getReplayDir() {
        return getDirectory("replay");
    }

    public static String getAudioDir() {
        return getDirectory("audio");
    }

    /** The last part of a path or url, without a query. */
    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Lower-case extension without the dot, "" when there is none. */
    public static String getFileExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    public static boolean isSupportedDocument(String path) {
        return hasType(path, DOCUMENT_TYPES);
    }

    public static boolean isImageFile(String path) {
        return hasType(path, IMAGE_TYPES);
    }

    private static boolean hasType(String path, String[] types) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        String ext = getFileExtension(path);
        for (String type : types) {
            if (type.equals(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A file path for a picked Uri: the file itself, the media store's path, or else a copy of
     * the content in the temporary folder. Null when the Uri can't be read.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        ContentResolver resolver = context.getContentResolver();
        String name = null;
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (data >= 0 && !TextUtils.isEmpty(cursor.getString(data))
                        && new File(cursor.getString(data)).exists()) {
                    return cursor.getString(data);
                }
                int display = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                if (display >= 0) {
                    name = cursor.getString(display);
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (TextUtils.isEmpty(name)) {
            name = getFileName(uri.getPath());
        }
        File copy = new File(tempDir, new File(name).getName());
        try {
            InputStream in = resolver.openInputStream(uri);
            if (in == null) {
                return null;
            }
            copyStream(in, openOutput(copy, in));
            return copy.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    /** A new empty file for a crop's output. */
    public static File createCropFile(Activity activity) {
        File file = new File(photoDir, "crop_" + System.currentTimeMillis() + ".jpg");
        try {
            file.createNewFile();
        } catch (IOException ignored) {
        }
        return file;
    }

    public static boolean copyFile(File src, File dst, boolean overwrite) {
        if (src == null || !src.isFile() || (dst.exists() && !overwrite)) {
            return false;
        }
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            InputStream in = new FileInputStream(src);
            copyStream(in, openOutput(dst, in));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static OutputStream openOutput(File file, InputStream in) throws IOException {
        try {
            return new FileOutputStream(file);
        } catch (IOException e) {
            in.close();
            throw e;
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /** The file's text (UTF-8), null when it can't be read. */
    public static String readFile(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            copyStream(in, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /** Caches a lesson's replay actions (JSON) under its drawing id, for reading back offline. */
    public static boolean saveReplayActions(String json, String drawingId) {
        File file = new File(getReplayDir(), CacheKeyUtils.buildCacheKey(drawingId));
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(json.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Deletes a file, or with recursive everything inside a folder; the folder itself stays. */
    public static void deleteFile(String path, boolean recursive) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (recursive && children != null) {
                for (File child : children) {
                    deleteFile(child.getAbsolutePath(), true);
                    child.delete();
                }
            }
        } else {
            file.delete();
        }
    }

    /** Bytes of a file, or of everything inside a folder. */
    public static long getFileSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFileSize(child);
            }
        }
        return size;
    }

    /** "0B", "512B", "1.5KB", "2.3MB", "1.1GB". */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.1fKB", size / 1024.0);
        } else if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.1fMB", size / (1024.0 * 1024));
        }
        return String.format(Locale.US, "%.1fGB", size / (1024.0 * 1024 * 1024));
    }
}
