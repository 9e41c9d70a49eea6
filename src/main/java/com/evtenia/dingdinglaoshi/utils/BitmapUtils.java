package com.evtenia.dingdinglaoshi.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import com.velmenex.imagesharelib.ImagePagerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapUtils {

    /** Longest side of an image after compressBitmap. */
    private static final int MAX_SIDE = 1280;

    /** The two halves of a cross-page exam, one above the other on white. */
    public static Bitmap mergeBitmaps(Bitmap top, Bitmap bottom) {
        if (top == null) {
            return bottom;
        }
        if (bottom == null) {
            return top;
        }
        int width = Math.max(top.getWidth(), bottom.getWidth());
        Bitmap merged = Bitmap.createBitmap(width, top.getHeight() + bottom.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(merged);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(top, 0, 0, null);
        canvas.drawBitmap(bottom, 0, top.getHeight(), null);
        return merged;
    }

    /** Saves as JPEG in the folder under the name; false when nothing was written. */
    public static boolean saveBitmap(Bitmap bitmap, String dir, String name) {
        if (bitmap == null) {
            return false;
        }
        File folder = new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        try {
            OutputStream out = new FileOutputStream(new File(folder, name));
            try {
                return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    /** Saves in the "images" folder, where the photo screens read it back for upload. */
    public static boolean saveBitmap(Bitmap bitmap, String name) {
        return saveBitmap(bitmap, FileUtils.getDirectory("images"), name);
    }

    /** Opens the image viewer on the images (the small ones stand in for missing big ones). */
    public static void showImagePreview(Activity activity, int position, String[] smallUrls, String[] urls, boolean allowDownload) {
        ImagePagerActivity.start(activity, smallUrls, urls, allowDownload);
    }

    /** Writes a copy of the image at dst, scaled down to MAX_SIDE, as JPEG. */
    public static void compressBitmap(String src, String dst) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(src, options);
        if (bitmap == null) {
            FileUtils.copyFile(new File(src), new File(dst), true);
            return;
        }
        File out = new File(dst);
        saveBitmap(bitmap, out.getParent(), out.getName());
        bitmap.recycle();
    }
}
