/*
 * Drives the recording screen of a drawing palette. It looks up the views under rootView, wires
 * their clicks and the palette's scale, move and finish-drawing listeners, and turns user actions
 * into RecordCallback calls. The recordState field decides which actions are only applied locally
 * and which are also reported. Path finished, clean, revert, camera, page change, image edit and
 * upload are reported only while it is RECORD. The start and stop clicks only notify the callback,
 * so the state changes only through setRecordState, which also resets the palette, page indicator
 * and coach timer. Image gestures update the TouchImageView live and, when a gesture ends, send
 * the operation with its translation mapped into canvas coordinates; dialogs are built lazily,
 * reused, and dismissed together by release.
 */
package com.evtenia.dingdinglaoshi.ui.record;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.target.ImageViewTarget;
import com.velmenex.imagesharelib.ImageLoader;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.CoachImageOperation;
import com.evtenia.dingdinglaoshi.bean.PathInfo;
import com.evtenia.dingdinglaoshi.callback.RecordCallback;
import com.evtenia.dingdinglaoshi.gesture.MoveGestureDetector;
import com.evtenia.dingdinglaoshi.gesture.RotateGestureDetector;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.utils.DialogUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.RecordStateEnum;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;
import com.evtenia.dingdinglaoshi.view.MyPalette;
import com.evtenia.dingdinglaoshi.view.OneToOneScaleRelativeLayout;
import com.evtenia.dingdinglaoshi.view.TouchImageView;

public class RecordController implements View.OnClickListener {
    /**
     * Starts as INVALID, so the constructor's setRecordState call puts the screen into the idle
     * layout; setRecordState lays out the screen only for RECORD and INVALID.
     */
    private RecordStateEnum recordState = RecordStateEnum.INVALID;
    // 弹窗
    private Dialog stopRecordDialog;
    /**
     * Each dialog field stays null until first needed. The matching show method builds it once and
     * reuses it afterwards, and release dismisses and clears it.
     */
    private Dialog exitDialog;
    private Dialog saveDialog;
    private Dialog uploadChooserDialog;
    private Dialog uploadFailedDialog;
    private LoadingDialog loadingDialog;

    // 上部分
    private TextView nameText;
    private TextView closeText;
    private Chronometer coachDurationChronometer;
    private Chronometer onlineDurationChronometer;

    private View topBar;

    // 中间
    private MyPalette palette;
    private TextView pageText;
    private TouchImageView touchImageView;
    private ImageView pageImage;
    private ImageView menuButton;
    // 底部分
    private ImageView penButton;
    private ImageView cameraButton;
    private ImageView cleanButton;
    private ImageView revertButton;
    private ImageView eraserButton;
    private ImageView blueButton;
    private ImageView redButton;
    private ImageView purpleButton;

    private View bottomBar;
    private TextView startRecordText;
    private ImageView menuEntryButton;
    private ImageView editImageButton;
    private ImageView rotateImageButton;
    private ImageView uploadImageButton;
    private ImageView prevPageButton;
    private ImageView nextPageButton;

    private Context context;
    private RecordCallback callback;
    /**
     * Set to the wall-clock time each time the recording layout is shown.
     */
    private long recordStartTime;
    private View rootView;
    /**
     * Created on the thread that constructs the controller, so delayed palette refreshes run on
     * that thread's looper; release removes pending ones and sets it to null.
     */
    private Handler handler = new Handler();

