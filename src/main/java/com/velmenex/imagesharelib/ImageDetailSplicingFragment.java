/*
 * Loads two images and shows them joined vertically as one zoomable bitmap in the main ImageView,
 * with the image at smallUrl on top and the image at imageUrl below it. Each load's callback
 * stores its bitmap in topBitmap or bottomBitmap and calls mergeAndShow(), which acts only once
 * both are present, so the two loads may finish in either order. The joined result is kept in
 * mergedBitmap, which saveImage() writes as a JPEG under the app's folder on external storage. No
 * image is requested when smallUrl is empty.
 */
package com.velmenex.imagesharelib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.request.target.ImageViewTarget;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.velmenex.imagesharelib.photoview.PhotoAttacher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLDecoder;

public class ImageDetailSplicingFragment extends Fragment {
    private String imageUrl, smallUrl;
    private ImageView imageView;
    private ImageView secondImageView;
    private PhotoAttacher photoAttacher;
    private ProgressBar progressBar;
    /**
     * topBitmap and bottomBitmap hold load results until both exist. mergedBitmap holds the last
     * joined image for saveImage() and is cleared in onDestroyView().
     */
    private Bitmap topBitmap,bottomBitmap,mergedBitmap;


    /**
     * Creates a fragment for the given image URLs, decoding them first if they
     * are URL-encoded.
     */
    public static ImageDetailSplicingFragment newInstance(String imageUrl, String smallurl) {
        ImageDetailSplicingFragment f = new ImageDetailSplicingFragment();
        Bundle args = new Bundle();

        // Only URLs containing '%' are decoded. On any exception, including a null URL, the values
        // reached so far are stored.
        try {
            if (imageUrl.contains("%"))
                imageUrl = URLDecoder.decode(imageUrl, "UTF-8");
            if (smallurl.contains("%"))
                smallurl = URLDecoder.decode(smallurl, "UTF-8");
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        args.putString("url", imageUrl);
        args.putString("smallurl", smallurl);
        f.setArguments(args);

        return f;
    }

    public ImageDetailSplicingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageUrl = getArguments() != null ? getArguments().getString("url") : null;
        smallUrl = getArguments() != null ? getArguments().getString("smallurl") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_image_splicing_detail, container, false);
        imageView = (ImageView) v.findViewById(R.id.image);
        secondImageView = (ImageView) v.findViewById(R.id.second_image);
        photoAttacher = new PhotoAttacher(imageView);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        photoAttacher.setOnViewTapListener(new PhotoAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
        progressBar = (ProgressBar) v.findViewById(R.id.loading);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both requests start only inside this check. Their targets override only setResource(),
        // so a failed load leaves its slot null and no merge happens; a null resource is ignored
        // the same way.
        if (!TextUtils.isEmpty(smallUrl)) {
            ImageLoader.getInstance()
                    .getRequestManager(getActivity())
                    .load(smallUrl)
                    .asBitmap()
                    .into(new ImageViewTarget<Bitmap>(imageView) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            if (resource != null) {
                                topBitmap = resource;
                                mergeAndShow();
                            }
                        }
                    });
            ImageLoader.getInstance()
                    .getRequestManager(getActivity())
                    .load(imageUrl)
                    .asBitmap()
                    .into(new ImageViewTarget<Bitmap>(secondImageView) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            if (resource != null) {
                                bottomBitmap = resource;
                                mergeAndShow();
                            }
                        }
                    });
        }
    }

    /**
     * Runs on each arrival and returns silently until both halves are present. After joining, both
     * fields are cleared, so a later arrival alone cannot trigger another merge with a stale
     * partner.
     */
    private void mergeAndShow() {
        if (topBitmap != null && bottomBitmap != null) {
            mergedBitmap = joinBitmaps(topBitmap, bottomBitmap);
            // 显示合并后的Bitmap
            imageView.setImageBitmap(mergedBitmap);
            photoAttacher.update();
            if (imageView.getDrawingCache() != null && !imageView.getDrawingCache().isRecycled()) {
                imageView.getDrawingCache().recycle();
            }
            topBitmap = null;
            bottomBitmap = null;
        }
    }

    /**
     * 合并两个Bitmap
     */
    public Bitmap joinBitmaps(Bitmap bmp1, Bitmap bmp2) {
        // Keeps bmp1's width, scales bmp2 to that width with its aspect ratio kept, and draws bmp2
        // directly below bmp1. For a 1080x600 bmp1 and a 540x400 bmp2, h2 = 400 * 1080 / 540 =
        // 800, which gives a 1080x1400 result. The integer division truncates, and RGB_565 stores
        // no alpha channel, so transparent areas do not stay transparent.
        Bitmap retBmp;
        int width = bmp1.getWidth();
        if (bmp2.getWidth() != width) {
            int h2 = (bmp2.getHeight() * width) / bmp2.getWidth();
            retBmp = Bitmap.createBitmap(width, bmp1.getHeight() + h2, Bitmap.Config.RGB_565);
            Canvas cv = new Canvas(retBmp);
            Bitmap newSizeBmp2 = scaleBitmap(bmp2, width, h2);
            cv.drawBitmap(bmp1, 0, 0, null);
            cv.drawBitmap(newSizeBmp2, 0, bmp1.getHeight(), null);
        } else {
            retBmp = Bitmap.createBitmap(width, bmp1.getHeight() + bmp2.getHeight(), Bitmap.Config.RGB_565);
            Canvas cv = new Canvas(retBmp);
            cv.drawBitmap(bmp1, 0, 0, null);
            cv.drawBitmap(bmp2, 0, bmp1.getHeight(), null);
        }
        return retBmp;
    }

    /**
     * 缩放Bitmap
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        int w = bitmap.getWidth(); // 得到图片的宽，高
        int h = bitmap.getHeight();
        int newWidth = width;
        int newHeight = height;
        // Builds a scale matrix from the target and current sizes, so going from 540 to 1080 wide
        // gives a factor of 2.0, and lets Bitmap.createBitmap apply it with filtering. The output
        // size comes from the matrix, so rounding can make it differ from the requested width and
        // height.
        float scaleWidth = ((float) newWidth) / w;
        float scaleHeight = ((float) newHeight) / h;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the merged bitmap here makes saveImage() report failure once the view is gone.
        mergedBitmap = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    // 保存图片
    public String saveImage() {
        // Names the file after the part of imageUrl that follows its last '/', so "images/cat.jpg"
        // gives "cat.jpg"; a URL without '/' is used whole because lastIndexOf returns -1. Returns
        // the full path on success, or an empty string when nothing has been merged yet or writing
        // fails, with a toast in either case.
        String download_name = ImageConfig.imageFolder;
        if (TextUtils.isEmpty(download_name)) {
            download_name = "download";
        }
        String dirName = getSaveDir(download_name);
        String filename = imageUrl.substring(imageUrl.lastIndexOf("/") + 1, imageUrl.length());
        if (mergedBitmap != null && saveBitmap(mergedBitmap, dirName, filename)) {
            Toast.makeText(getActivity(), "保存图片成功，图片存放路径为：" + dirName + filename, Toast.LENGTH_SHORT).show();
            return dirName + filename;
        } else {
            Toast.makeText(getActivity(), "下载失败", Toast.LENGTH_SHORT).show();
            return "";
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 100 to dirName + filename, so dirName must end with a
     * separator, as getSaveDir() ensures. Returns the result of compress(), or false when the file
     * cannot be opened.
     */
    public static boolean saveBitmap(Bitmap bitmap, String dirName, String filename) {
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        int quality = 100;
        OutputStream stream = null;
        try {
            stream = new FileOutputStream(dirName + filename);
            return bitmap.compress(format, quality, stream);
        } catch (FileNotFoundException e) {
            ThrowableExtension.printStackTrace(e);
            return false;
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Appends a trailing '/' to relativeDir when it is missing, builds the external storage root +
     * "/" + ImageConfig.appName + "/" + relativeDir, and creates the directories if they are
     * absent. The result ends with '/', so callers append a file name directly.
     */
    public String getSaveDir(String relativeDir) {
        if (relativeDir != null && !relativeDir.equals("") && !relativeDir.endsWith("/"))
            relativeDir = relativeDir + "/";
        String DEFAULT_ROOT = "/" + ImageConfig.appName + "/";
        String absolute_dir;
        if (isSdCardMounted()) {
            absolute_dir = Environment.getExternalStorageDirectory().toString() + DEFAULT_ROOT + relativeDir;
        } else {
            absolute_dir = Environment.getExternalStorageDirectory().toString() + DEFAULT_ROOT + relativeDir;
        }
        File absolute_dir_file = new File(absolute_dir);
        if (!absolute_dir_file.exists()) {
            absolute_dir_file.mkdirs();
        }
        return absolute_dir;
    }

    public boolean isSdCardMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
}
