package com.velmenex.imagesharelib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.annotation.DrawableRes;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.g_2;
import com.bumptech.glide.i;
import com.bumptech.glide.load.f;
import com.bumptech.glide.load.resource.bitmap.d;
import com.bumptech.glide.request.a.c;
import com.bumptech.glide.request.b.e;
import com.bumptech.glide.request.b.g;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ImageLoader {

    private ImageLoader() {
    }

    private static class InstanceHolder {
        private static final ImageLoader INSTANCE = new ImageLoader();
    }

    public static ImageLoader getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public int dp2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }


    /**
     * 获取失败时改用ApplicationContext获取
     */
    public i getRequestManager(Context context) {
        i requestManager;
        try {
            requestManager = g_2.b(context);
        } catch (Exception e) {
            if (ImageConfig.debug) {
                e.printStackTrace();
            }
            requestManager = g_2.b(context.getApplicationContext());
        }
        return requestManager;
    }

    /**
     * 直接加载图片
     */
    public void load(Context context, String url, ImageView img) {
        getRequestManager(context).a(decodeUrl(url))
                .a(img);
    }
    /**
     * 带占位图和错误图加载图片
     */
    public void loadWithPlaceholder(Context context, String urlSmall, ImageView img, @DrawableRes int placeholder, @DrawableRes int errorImg) {
        getRequestManager(context)
                .a(decodeUrl(urlSmall))
                .a(placeholder)
                .b(errorImg)
                .a(img);
    }

    public void loadWithTransform(Context context, String url, ImageView img, boolean isShowRoundCorner) {
        if (isShowRoundCorner) {
            loadRoundedCorners(context, url, img);
        } else {
            loadCropped(context, url, img);
        }
    }

    public void loadRoundedCorners(Context context, String url, ImageView img) {
        getRequestManager(context).a(decodeUrl(url))
                .j()
                .a(
                        new f[]{new com.bumptech.glide.load.resource.bitmap.i(context),
                                new jp.wasabeef.glide.transformations.a_2(context, 13)
                        })
                .a(img);
    }

    public void loadCropped(Context context, String url, ImageView img) {
        getRequestManager(context).a(decodeUrl(url))
                .j()
                .a(
                        new d[]{new com.bumptech.glide.load.resource.bitmap.i(context)})
                .a(img);
    }

    /**
     * 带默认图片加载图片
     */
    public void loadWithDefault(Context context, String url, ImageView img, @DrawableRes int defaultImg) {
        getRequestManager(context).a(decodeUrl(url))
                .a(defaultImg)
                .b(defaultImg)
                .a(img);
    }

    /**
     * 竖图旋转90度后显示
     */
    public void loadAutoRotate(final Context context, final String url, final ImageView img, @DrawableRes int defaultImg) {
        getRequestManager(context).a(decodeUrl(url))
                .j()
                .a(defaultImg)
                .b(defaultImg)
                .a(new g<Bitmap>() {
                    @Override
                    public void a(Bitmap resource, c<? super Bitmap> glideAnimation) {
                        Log.e("TAG", "width = " + resource.getWidth() + ",height = " + resource.getHeight());
                        Log.e("TAG", "url is " + decodeUrl(url));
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
        getRequestManager(context).a(decodeUrl(url))
                .j()
                .a(dp2px(context,targetDp),dp2px(context,targetDp))
                .a(new e<Bitmap>(img) {
                    @Override
                    protected void a(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        img.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }

    public void loadCircleWithDefault(final Context context, String url, final @DrawableRes int defaultImg, final ImageView img) {
        getRequestManager(context).a(decodeUrl(url))
                .j()
                .a(defaultImg)
                .b(defaultImg)
                .a(new e<Bitmap>(img) {
                    @Override
                    protected void a(Bitmap resource) {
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
        getRequestManager(context).a(decodeUrl(url))
                .j()
                .a(new e<Bitmap>(img) {
                    @Override
                    protected void a(Bitmap resource) {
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
            temp = getRequestManager(context).a(decodeUrl(url))
                    .c(Integer.MIN_VALUE, Integer.MIN_VALUE).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return temp;
    }

    public String decodeUrl(String url) {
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