    /**
     * Pinch gestures on the palette resize the image overlay; nothing happens while the overlay
     * holds no image.
     */
    private MyPalette.ScaleListener scaleListener = new MyPalette.ScaleListener() {
        @Override
        public void onScale(ScaleGestureDetector detector) {
            if (!touchImageView.isEmpty()) {
                float scaleFactor = detector.getScaleFactor();
                // The new scale is the current scale times this frame's factor, so factors
                // compound across frames: scale 1.5 with factor 1.1 gives 1.65.
                float scale = touchImageView.getScale() * scaleFactor;
                touchImageView.setScaleFactor(scale);
            }
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // The operation is reported only once, when the gesture ends, not on every frame.
            if (!touchImageView.isEmpty() && callback != null) {
                CoachImageOperation o = touchImageView.getOperation();
                // saveOperation is built from o before o's translation is replaced with canvas
                // coordinates through mapX and mapY. The callback then receives both the mapped
                // operation and the one built beforehand.
                CoachImageOperation saveOperation = new CoachImageOperation(o);
                o.setTranslateY(mapY((float) o.getTranslateY()));
                o.setTranslateX(mapX((float) o.getTranslateX()));
                callback.onImageOperation(o, saveOperation);
            }
        }
    };
    private MyPalette.MoveListener moveListener = new MyPalette.MoveListener() {
        @Override
        public void onMove(MoveGestureDetector detector) {
            // Adds this frame's movement delta to the current offsets: offset (10, 20) with delta
            // (3, -5) becomes (13, 15).
            if (!touchImageView.isEmpty()) {
                PointF pointF = detector.getMovementDelta();
                float offsetX = touchImageView.getOffsetX() + pointF.x;
                float offsetY = touchImageView.getOffsetY() + pointF.y;

                touchImageView.setOffset(offsetX, offsetY);
            }

        }

        @Override
        public void onMoveEnd(MoveGestureDetector detector) {
            if (!touchImageView.isEmpty() && callback != null) {

                // Reports in the same way as onScaleEnd: a copy is taken first, then the
                // translation of o is mapped to canvas coordinates.
                CoachImageOperation o = touchImageView.getOperation();
                CoachImageOperation saveOperation = new CoachImageOperation(o);
                o.setTranslateY(mapY((float) o.getTranslateY()));
                o.setTranslateX(mapX((float) o.getTranslateX()));
                callback.onImageOperation(o, saveOperation);
            }

        }
    };
    /**
     * Rotation gestures are received but change nothing; the image rotates only through the rotate
     * button, in steps of 90 degrees.
     */
    private MyPalette.RotateListener rotateListener = new MyPalette.RotateListener() {
        @Override
        public void onRotate(RotateGestureDetector mRotateDetector) {
        }

        @Override
        public void onRotateEnd(RotateGestureDetector mRotateDetector) {
        }
    };

    /**
     * Views are looked up and wired at once, so rootView must already contain every referenced id.
     * Several click paths call the callback without a null check.
     */
    public RecordController(Context context, View rootView, RecordCallback callback) {
        this.context = context;
        this.rootView = rootView;
        this.callback = callback;

        initViews();
    }

    private void initViews() {
        // Back and outside taps cannot close it, so it stays until hideLoading or release
        // dismisses it.
        loadingDialog = new LoadingDialog(context);
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);

