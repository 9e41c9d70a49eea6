/*
 * A singleton wrapper around Glide that loads images into ImageView widgets, with optional
 * placeholder, center-crop, rounded-corner, circle and auto-rotate treatments. Every request first
 * goes through getRequestManager, which falls back to the application context when Glide rejects
 * the given context. It also goes through decodeUrl, which percent-decodes any URL that contains
 * '%'. Requests are built fluently and end in into(), so they run asynchronously and deliver on
 * Glide callbacks. getCachedFile is the only method that waits on a result, blocking in get()
 * until the download finishes.
 */
package com.velmenex.imagesharelib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.annotation.DrawableRes;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ImageLoader {

    /**
     * Private so that getInstance is the only way to obtain the shared loader.
     */
    private ImageLoader() {
    }

    /**
     * Holder idiom: the JVM initializes this nested class on the first getInstance call, which
     * creates exactly one instance lazily and thread-safely.
     */
    private static class InstanceHolder {
        private static final ImageLoader INSTANCE = new ImageLoader();
    }

    public static ImageLoader getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public int dp2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 10dp at density 2.75
        // gives 27.5 + 0.5 = 28.
        return (int) (dpValue * scale + 0.5f);
    }


    /**
     * 获取失败时改用ApplicationContext获取
     */
    public RequestManager getRequestManager(Context context) {
        RequestManager requestManager;
        try {
            // Glide.with can throw, for example for an activity that is already destroyed; the
            // application-context manager then still serves the load, but ties it to the app's
            // lifecycle rather than the screen's.
            requestManager = Glide.with(context);
        } catch (Exception e) {
            if (ImageConfig.debug) {
                e.printStackTrace();
            }
            requestManager = Glide.with(context.getApplicationContext());
        }
        return requestManager;
    }

    /**
     * 直接加载图片
     */
    public void load(Context context, String url, ImageView img) {
        // No placeholder or error drawable is set here; the URL is decoded first, like in every
        // other loader method.
        getRequestManager(context).load(decodeUrl(url))
                .into(img);
    }
    /**
     * 带占位图和错误图加载图片
     */
    public void loadWithPlaceholder(Context context, String urlSmall, ImageView img, @DrawableRes int placeholder, @DrawableRes int errorImg) {
        getRequestManager(context)
                .load(decodeUrl(urlSmall))
                .placeholder(placeholder)
                .error(errorImg)
                .into(img);
    }

    /**
     * Both branches center-crop; only the rounded one adds corner rounding.
     */
    public void loadWithTransform(Context context, String url, ImageView img, boolean isShowRoundCorner) {
        if (isShowRoundCorner) {
            loadRoundedCorners(context, url, img);
        } else {
            loadCropped(context, url, img);
        }
    }

    public void loadRoundedCorners(Context context, String url, ImageView img) {
        // CenterCrop runs before the corner transformation so the corners are rounded on the final
        // cropped bitmap; in the reverse order, cropping would cut the rounded corners away. The
        // value 13 is passed to RoundedCornersTransformation as is.
        getRequestManager(context).load(decodeUrl(url))
                .asBitmap()
                .transform(
                        new Transformation[]{new com.bumptech.glide.load.resource.bitmap.CenterCrop(context),
                                new RoundedCornersTransformation(context, 13)
                        })
                .into(img);
    }

    public void loadCropped(Context context, String url, ImageView img) {
        getRequestManager(context).load(decodeUrl(url))
                .asBitmap()
                .transform(
                        new BitmapTransformation[]{new com.bumptech.glide.load.resource.bitmap.CenterCrop(context)})
                .into(img);
    }

    /**
     * 带默认图片加载图片
     */
    public void loadWithDefault(Context context, String url, ImageView img, @DrawableRes int defaultImg) {
        // The same drawable serves as placeholder and error image, so it shows while loading and
        // stays if the load fails.
        getRequestManager(context).load(decodeUrl(url))
                .placeholder(defaultImg)
                .error(defaultImg)
                .into(img);
    }

    /**
     * 竖图旋转90度后显示
     */
    public void loadAutoRotate(final Context context, final String url, final ImageView img, @DrawableRes int defaultImg) {
        // A SimpleTarget receives the bitmap instead of the view, so this code must set the image
        // on the view itself after deciding on rotation.
        getRequestManager(context).load(decodeUrl(url))
                .asBitmap()
                .placeholder(defaultImg)
                .error(defaultImg)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        Log.e("TAG", "width = " + resource.getWidth() + ",height = " + resource.getHeight());
                        Log.e("TAG", "url is " + decodeUrl(url));
                        // Landscape and square bitmaps are shown unchanged; a portrait one, e.g.
                        // 600x800, is rotated 90 degrees clockwise into a new 800x600 bitmap, with
                        // filtering for smoother edges.
                        if (resource.getWidth() >= resource.getHeight()) {
                            img.setImageBitmap(resource);
                        } else {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(90);
                            img.setImageBitmap(Bitmap.createBitmap(resource, 0, 0,resource.getWidth(), resource.getHeight(),matrix, true));
                        }
                    }
                });
    }

    public void loadCircle(final Context context, String url, final ImageView img,int targetDp) {
        getRequestManager(context).load(decodeUrl(url))
                .asBitmap()
                .override(dp2px(context,targetDp),dp2px(context,targetDp))
                .into(new ImageViewTarget<Bitmap>(img) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // setCircular clips the drawable to a circle whose diameter is the
                        // bitmap's shorter side.
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        img.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }

    public void loadCircleWithDefault(final Context context, String url, final @DrawableRes int defaultImg, final ImageView img) {
        getRequestManager(context).load(decodeUrl(url))
                .asBitmap()
                .placeholder(defaultImg)
                .error(defaultImg)
                .into(new ImageViewTarget<Bitmap>(img) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // A null bitmap falls back to the default resource instead of a circle.
                        if (resource == null) {
                            img.setImageResource(defaultImg);
                        } else {
                            RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            img.setImageDrawable(circularBitmapDrawable);
                        }
                    }
                });
    }

    public void loadCircleSimple(final Context context, String url, final ImageView img) {
        getRequestManager(context).load(decodeUrl(url))
                .asBitmap()
                .into(new ImageViewTarget<Bitmap>(img) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // A null bitmap leaves whatever the view already shows.
                        if (resource != null) {
                            RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            img.setImageDrawable(circularBitmapDrawable);
                        }
                    }
                });
    }

    public File getCachedFile(final Context context, String url) {
        File temp = null;
        try {
            // Integer.MIN_VALUE is Glide's original-size marker, so the full file is downloaded.
            // get() blocks until the download completes, so callers must be off the main thread;
            // any failure is printed and null is returned.
            temp = getRequestManager(context).load(decodeUrl(url))
                    .downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return temp;
    }

    public String decodeUrl(String url) {
        // Decoding happens only when '%' is present, e.g. "a%20b.jpg" becomes "a b.jpg"; null and
        // strings without '%' are returned untouched.
        if (url != null && url.contains("%")) {
            try {
                url = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return url;
    }
}
