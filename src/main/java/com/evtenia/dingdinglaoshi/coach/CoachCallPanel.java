/*
 * Drives the tutoring call screen. It finds the toolbar, palette, image and timer views under a
 * given root view, handles their clicks and the palette's scale and move gestures, and passes user
 * actions on to a CallListener. The stored callState decides which clicks reach the listener and
 * which act only on the local palette; setCallState switches the UI between incoming, connecting,
 * in-call and idle. Remote strokes, pages and images come back in through the public setters.
 * release cancels pending handler tasks, the wait-view timer and any open dialogs.
 */
package com.evtenia.dingdinglaoshi.coach;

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
import com.evtenia.dingdinglaoshi.bean.PaintInfo;
import com.evtenia.dingdinglaoshi.bean.PathInfo;
import com.evtenia.dingdinglaoshi.bean.SimpleUserInfo;
import com.evtenia.dingdinglaoshi.callback.CallListener;
import com.evtenia.dingdinglaoshi.gesture.MoveGestureDetector;
import com.evtenia.dingdinglaoshi.gesture.RotateGestureDetector;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.utils.CallStateEnum;
import com.evtenia.dingdinglaoshi.utils.DialogUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.view.AnswerWaitView;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;
import com.evtenia.dingdinglaoshi.view.MyPalette;
import com.evtenia.dingdinglaoshi.view.OneToOneScaleRelativeLayout;
import com.evtenia.dingdinglaoshi.view.TouchImageView;

import java.util.List;

/**
 * A single onClick serves every button wired in initViews and dispatches on the view id.
 */
public class CoachCallPanel implements View.OnClickListener {

    //公用的一些东西
    private Context context;
    /**
     * Starts as INVALID, so the setCallState(callState) call in initViews runs resetUI and the
     * screen opens in its idle layout.
     */
    private CallStateEnum callState = CallStateEnum.INVALID;

    private Dialog leaveDialog;//离开辅导的提示dialog
    private Dialog offlineDialog;//下线的提示dialog
    private Dialog uploadSourceDialog;//上传图片的来源选择dialog
    private Dialog reuploadDialog;//上传失败需要重传dialog
    private Dialog cameraPermissionDialog;//权限dialog
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so the panel must be
     * created on a looper thread, normally the UI thread.
     */
    private Handler handler = new Handler();


    /**
     * UI所有的控件，按照顺序来
     */
    private ImageView penButton;//画笔
    private ImageView cameraButton;//相机

    private ImageView cleanButton;//清空
    private ImageView revertButton;//撤销
    private ImageView eraserButton;//橡皮擦

    private ImageView blueButton;//蓝笔
    private ImageView redButton;//红笔
    private ImageView purpleButton;//紫色

    private ImageView prePageButton;//上一页
    private ImageView nextPageButton;//下一页
    private TextView pageText;//当前页文字

    private ImageView menuButton;//菜单按钮
    private ImageView imageEditButton;//图片编辑按钮
    private ImageView imageRotateButton;//图片旋转按钮
    private ImageView imageUploadButton;//图片上传按钮

    //头部相关
    private LoadingDialog loadingDialog;
    private View topBar;//顶部
    private View bottomBar;//底部
    private AnswerWaitView answerWaitView;//待接听页面
    private TextView nameText;//名称
    private TextView closeText;//关闭按键
    private Chronometer coachTimer;//辅导时计算
    private long coachStartTime;//辅导开始时间
    private Chronometer onlineTimer;//在线时长计算器

    private MyPalette palette;//自定义画板
    private CallListener coachListener;

    /**
     * Shows the shared image beneath the palette; the palette's gesture listeners below move and
     * scale this view, not the palette.
     */
    private TouchImageView touchImageView;
    /**
     * Acts only as the holder view for the Glide target in loadImage, whose overridden setResource
     * sends the bitmap to touchImageView instead.
     */
    private ImageView imageTarget;
    private ImageView menuIconButton;
    private View rootView;


    /**
     * rootView must already hold every id looked up in initViews, because the results are cast and
     * used right away without null checks.
     */
    public CoachCallPanel(Context context, View rootView, CallListener coachListener) {
        this.context = context;
        this.rootView = rootView;
        this.coachListener = coachListener;
        initViews();
    }


