/*
 * Runs a one-shot camera screen. onResume opens the camera and onPause releases it. The preview
 * starts in surfaceCreated, which the holder calls, or which onResume calls itself when the
 * surface already exists. One shutter tap takes a picture, and savePhoto writes it to path before
 * the screen finishes with the result.
 */
package com.evtenia.dingdinglaoshi.crop;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.utils.FileUtils;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Camera screen: shows the camera's preview, and "拍照" writes the photo (JPEG) to the path given
 * in the extra "path" (a new file in the photo folder when it is empty), then returns RESULT_OK
 * with that path in the extra "path".
 */
public class TakePhotoActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener {

    private Camera camera;
    private String path;
    /**
     * Set on the first shutter tap and never cleared, because the screen finishes once the picture
     * has been handled.
     */
    private boolean taking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_photo);
        path = getIntent().getStringExtra("path");
        if (TextUtils.isEmpty(path)) {
            path = FileUtils.photoDir + "photo_" + System.currentTimeMillis() + ".jpg";
        }
        ((SurfaceView) findViewById(R.id.surface_view)).getHolder().addCallback(this);
        findViewById(R.id.tv_take_photo).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        // Camera.open returns null when the device has no back-facing camera, and throws when the
        // camera is busy or not permitted. Both cases end the screen here.
        if (camera == null) {
            Toast.makeText(this, "相机不可用，请检查是否有拍照权限", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            SurfaceHolder holder = ((SurfaceView) findViewById(R.id.surface_view)).getHolder();
            // When the user returns to the screen the surface may already exist, so surfaceCreated
            // will not fire again and the preview has to be started here instead.
            if (holder.getSurface() != null && holder.getSurface().isValid()) {
                surfaceCreated(holder);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing the camera on pause frees it for other apps. onResume opens it again.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_cancel) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (camera != null && !taking) {
            taking = true;
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera c) {
                    savePhoto(data);
                }
            });
        }
    }

    private void savePhoto(byte[] jpeg) {
        if (jpeg == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            // Overwrites any file already at path. The finally block closes the stream even when
            // the write fails.
            FileOutputStream out = new FileOutputStream(path);
            try {
                out.write(jpeg);
            } finally {
                out.close();
            }
            setResult(RESULT_OK, new Intent().putExtra("path", path));
        } catch (IOException e) {
            // A failed write reports cancel, and the screen still finishes below.
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