        OneToOneScaleRelativeLayout rl = (OneToOneScaleRelativeLayout) rootView.findViewById(R.id.scale_view);
        // When the scaled layout changes, the palette's refreshScale runs 200 ms later on the
        // handler rather than inside this callback.
        rl.setListener(new OneToOneScaleRelativeLayout.OnScaleListener() {
            @Override
            public void onScaleChanged() {
                Logger.logError("onLayoutKeyChanged");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (palette != null) {
                            palette.refreshScale();

                        }

                    }
                }, 200);
            }
        });


        nameText = (TextView) rootView.findViewById(R.id.tv_name);
        closeText = (TextView) rootView.findViewById(R.id.tv_close);
        startRecordText = (TextView) rootView.findViewById(R.id.start_record);
        coachDurationChronometer = (Chronometer) rootView.findViewById(R.id.tv_coach_duration);
        onlineDurationChronometer = (Chronometer) rootView.findViewById(R.id.tv_online_duration);

        // 中间
        touchImageView = (TouchImageView) rootView.findViewById(R.id.touch_image_view);
        topBar = rootView.findViewById(R.id.rl_top);
        bottomBar = rootView.findViewById(R.id.rl_bottom);
        menuButton = (ImageView) rootView.findViewById(R.id.iv_menu);
        menuEntryButton = (ImageView) rootView.findViewById(R.id.menu);
        penButton = ((ImageView) rootView.findViewById(R.id.iv_pen));
        cameraButton = ((ImageView) rootView.findViewById(R.id.iv_camera));
        cleanButton = ((ImageView) rootView.findViewById(R.id.iv_clean));
        revertButton = ((ImageView) rootView.findViewById(R.id.iv_revert));
        eraserButton = ((ImageView) rootView.findViewById(R.id.iv_eraser));

        blueButton = ((ImageView) rootView.findViewById(R.id.iv_blue));
        redButton = ((ImageView) rootView.findViewById(R.id.iv_red));
        purpleButton = ((ImageView) rootView.findViewById(R.id.iv_purple));

        pageImage = ((ImageView) rootView.findViewById(R.id.img));
        editImageButton = ((ImageView) rootView.findViewById(R.id.iv_image_edit));
        rotateImageButton = ((ImageView) rootView.findViewById(R.id.iv_image_rotate));
        uploadImageButton = ((ImageView) rootView.findViewById(R.id.iv_image_upload));

        prevPageButton = (ImageView) rootView.findViewById(R.id.iv_pre_page);
        nextPageButton = (ImageView) rootView.findViewById(R.id.iv_next_page);
        pageText = (TextView) rootView.findViewById(R.id.tv_page);

        // palette must be found before the setRecordState call below, because the idle layout
        // clears and resets it.
        palette = (MyPalette) rootView.findViewById(R.id.mypalette);
        palette.setOnFinishDrawingListener(new MyPalette.FinishDrawingListener() {
            @Override
            public void onFinishDrawing(String draw_id) {
                // Finished strokes are reported only while recording; drawing while idle stays
                // local.
                if (recordState == RecordStateEnum.RECORD) {
                    callback.onPathFinished(draw_id);
                }
            }
        });
        closeText.setOnClickListener(this);
        startRecordText.setOnClickListener(this);
        penButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        menuEntryButton.setOnClickListener(this);
        cleanButton.setOnClickListener(this);
        revertButton.setOnClickListener(this);
        eraserButton.setOnClickListener(this);

        blueButton.setOnClickListener(this);
        redButton.setOnClickListener(this);
        purpleButton.setOnClickListener(this);
        prevPageButton.setOnClickListener(this);
        nextPageButton.setOnClickListener(this);

        editImageButton.setOnClickListener(this);
        rotateImageButton.setOnClickListener(this);
        uploadImageButton.setOnClickListener(this);

        penButton.setSelected(true);
        // Applies the initial INVALID state: idle labels, a cleared palette on page 1, a stopped
        // coach timer and an empty image overlay. It relies on every view above having been looked
        // up first.
        setRecordState(recordState);

        palette.setScaleListener(scaleListener);
        palette.setMoveListener(moveListener);
        palette.setRotateListener(rotateListener);

        // The online timer starts at construction and no state change here stops it. The coach
        // timer, by contrast, runs only while recording.
        startOnlineTimer();
        palette.setCurPage(1);
    }

    /**
     * 设置录制状态
     */
    public void setRecordState(RecordStateEnum recordState) {
        // Stored before the layout switch, so clicks that arrive afterwards see the new state.
        this.recordState = recordState;
        switch (recordState) {
            case RECORD:
                showRecordingState();
                break;
            case INVALID:
                showIdleState();
                break;
        }
    }

    /**
     * Recording starts on a blank first page, with drawing enabled and the pen selected.
     */
    private void showRecordingState() {
        if (palette != null) {
            penButton.setSelected(true);
            palette.setCanDraw(true);
            palette.resetState();
            palette.setCurPage(1);
            palette.clearAll();

        }
        updatePageIndicator();

        recordStartTime = System.currentTimeMillis();
        if (coachDurationChronometer != null) {
            // Setting the base to now makes the coach chronometer count from zero when recording
            // starts.
            coachDurationChronometer.setBase(SystemClock.elapsedRealtime());
            coachDurationChronometer.start();
        }
        closeText.setText("结束录制");
        startRecordText.setSelected(false);
        startRecordText.setText("结束录制");
    }

    /**
     * Going back to idle clears the drawings and sets pen color 0, the value the purple button
     * uses. It also returns to page 1, stops and zeroes the coach timer and empties the image
     * overlay.
     */
    private void showIdleState() {
        Logger.logError("resetUI");
        if (closeText != null) {
            closeText.setText("退出");
        }
        if (palette != null) {
            clearPalette();
            palette.setCanDraw(true);
            penButton.setSelected(true);
            palette.resetState();
            palette.setPenColor(0);
            palette.setCurPage(1);
        }

        updatePageIndicator();

        if (coachDurationChronometer != null) {
            // Stopped before the base is reset, so the timer shows zero instead of counting on.
            coachDurationChronometer.stop();
            coachDurationChronometer.setBase(SystemClock.elapsedRealtime());
        }

        resetImageView();

        startRecordText.setSelected(true);
        startRecordText.setText("开始录制");
    }

    @Override
    public void onClick(View v) {
        // Dispatches every wired button by its view id.
        switch (v.getId()) {
            case R.id.iv_pen:
                callback.onPenClick();
                break;
            case R.id.iv_clean:
                // The palette is always cleared locally; the clear is reported only while
                // recording.
                clearPalette();
                if (recordState == RecordStateEnum.RECORD) {
                    callback.onClean();
                }
                break;
            case R.id.menu:
            case R.id.iv_menu:
                toggleToolbar();
                break;

            // The buttons map to palette color indices: blue 2, red 1, purple 0.
            case R.id.iv_blue:
                palette.setPenColor(2);
                break;
            case R.id.iv_red:
                palette.setPenColor(1);
                break;
            case R.id.iv_purple:
                palette.setPenColor(0);
                break;

            case R.id.iv_pre_page:
                // While recording, a page turn is only requested through onPageChange; this branch
                // leaves the palette's current page unchanged.
                if (recordState == RecordStateEnum.RECORD) {
                    int page_id = palette.getCurPage() - 1;
                    // No request is made below page 1. On page 1, page_id is 0 and the click does
                    // nothing, and image edit mode is not left either.
                    if (page_id >= 1) {
                        callback.onPageChange(page_id);
                        // A page change switches image edit mode off in both places together, the
                        // palette mode and the TouchImageView editable flag.
                        if (palette.isImageEditMode()) {
                            palette.toggleImageEdit();
                            touchImageView.setEditable(false);
                            ToastUtils.showToast("您已退出图片编辑模式");
                        }

                    }


                } else {
                    // When idle, the palette turns the page itself and the indicator is refreshed
                    // from its new current page.
                    palette.previousPage();
                    updatePageIndicator();
                }

                break;
            case R.id.iv_next_page:
                if (recordState == RecordStateEnum.RECORD) {
                    // No upper bound is checked here; the requested page is always the current
                    // page plus one.
                    callback.onPageChange(palette.getCurPage() + 1);
                    if (palette.isImageEditMode()) {
                        palette.toggleImageEdit();
                        touchImageView.setEditable(false);
                        ToastUtils.showToast("您已退出图片编辑模式");
                    }
                } else {
                    palette.nextPage();
                    updatePageIndicator();
                }
                break;
            case R.id.iv_revert:
                // The revert is applied locally in both states; the returned path id is reported
                // only while recording.
                String cur_paint_id = palette.revert();
                if (recordState == RecordStateEnum.RECORD) {
                    callback.onRevert(cur_paint_id);
                }
                break;
            case R.id.start_record:
                // Stopping notifies the callback and then asks whether to save; starting only
                // notifies. Neither branch changes recordState itself.
                if (recordState == RecordStateEnum.RECORD) {
                    callback.onStopRecord();
                    showSaveDialog();
                } else {
                    callback.onStartRecord();
                }
                break;
            case R.id.iv_eraser:
                if (recordState == RecordStateEnum.RECORD) {
                }
                // The eraser is switched on whatever the record state is.
                palette.setEraser();
                break;
            case R.id.tv_close:
                // Close asks whether to exit when idle and whether to stop recording otherwise;
                // onCloseClicked repeats this logic for outside callers.
                if (recordState == RecordStateEnum.INVALID) {
                    showExitDialog();
                } else {
                    showStopRecordDialog();
                }
                break;
            case R.id.iv_camera:
                if (recordState == RecordStateEnum.RECORD) {
                    callback.onCameraClick();
                }
                break;
            case R.id.iv_image_rotate:
                // Rotation needs a loaded image and image edit mode, but not a recording. Each
                // click adds 90 degrees, and there is no wrap here, so 270 becomes 360.
                if (!touchImageView.isEmpty()) {
                    if (!palette.isImageEditMode()) {
                        ToastUtils.showToast("您当前未进入图片编辑模式");
                        return;
                    }

                    int degree = touchImageView.getDegree() + 90;
                    touchImageView.setDegree(degree);
                    if (callback != null) {
                        // Reported as after a gesture: a copy first, then the translation of o is
                        // mapped to canvas coordinates.
                        CoachImageOperation o = touchImageView.getOperation();
                        CoachImageOperation saveOperation = new CoachImageOperation(o);
                        o.setTranslateY(mapY((float) o.getTranslateY()));
                        o.setTranslateX(mapX((float) o.getTranslateX()));
                        callback.onImageOperation(o, saveOperation);
                    }
                }
                break;

            case R.id.iv_image_edit:
                // Edit mode can be toggled only while recording and with an image loaded. The
                // palette's new mode decides whether the overlay accepts touches.
                if (recordState == RecordStateEnum.RECORD) {
                    if (touchImageView.isEmpty()) {
                        ToastUtils.showToast("当前没有图片，无法编辑");
                        return;
                    }

                    boolean editable = palette.toggleImageEdit();
                    touchImageView.setEditable(editable);

                    if (editable) {
                        ToastUtils.showToast("您已进入图片编辑模式");
                    } else {
                        ToastUtils.showToast("您已退出图片编辑模式");
                    }
                }
                break;
            case R.id.iv_image_upload:
                if (recordState == RecordStateEnum.RECORD) {
                    // The upload source chooser opens only while recording; otherwise a toast
                    // tells the user to start recording first.
                    showUploadChooser();

                } else {
                    ToastUtils.showToast("录制开始后才可使用");
                }
                break;
        }
    }

    /**
     * Built once by DialogUtils and shown again on later calls. Both choices are forwarded to the
     * callback, which does the actual picking.
     */
    private void showUploadChooser() {
        if (uploadChooserDialog != null) {
            uploadChooserDialog.show();
        } else {
            uploadChooserDialog = DialogUtils.showImageSourceDialog(context, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.tv_from_system:
                            if (callback != null) {
                                callback.onPickFromSystem();
                            }
                            break;
                        case R.id.tv_from_tencent:
                            if (callback != null) {
                                callback.onPickFromTencent();
                            }
                            break;
                    }
                }
            });
        }
    }

    private void showStopRecordDialog() {
        if (stopRecordDialog == null) {
            // On the first call createTwoButtonDialog shows the dialog itself; later calls show
            // the stored one. Confirm stops recording and opens the save question, and cancel only
            // closes.
            stopRecordDialog = createTwoButtonDialog(context, "您正在录制中，您确定要结束录制吗？", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.confirm) {
                        if (callback != null) {
                            callback.onStopRecord();
                        }
                        showSaveDialog();
                    }
                }
            });

        } else {
            stopRecordDialog.show();
        }
    }


    private void showExitDialog() {
        if (exitDialog == null) {
            // Confirm asks the callback to exit; cancel or a tap outside only closes the dialog.
            exitDialog = createTwoButtonDialog(context, "您真的要退出吗？", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.confirm) {
                        if (callback != null) {
                            callback.onExit();
                        }
                    }
                }
            });
        } else {
            exitDialog.show();
        }
    }

    private void showSaveDialog() {
        if (saveDialog == null) {
            // Confirm saves and cancel discards, each through the callback.
            saveDialog = createTwoButtonDialog(context, "是否保存本次录制结果？", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.confirm) {
                        if (callback != null) {
                            callback.onSave();
                        }
                    } else if (v.getId() == R.id.cancel) {
                        if (callback != null) {
                            callback.onDiscard();
                        }
                    }
                }
            });
            // These flags are set after createTwoButtonDialog has already shown the dialog. They
            // stop back and outside taps from closing it, so save or discard must be chosen.
            saveDialog.setCanceledOnTouchOutside(false);
            saveDialog.setCancelable(false);
        } else {
            saveDialog.show();
        }
    }

    /**
     * Shows the palette's current page number as plain text.
     */
    public void updatePageIndicator() {
        if (pageText != null) {
            pageText.setText(palette.getCurPage() + "");
        }
    }

    private void toggleToolbar() {
        if (bottomBar != null && topBar != null) {
            // The new visibility comes from the bottom bar alone and is applied to both bars, so
            // they always end up matching.
            int newVisibility = bottomBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
            topBar.setVisibility(newVisibility);
            bottomBar.setVisibility(newVisibility);
        }
    }

    public void setCanDraw(boolean canDraw) {
        // Keeps the pen button's selected look in step with whether drawing is enabled.
        penButton.setSelected(canDraw);
        palette.setCanDraw(canDraw);
    }


    public void setPaintId(PathInfo pathInfo, int paintId, String strokeJson) {
        if (palette != null) {

            palette.setPaintId(pathInfo, paintId, strokeJson);
        }
    }

    public void loadImage(String url, final CoachImageOperation operation) {
        // pageImage is the request's target view, but setResource is overridden, so the loaded
        // bitmap goes to touchImageView instead of pageImage.
        ImageLoader.getInstance().getRequestManager(context).load(ApiUrls.decodeUrl(url)).asBitmap().into(new ImageViewTarget<Bitmap>(pageImage) {
            @Override
            protected void setResource(Bitmap loadedImage) {

                // The given operation is applied together with the bitmap.
                touchImageView.setImageBitamp(loadedImage, operation);
            }
        });
    }

    public void resetImageView() {
        touchImageView.reset();

    }

    public void loadImageIfEditing(String url, final CoachImageOperation operation) {
        // Loads only into an empty overlay, so an image already shown is kept.
        if (touchImageView.isEmpty()) {
            loadImage(url, operation);
        }


    }

    public void setCurPage(int page_id) {
        palette.setCurPage(page_id);
    }

    public void release() {
        if (handler != null) {
            // Pending delayed refreshes are removed before the handler is dropped, so none of them
            // run after release.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        // Each dialog is dismissed and cleared; calling its show method again would build a new
        // one.
        if (stopRecordDialog != null) {
            stopRecordDialog.dismiss();
            stopRecordDialog = null;
        }
        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog = null;
        }
        if (saveDialog != null) {
            saveDialog.dismiss();
            saveDialog = null;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (uploadChooserDialog != null) {
            uploadChooserDialog.dismiss();
            uploadChooserDialog = null;
        }
        if (uploadFailedDialog != null) {
            uploadFailedDialog.dismiss();
            uploadFailedDialog = null;
        }
    }

    public void abandonUpload() {
        if (callback != null) {
            callback.onUploadAbandoned();
        }
    }

    /**
     * Removes all drawing from the palette, and does nothing while palette is null.
     */
    public void clearPalette() {
        if (palette != null) {
            palette.clearAll();
        }
    }

    public float mapX(float x) {
        // Converts a view x coordinate to palette canvas coordinates; without a palette the value
        // passes through unchanged.
        return palette != null ? palette.toCanvasX(x) : x;
    }

    public float mapY(float y) {
        // The y counterpart of mapX, used in the same way before image operations are reported.
        return palette != null ? palette.toCanvasY(y) : y;
    }

    public void scheduleRefreshPalette() {
        if (palette != null) {
            // The same 200 ms delayed refreshScale as the layout scale listener; palette is
            // checked when the refresh is scheduled, not when it runs.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    palette.refreshScale();

                }
            }, 200);
        }
    }

    public void startOnlineTimer() {
        if (onlineDurationChronometer != null) {
            // Setting the base to now restarts the displayed online time from zero on each call.
            onlineDurationChronometer.setBase(SystemClock.elapsedRealtime());
            onlineDurationChronometer.start();
        }
    }

    /**
     * 创建两个按钮的弹窗
     *
     * @param mContext 弹窗所在的context
     * @param content  弹窗内容
     * @param listener 按钮监听
     */
    private Dialog createTwoButtonDialog(Context mContext, String content, final View.OnClickListener listener) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.dialog_two_btn, null);
        final Dialog alertDialog = new Dialog(mContext, R.style.dialog);
        alertDialog.setContentView(v);
        // A tap outside cancels the dialog without running the listener; callers that need an
        // answer turn this off.
        alertDialog.setCanceledOnTouchOutside(true);
        // The dialog is shown before its text and buttons are wired, so callers receive a dialog
        // that is already visible.
        alertDialog.show();
        TextView mContent = (TextView) v.findViewById(R.id.content);
        if (content != null) {
            mContent.setText(content);
        }
        TextView mConfirm = (TextView) v.findViewById(R.id.confirm);
        TextView mCancel = (TextView) v.findViewById(R.id.cancel);
        // Both buttons dismiss the dialog first and then pass the clicked view to the same
        // listener, which tells confirm from cancel by id.
        mConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v1) {
                alertDialog.dismiss();
                if (listener != null) {
                    listener.onClick(v1);
                }
            }
        });
        mCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v1) {
                alertDialog.dismiss();
                if (listener != null) {
                    listener.onClick(v1);
                }

            }
        });
        return alertDialog;
    }


    public void onCloseClicked() {
        // The same close logic as the close button, open to callers outside this class.
        if (recordState == RecordStateEnum.INVALID) {
            showExitDialog();
        } else {
            showStopRecordDialog();
        }
    }

    public void showLoading(String hint) {
        // Reuses the single loading dialog and sets its text right after showing it; updateLoading
        // changes the text while it stays visible.
        loadingDialog.show();
        loadingDialog.setLoadingText(hint);
    }

    public void updateLoading(String hint) {
        loadingDialog.setLoadingText(hint);
    }

    public void hideLoading() {
        loadingDialog.dismiss();
    }

    public void showUploadFailedDialog() {
        if (uploadFailedDialog == null) {
            // Confirm retries through the callback and cancel goes through abandonUpload. Back and
            // outside taps are disabled, so one of the two must be chosen.
            uploadFailedDialog = DialogUtils.showConfirmDialog(context, "课程文件上传失败，是否重新上传？", "退出", "重传", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.confirm) {
                        if (callback != null) {
                            callback.onRetryUpload();
                        }
                    } else if (v.getId() == R.id.cancel) {
                        abandonUpload();
                    }
                }
            });
            uploadFailedDialog.setCancelable(false);
            uploadFailedDialog.setCanceledOnTouchOutside(false);
        }
        // Shown on every call, whether the dialog was just created or reused.
        uploadFailedDialog.show();
    }
}