    private void initViews() {
        loadingDialog = new LoadingDialog(context);
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);

        final OneToOneScaleRelativeLayout scaleRelativeLayout = (OneToOneScaleRelativeLayout) rootView.findViewById(R.id.scale_view);
        scaleRelativeLayout.setListener(new OneToOneScaleRelativeLayout.OnScaleListener() {
            @Override
            public void onScaleChanged() {
                // Each scale change posts its own refreshScale task 200 ms later; none of these
                // tasks are cancelled until release clears the handler.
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

        answerWaitView = (AnswerWaitView) rootView.findViewById(R.id.wait_view);
        nameText = (TextView) rootView.findViewById(R.id.tv_name);
        closeText = (TextView) rootView.findViewById(R.id.tv_close);
        coachTimer = (Chronometer) rootView.findViewById(R.id.tv_coach_duration);
        onlineTimer = (Chronometer) rootView.findViewById(R.id.tv_online_duration);
        touchImageView = (TouchImageView) rootView.findViewById(R.id.touch_image_view);

        topBar = rootView.findViewById(R.id.rl_top);
        bottomBar = rootView.findViewById(R.id.rl_bottom);

        menuIconButton = (ImageView) rootView.findViewById(R.id.iv_menu);
        menuButton = (ImageView) rootView.findViewById(R.id.menu);
        penButton = (ImageView) rootView.findViewById(R.id.iv_pen);
        cameraButton = (ImageView) rootView.findViewById(R.id.iv_camera);

        cleanButton = (ImageView) rootView.findViewById(R.id.iv_clean);
        revertButton = (ImageView) rootView.findViewById(R.id.iv_revert);
        eraserButton = (ImageView) rootView.findViewById(R.id.iv_eraser);

        blueButton = (ImageView) rootView.findViewById(R.id.iv_blue);
        redButton = (ImageView) rootView.findViewById(R.id.iv_red);
        purpleButton = (ImageView) rootView.findViewById(R.id.iv_purple);

        imageTarget = (ImageView) rootView.findViewById(R.id.img);
        imageEditButton = (ImageView) rootView.findViewById(R.id.iv_image_edit);
        imageRotateButton = (ImageView) rootView.findViewById(R.id.iv_image_rotate);
        imageUploadButton = (ImageView) rootView.findViewById(R.id.iv_image_upload);

        prePageButton = (ImageView) rootView.findViewById(R.id.iv_pre_page);
        nextPageButton = (ImageView) rootView.findViewById(R.id.iv_next_page);
        pageText = (TextView) rootView.findViewById(R.id.tv_page);

        palette = (MyPalette) rootView.findViewById(R.id.mypalette);
        palette.setOnFinishDrawingListener(new MyPalette.FinishDrawingListener() {
            @Override
            public void onFinishDrawing(String paint) {
                // Finished strokes are sent to the listener only during a call; outside a call
                // they stay on the local palette.
                if (callState == CallStateEnum.AUDIO) {
                    coachListener.onFinishDrawing(paint);
                }
            }
        });

        closeText.setOnClickListener(this);
        answerWaitView.setAnswerClickListener(this);
        penButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        menuIconButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        cleanButton.setOnClickListener(this);
        revertButton.setOnClickListener(this);
        eraserButton.setOnClickListener(this);
        blueButton.setOnClickListener(this);
        redButton.setOnClickListener(this);
        purpleButton.setOnClickListener(this);
        prePageButton.setOnClickListener(this);
        nextPageButton.setOnClickListener(this);
        imageEditButton.setOnClickListener(this);
        imageRotateButton.setOnClickListener(this);
        imageUploadButton.setOnClickListener(this);


        penButton.setSelected(true);
        // If the wait view times out, this is treated like the user refusing the call, and
        // onHangUp is sent.
        answerWaitView.setListener(new AnswerWaitView.OnTimeoutListener() {
            @Override
            public void onTimeout() {
                if (coachListener != null) {
                    coachListener.onHangUp();
                }
            }
        });

        //按当前状态初始化UI
        setCallState(callState);
        //设置画板的缩放监听
        palette.setScaleListener(scaleListener);

        //设置平移、旋转监听和初始页码
        palette.setMoveListener(moveListener);
        palette.setRotateListener(rotateListener);
        // Pages are numbered from 1; the previous-page handler refuses any target below 1.
        palette.setCurPage(1);
    }


    /**
     * Scaling is cumulative: the detector's per-event factor multiplies the view's current scale,
     * e.g. scale 1.5 with factor 1.1 becomes 1.65. Nothing happens while no image is loaded.
     */
    private MyPalette.ScaleListener scaleListener = new MyPalette.ScaleListener() {
        @Override
        public void onScale(ScaleGestureDetector detector) {
            if (!touchImageView.isEmpty()) {
                float scale = detector.getScaleFactor();
                float lastScale = touchImageView.getScale();
                float currentScale = lastScale * scale;

                touchImageView.setScaleFactor(currentScale);
            }
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Reports only when the gesture ends, not on every step. oldOperation is built before
            // the translate values are rewritten into canvas units by toTranslateX/Y, so the
            // listener gets both forms.
            if (!touchImageView.isEmpty() && coachListener != null) {
                CoachImageOperation newOpetation = touchImageView.getOperation();
                CoachImageOperation oldOperation = new CoachImageOperation(newOpetation);

                newOpetation.setTranslateY(toTranslateY((float) newOpetation.getTranslateY()));
                newOpetation.setTranslateX(toTranslateX((float) newOpetation.getTranslateX()));
                coachListener.onImageOperation(newOpetation, oldOperation);
            }
        }
    };

    private MyPalette.MoveListener moveListener = new MyPalette.MoveListener() {
        @Override
        public void onMove(MoveGestureDetector detector) {
            // Adds the drag delta to the current offset, e.g. offset (10, 20) plus delta (5, -3)
            // gives (15, 17).
            if (!touchImageView.isEmpty()) {
                PointF pointF = detector.getMovementDelta();
                float x = touchImageView.getOffsetX() + pointF.x;
                float y = touchImageView.getOffsetY() + pointF.y;

                touchImageView.setOffset(x, y);
            }
        }

        @Override
        public void onMoveEnd(MoveGestureDetector detector) {
            // Same reporting as onScaleEnd: one operation per finished drag, with the unconverted
            // form kept in oldOperation.
            if (!touchImageView.isEmpty() && coachListener != null) {
                CoachImageOperation newOpetation = touchImageView.getOperation();
                CoachImageOperation oldOperation = new CoachImageOperation(newOpetation);

                newOpetation.setTranslateY(toTranslateY((float) newOpetation.getTranslateY()));
                newOpetation.setTranslateX(toTranslateX((float) newOpetation.getTranslateX()));
                coachListener.onImageOperation(newOpetation, oldOperation);
            }
        }
    };

    //旋转手势暂不处理
    private MyPalette.RotateListener rotateListener = new MyPalette.RotateListener() {
        @Override
        public void onRotate(RotateGestureDetector detector) {
        }

        @Override
        public void onRotateEnd(RotateGestureDetector detector) {
        }
    };


    /**
     * 用于更新辅导页面的UI
     */
    public void setCallState(CallStateEnum state) {
        // The state is stored before the switch, so onCoachStart and resetUI already see the new
        // value. INCOMMING and AUDIO_CONNECTING set wait-view states 0 and 1. Other enum values
        // only update callState.
        callState = state;
        switch (state) {
            case INCOMMING:
                answerWaitView.setState(0);
                break;
            case AUDIO:
                onCoachStart();
                break;
            case AUDIO_CONNECTING:
                answerWaitView.setState(1);
                break;
            case INVALID:
                resetUI();
                break;
            default:
                break;
        }
    }


    /**
     * 辅导开始时的页面设置
     */
    private void onCoachStart() {
        // Starts each call on a blank page 1 with drawing enabled and the pen selected.
        answerWaitView.hide();
        if (palette != null) {
            penButton.setSelected(true);
            palette.setCanDraw(true);
            palette.resetState();
            palette.setCurPage(1);
            palette.clearAll();
        }
        updatePageText();
        coachStartTime = System.currentTimeMillis();
        if (coachTimer != null) {
            // A Chronometer shows the time since its base, so setting the base to the current
            // elapsedRealtime makes the coach timer count up from zero.
            coachTimer.setBase(SystemClock.elapsedRealtime());
            coachTimer.start();
        }
        // The close label now reads as "end coaching"; resetUI and stopCoachTimer set it back to
        // the offline label, and onClick for tv_close picks a dialog by callState, not by this
        // text.
        closeText.setText("结束辅导");
    }

    /**
     * 辅导结束时重置UI
     */
    private void resetUI() {
        // Returns the screen to idle: the name is blanked, the palette is cleared and reset to the
        // pen, colour index 0 (the same as the purple button) and page 1, the wait view is hidden,
        // the coach timer is stopped and zeroed, and the shared image is reset.
        Logger.logError("resetUI");
        if (closeText != null) {
            closeText.setText("下线");
        }
        if (nameText != null) {
            nameText.setText("");
        }
        if (palette != null) {
            clearPalette();
            palette.setCanDraw(true);
            penButton.setSelected(true);
            palette.resetState();
            palette.setPenColor(0);
            palette.setCurPage(1);
        }
        updatePageText();
        answerWaitView.hide();
        if (coachTimer != null) {
            coachTimer.stop();
            coachTimer.setBase(SystemClock.elapsedRealtime());
        }
        clearImage();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.answer:
                // Answering only works while a call is incoming; refusing sends onHangUp in any
                // state.
                if (callState == CallStateEnum.INCOMMING) {
                    coachListener.onAnswer();
                }
                break;
            case R.id.answer_refuse:
                if (coachListener != null) {
                    coachListener.onHangUp();
                }
                break;

            case R.id.iv_pen://画笔
                coachListener.onPenClick();
                break;
            case R.id.iv_camera:
                if (callState == CallStateEnum.AUDIO) {
                    coachListener.onCameraClick();
                }
                break;
            case R.id.iv_clean:
                // During a call, clearing is left to the listener instead of clearing the palette
                // here; outside a call the palette is cleared directly.
                if (callState == CallStateEnum.AUDIO) {
                    coachListener.onClean();
                } else {
                    clearPalette();
                }
                break;
            case R.id.iv_revert:
                // The undo always runs locally first. The returned stroke id is sent on only
                // during a call, so the other side can remove the same stroke.
                String paint_id = palette.revert();
                if (callState == CallStateEnum.AUDIO) {
                    coachListener.onRevert(paint_id);
                }
                break;
            case R.id.iv_eraser:
                if (callState == CallStateEnum.AUDIO) {
                }
                palette.setEraser();
                break;
            case R.id.iv_blue:
                // The colour index passed in matches these buttons: 2 blue, 1 red, 0 purple.
                palette.setPenColor(2);
                break;
            case R.id.iv_red:
                palette.setPenColor(1);
                break;
            case R.id.iv_purple:
                palette.setPenColor(0);
                break;
            case R.id.iv_pre_page:
                if (callState == CallStateEnum.AUDIO) {
                    // During a call the palette's page is not changed here; the listener is only
                    // asked for the target page. On page 1 the target would be 0, so the request
                    // is dropped.
                    int page = palette.getCurPage() - 1;
                    if (page >= 1) {
                        coachListener.onPageChange(page);
                        // Switching pages always leaves image edit mode, and the palette flag and
                        // touchImageView's editable flag are turned off together so they stay in
                        // agreement.
                        if (palette.isImageEditMode()) {//当前处于图片编辑模式，需要帮用户关闭
                            palette.toggleImageEdit();
                            touchImageView.setEditable(false);
                            ToastUtils.showToast("您已退出图片编辑模式");
                        }
                        palette.resetPageState();
                    }
                } else {
                    // Outside a call the page changes locally and the label is updated at once.
                    palette.previousPage();
                    updatePageText();
                }
                break;
            case R.id.iv_next_page:
                if (callState == CallStateEnum.AUDIO) {
                    // There is no upper page limit here; the listener is always asked for current
                    // page plus one.
                    coachListener.onPageChange(palette.getCurPage() + 1);
                    if (palette.isImageEditMode()) {//当前处于图片编辑模式，需要帮用户关闭
                        palette.toggleImageEdit();
                        touchImageView.setEditable(false);
                        ToastUtils.showToast("您已退出图片编辑模式");
                    }
                    palette.resetPageState();
                } else {
                    palette.nextPage();
                    updatePageText();
                }
                break;
            case R.id.iv_menu:
            // Both menu ids show or hide the top and bottom bars.
            case R.id.menu:
                toggleBars();
                break;
            case R.id.iv_image_edit:
                if (callState == CallStateEnum.AUDIO) {
                    if (touchImageView.isEmpty()) {//当前没有图片
                        ToastUtils.showToast("当前没有图片，无法编辑");
                        return;
                    }
                    // toggleImageEdit returns the new mode, and touchImageView follows it so the
                    // palette and the image agree on whether gestures edit the image.
                    boolean editable = palette.toggleImageEdit();
                    touchImageView.setEditable(editable);
                    if (editable) {
                        ToastUtils.showToast("您已进入图片编辑模式");
                    } else {
                        ToastUtils.showToast("您已退出图片编辑模式");
                    }
                }

                break;
            case R.id.iv_image_rotate:
                // Rotation goes up in 90-degree steps and is not wrapped here: 0, 90, 180, 270,
                // 360, and so on. Unlike image edit, this runs and is reported in any call state
                // as long as an image is loaded.
                if (!touchImageView.isEmpty()) {
                    int degree = touchImageView.getDegree();
                    degree = degree + 90;
                    touchImageView.setDegree(degree);
                    if (coachListener != null) {

                        CoachImageOperation newOpetation = touchImageView.getOperation();
                        CoachImageOperation oldOperation = new CoachImageOperation(newOpetation);

                        newOpetation.setTranslateY(toTranslateY((float) newOpetation.getTranslateY()));
                        newOpetation.setTranslateX(toTranslateX((float) newOpetation.getTranslateX()));
                        coachListener.onImageOperation(newOpetation, oldOperation);
                    }
                }
                break;
            case R.id.iv_image_upload:
                if (callState == CallStateEnum.AUDIO) {
                    showUploadSourceDialog();
                } else {
                    ToastUtils.showToast("辅导中才可使用");
                }
                break;
            case R.id.tv_close:
                // The same choice as showCloseDialog: when idle, confirm going offline; otherwise
                // confirm leaving the call.
                if (callState == CallStateEnum.INVALID) {
                    showOfflineDialog();
                } else {
                    showLeaveDialog();
                }
                break;
            default:
                break;
        }
    }

    private void showUploadSourceDialog() {
        // The source dialog is built once by DialogUtils and shown again on later calls. The first
        // option picks from the system gallery and the other from the second provider.
        if (uploadSourceDialog != null) {
            uploadSourceDialog.show();
        } else {
            uploadSourceDialog = DialogUtils.showImageSourceDialog(context, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.tv_from_system) {
                        if (coachListener != null) {
                            coachListener.onPickImageFromSystem();
                        }
                    } else if (v.getId() == R.id.tv_from_tencent) {
                        if (coachListener != null) {
                            coachListener.onPickImageFromTencent();
                        }
                    }
                }
            });
        }
    }

    private void showLeaveDialog() {
        // createTwoButtonDialog already shows the dialog it builds, so show is only called here on
        // later calls. Only the confirm button hangs up; cancel just closes the dialog.
        if (leaveDialog == null) {
            leaveDialog = createTwoButtonDialog(context, "您正在辅导中，离开后您和学生将无法继续辅导，如果您确定要离开，请先告知学生，您确定离开吗？", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.confirm) {
                        if (coachListener != null) {
                            coachListener.onHangUp();
                        }
                    }
                }
            });
        } else {
            leaveDialog.show();
        }
    }

    private void showOfflineDialog() {
        // Built and shown the same way as the leave dialog; only confirm sends onOffline.
        if (offlineDialog == null) {
            offlineDialog = createTwoButtonDialog(context, "您真的要下线吗，下线后将无法接收学生答疑请求", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.confirm) {
                        if (coachListener != null) {
                            coachListener.onOffline();
                        }
                    }
                }
            });
        } else {
            offlineDialog.show();
        }
    }

    public void updatePageText() {
        if (pageText != null) {
            // Shows the palette's current one-based page number as plain digits.
            pageText.setText(palette.getCurPage() + "");
        }

    }

    /**
     * 显示或隐藏操作Bar
     */
    private void toggleBars() {
        if (bottomBar == null || topBar == null) {
            return;
        }
        // The bottom bar's visibility decides the new value, and both bars get that same value, so
        // they stay in step even if the top bar was changed elsewhere.
        int visibility = bottomBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        topBar.setVisibility(visibility);
        bottomBar.setVisibility(visibility);
    }

    /**
     * 用于用户信息的更新
     */
    public void updateUserInfo(SimpleUserInfo simpleUserInfo) {
        if (answerWaitView != null) {
            // The wait view goes back to the incoming state even when simpleUserInfo is null. The
            // label is the name, a space, then the grade with the grade suffix, e.g. a grade of 3
            // gives the name followed by " 3年级".
            answerWaitView.setState(0);
            if (simpleUserInfo != null) {
                answerWaitView.setData(simpleUserInfo);
                if (nameText != null) {
                    String name = simpleUserInfo.getName() + " " + simpleUserInfo.getGrade() + "年级";
                    nameText.setText(name);
                }
            }
        }
    }


    //==============================以下为画笔书写部分==============================


    public void setCanDraw(boolean canDraw) {
        // The pen button's selected state mirrors whether drawing is enabled.
        penButton.setSelected(canDraw);
        palette.setCanDraw(canDraw);
    }

    public void setPaint(PathInfo pathInfo, int paint_id, String paint) {
        if (palette != null) {
            palette.setPaintId(pathInfo, paint_id, paint);
        }
    }

    public void addPaints(List<PaintInfo> paintInfos) {
        if (palette != null) {
            palette.addPaints(paintInfos, true);
        }
    }

    public void removePaint(String paintId) {
        if (palette != null) {
            // Removes a stroke by id when an undo comes from the other side; it is the counterpart
            // of the local revert in onClick.
            palette.revertPaint(paintId);
        }
    }

    public void loadImage(String imgUrl, final CoachImageOperation operation) {
        // The URL passes through ApiUrls.decodeUrl, then Glide loads it as a bitmap. The
        // overridden setResource hands the bitmap and the given operation to touchImageView, so
        // the bitmap is not set on imageTarget.
        ImageLoader.getInstance().getRequestManager(context)
                .load(ApiUrls.decodeUrl(imgUrl))
                .asBitmap()
                .into(new ImageViewTarget<Bitmap>(imageTarget) {
                    @Override
                    protected void setResource(final Bitmap loadedImage) {
                        touchImageView.setImageBitamp(loadedImage, operation);
                    }
                });
    }

    public void clearImage() {
        // Called by resetUI when the screen returns to idle.
        touchImageView.reset();
    }

    public void loadImageIfEmpty(String imgUrl, CoachImageOperation operation) {
        // Emptiness is checked when this is called, so two calls made before the first load
        // finishes will both start a load.
        if (touchImageView.isEmpty()) {
            loadImage(imgUrl, operation);
        }
    }

    public void setPage(int page) {
        // Unlike the page buttons, this does not refresh the page label; call updatePageText
        // afterwards if the label must match.
        palette.setCurPage(page);
    }


    public void release() {
        if (handler != null) {
            // Pending delayed tasks are removed first, so no queued refreshScale or redraw runs
            // after teardown.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if (answerWaitView != null) {
            // The wait view's timer is cancelled so its timeout cannot send onHangUp after
            // release.
            answerWaitView.cancelTimer();
            answerWaitView = null;
        }

        if (leaveDialog != null) {
            leaveDialog.dismiss();
            leaveDialog = null;
        }

        if (offlineDialog != null) {
            offlineDialog.dismiss();
            offlineDialog = null;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        if (uploadSourceDialog != null) {
            uploadSourceDialog.dismiss();
            uploadSourceDialog = null;
        }

        if (reuploadDialog != null) {
            reuploadDialog.dismiss();
            reuploadDialog = null;
        }

        if (cameraPermissionDialog != null) {
            cameraPermissionDialog.dismiss();
            cameraPermissionDialog = null;
        }

    }


    public void exit() {
        if (coachListener != null) {
            // Also used by the cancel button of the reupload dialog.
            coachListener.onExit();
        }
    }


    public void clearPalette() {
        if (palette != null) {
            palette.clearAll();
        }
    }


    public double toRatioX(float offsetX) {
        if (palette == null) {
            return offsetX;
        }
        // toRatioX/Y convert through palette.toViewX/Y, and toTranslateX/Y go through toCanvasX/Y.
        // All four return the input unchanged when there is no palette.
        return palette.toViewX(offsetX);
    }


    public double toRatioY(float offsetY) {
        if (palette == null) {
            return offsetY;
        }
        return palette.toViewY(offsetY);
    }


    public float toTranslateX(float offsetX) {
        if (palette != null) {
            // The gesture listeners and the rotate button use this before reporting an operation.
            return palette.toCanvasX(offsetX);
        }
        return offsetX;
    }


    public float toTranslateY(float offsetY) {
        if (palette != null) {
            return palette.toCanvasY(offsetY);
        }
        return offsetY;
    }

    public void redrawPaletteDelayed() {
        if (palette != null) {
            // Posted on the same handler as the scale refresh, with the same 200 ms delay.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    palette.redraw();
                }
            }, 200);
        }
    }

    public void setPagePaints(int page, List<PaintInfo> paintInfos) {
        if (palette != null) {
            // Replaces or adds the strokes for one given page through the page-aware addPaints
            // overload.
            palette.addPaints(page, paintInfos);
        }
    }

    /**
     * 开始在线计时
     */
    public void startOnlineTimer() {
        if (onlineTimer != null) {
            // Counts online time from zero starting now; nothing in this class stops this timer.
            onlineTimer.setBase(SystemClock.elapsedRealtime());
            onlineTimer.start();
        }
    }


    /**
     * 停止辅导计时
     */
    public void stopCoachTimer() {
        // Zeroes the coach timer and restores the offline label like resetUI, but leaves the
        // palette, image and name as they are.
        if (closeText != null) {
            closeText.setText("下线");
        }
        if (coachTimer != null) {
            coachTimer.stop();
            coachTimer.setBase(SystemClock.elapsedRealtime());
        }
    }


    /**
     * Builds the dialog and shows it at once. Both buttons dismiss it and then pass the click to
     * the listener, so the listener must check v.getId() to tell confirm from cancel. A null title
     * keeps the layout's own text, and touching outside closes the dialog without calling the
     * listener.
     */
    private Dialog createTwoButtonDialog(Context mContext, String title, final View.OnClickListener listener) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_two_btn, null);
        final Dialog alertDialog = new Dialog(mContext, R.style.dialog);
        alertDialog.setContentView(view);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
        TextView contentView = (TextView) view.findViewById(R.id.content);
        if (title != null) {
            contentView.setText(title);
        }

        TextView confirmView = (TextView) view.findViewById(R.id.confirm);
        TextView cancelView = (TextView) view.findViewById(R.id.cancel);


        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                alertDialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);

                }
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        return alertDialog;
    }


    public void showCloseDialog() {
        if (callState == CallStateEnum.INVALID) {
            showOfflineDialog();
        } else {
            showLeaveDialog();
        }
    }


    /**
     * 显示加载状态
     */
    public void showLoading(String msg) {
        // Does nothing after release has cleared the dialog; otherwise it shows the dialog and
        // then sets the message.
        if (loadingDialog == null) return;
        loadingDialog.show();
        loadingDialog.setLoadingText(msg);
    }


    public void hideLoading() {
        if (loadingDialog != null) loadingDialog.dismiss();
    }


    public void showReuploadDialog() {
        if (reuploadDialog == null) {
            // Created once. It cannot be cancelled or closed by touching outside, so the user must
            // pick: confirm sends onReupload and cancel calls exit.
            reuploadDialog = DialogUtils.showConfirmDialog(context,
                    "课程文件上传失败，是否重新上传？",
                    "退出", "重传",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getId() == R.id.confirm) {
                                if (coachListener != null) {
                                    coachListener.onReupload();
                                }
                            } else if (v.getId() == R.id.cancel) {
                                exit();
                            }
                        }
                    });
            reuploadDialog.setCancelable(false);
            reuploadDialog.setCanceledOnTouchOutside(false);
        }
        reuploadDialog.show();
    }

    public void showCameraPermissionDialog() {
        if (cameraPermissionDialog == null) {
            // Created once and shown on every call; only confirm does anything, sending
            // onOpenPermissionSettings.
            cameraPermissionDialog = DialogUtils.showConfirmDialog(context, "当前相机不可用，是否去设置权限",
                    "不用了", "去开启", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getId() == R.id.confirm) {
                                coachListener.onOpenPermissionSettings();
                            }
                        }
                    });
        }
        cameraPermissionDialog.show();
    }
}
