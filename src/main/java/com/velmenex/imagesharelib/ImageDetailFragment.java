/*
 * Shows one image full screen with zoom support, loading a small preview first and then the
 * full-size image. newInstance() decodes the URLs and stores them as arguments, and onCreate()
 * reads them back. onCreateView() binds the ImageView to a PhotoAttacher whose tap closes the host
 * activity. onActivityCreated() starts the loads through ImageLoader's request manager. Both loads
 * write into the same ImageView, so the full image replaces the preview once it arrives.
 */
package com.velmenex.imagesharelib;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.request.target.ImageViewTarget;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.velmenex.imagesharelib.photoview.PhotoAttacher;

import java.net.URLDecoder;

public class ImageDetailFragment extends Fragment {
    private String imageUrl, smallUrl;
    private ImageView imageView;
    private PhotoAttacher photoAttacher;
    private ProgressBar progressBar;

    /**
     * Creates a fragment for the given image URLs, decoding them first if they
     * are URL-encoded.
     */
    public static ImageDetailFragment newInstance(String imageUrl, String smallurl) {
        // Decoding runs only when a '%' is present, so "a%20b.jpg" becomes "a b.jpg" while plain
        // URLs are stored unchanged. A decoding error or a null URL is caught here, and the values
        // reached so far are stored as they are.
        ImageDetailFragment f = new ImageDetailFragment();
        Bundle args = new Bundle();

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

    public ImageDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both URLs are null, and an empty smallUrl makes onActivityCreated() go
        // straight to loadFullImage().
        imageUrl = getArguments() != null ? getArguments().getString("url") : null;
        smallUrl = getArguments() != null ? getArguments().getString("smallurl") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_image_detail, container, false);
        imageView = (ImageView) v.findViewById(R.id.image);
        photoAttacher = new PhotoAttacher(imageView);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        // Any tap on the image ends the host activity; the getActivity() check covers a tap that
        // arrives after the fragment is detached.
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
        // The full image is requested after the small one arrives or fails to load, or at once
        // when smallUrl is empty. When both URLs are equal, the second request is skipped.
        if (!TextUtils.isEmpty(smallUrl)) {
            ImageLoader.getInstance()
                    .getRequestManager(getActivity())
                    .load(smallUrl)
                    .asBitmap()
                    .into(new ImageViewTarget<Bitmap>(imageView) {
                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            // The super call lets ImageViewTarget show the error drawable before
                            // the full image is tried.
                            super.onLoadFailed(e, errorDrawable);
                            if (!TextUtils.equals(imageUrl, smallUrl)) {
                                loadFullImage();
                            }
                        }

                        @Override
                        protected void setResource(Bitmap resource) {

                            // A null bitmap leaves the view untouched and does not start the
                            // full-size load.
                            if (resource != null) {
                                imageView.setImageBitmap(resource);
                                photoAttacher.update();
                                if (!TextUtils.equals(imageUrl, smallUrl)) {
                                    loadFullImage();
                                }
                            }
                        }
                    });
        } else {
            loadFullImage();
        }
    }

    /**
     * Requests imageUrl as a bitmap into the same ImageView and shows the progress bar from the
     * start of the load until success or failure. It is called from either callback of the preview
     * request or directly from onActivityCreated().
     */
    public void loadFullImage() {
        ImageLoader.getInstance()
                .getRequestManager(getActivity())
                .load(imageUrl)
                .asBitmap()
                .into(new ImageViewTarget<Bitmap>(imageView) {
                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    protected void setResource(Bitmap resource) {
                        // The bar is hidden before the null check, so a null result still ends the
                        // loading indicator.
                        progressBar.setVisibility(View.GONE);
                        if (resource != null) {
                            imageView.setImageBitmap(resource);
                            // update() is called after each new bitmap so the attacher works from
                            // the drawable now shown.
                            photoAttacher.update();
                            if (imageView.getDrawingCache() != null && !imageView.getDrawingCache().isRecycled()) {
                                imageView.getDrawingCache().recycle();
                            }
                        }
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
