/*
 * Connects a live-class screen's widgets, found under a supplied root view, to a
 * LiveClassListener. It drives a multi-page drawing palette, an image overlay that gestures can
 * scale, move and rotate, pen and voice user lists shown in popups, a chat list, two duration
 * timers and several dialogs. The stored call state decides behaviour. In AUDIO most actions, such
 * as clearing, undoing, paging and finishing, are reported to the listener and wait for it. In
 * other states many of them act on the palette directly. The constructor wires everything,
 * setUserLists must run before the user popups or refreshUserLists are used, and release tears
 * down pending callbacks, dialogs and popups.
 */
package com.evtenia.dingdinglaoshi.live2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.request.target.ImageViewTarget;
import com.velmenex.imagesharelib.ImageLoader;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.LiveDiscussAdapter;
import com.evtenia.dingdinglaoshi.adapter.LiveUserAdapter;
import com.evtenia.dingdinglaoshi.bean.CoachImageOperation;
import com.evtenia.dingdinglaoshi.bean.LiveChatInfo;
import com.evtenia.dingdinglaoshi.bean.LiveUserInfo;
import com.evtenia.dingdinglaoshi.bean.PaintInfo;
import com.evtenia.dingdinglaoshi.bean.PathInfo;
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;
import com.evtenia.dingdinglaoshi.callback.LiveClassListener;
import com.evtenia.dingdinglaoshi.gesture.MoveGestureDetector;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.utils.CallStateEnum;
import com.evtenia.dingdinglaoshi.utils.DensityUtils;
import com.evtenia.dingdinglaoshi.utils.DialogUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.view.AnswerWaitView;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;
import com.evtenia.dingdinglaoshi.view.MyPalette;
import com.evtenia.dingdinglaoshi.view.OneToOneScaleRelativeLayout;
import com.evtenia.dingdinglaoshi.view.TouchImageView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Registers itself as the click listener for the close text, the answer control and every toolbar
 * button, and dispatches on the clicked view's id in onClick.
 */
public class LiveClassView implements View.OnClickListener{
    private Context context;
    private LiveClassListener listener;

    /**
     * Starts as INVALID. Every branch in onClick and in the page and dialog helpers that tests for
     * AUDIO reads this field, so it must be kept in step through setCallState.
     */
    private CallStateEnum callState = CallStateEnum.INVALID;

    private MyPalette palette;
    private View rootView;
    private TextView pageText;
    private TextView closeText;
    private TextView nameText;
    private TextView countText;

    private ImageView penButton;

    private AnswerWaitView answerWaitView;
    private TextView startLiveText;

    private View topLayout;
    private View bottomLayout;
    private ImageView menuIcon;
    private ImageView cameraButton;
    private ImageView cleanButton;
    private ImageView revertButton;
    private ImageView eraserButton;

    private ImageView blueButton;
    private ImageView purpleButton;
    private ImageView redButton;

    private ImageView boardImage;
    private TouchImageView touchImageView;

    private Dialog exitConfirmDialog;
    private Dialog leaveWarningDialog;
    private Dialog pictureSourceDialog;
    private Dialog uploadSourceDialog;
    private Dialog clearBoardDialog;
    private Dialog uploadFailedDialog;

    private Chronometer coachDurationTimer;
    private Chronometer onlineDurationTimer;
    /**
     * Wall-clock start of the current audio session, set in switchToAudioView and read only for
     * the elapsed-time log in stopCoachTimer.
     */
    private long audioStartTime;

    /**
     * Runs the delayed palette refreshes. release removes its pending callbacks and sets it to
     * null.
     */
    private Handler handler = new Handler();

    private LoadingDialog loadingDialog;
    /**
     * Gates the rotate and edit buttons. Only enableImageEdit sets it to true, and no shown code
     * sets it back to false.
     */
    private boolean imageEditEnabled = false;

    /**
     * Passed to the palette in initView. It resizes the overlay image while a pinch is in progress
     * and reports the final state when the pinch ends. It does nothing while the overlay holds no
     * image.
     */
    private MyPalette.ScaleListener scaleListener = new MyPalette.ScaleListener() {
        @Override
        public void onScale(ScaleGestureDetector detector) {
            if(!touchImageView.isEmpty()) {
                // The detector's factor is relative to the previous event, so it is multiplied
                // onto the current scale. For example, a scale of 1.5 with a factor of 1.1 becomes
                // 1.65.
                float scale = detector.getScaleFactor();
                float endScale = touchImageView.getScale() * scale;
                touchImageView.setScaleFactor(endScale);
            }
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if(!touchImageView.isEmpty() && listener != null) {
                CoachImageOperation operation = touchImageView.getOperation();
                // The copy is taken before the translations are converted with toImageX and
                // toImageY. The listener therefore gets both the converted operation and one
                // holding the values as the overlay reported them.
                CoachImageOperation saveOperation = new CoachImageOperation(operation);
                operation.setTranslateY(toImageY((float)operation.getTranslateY()));
                operation.setTranslateX(toImageX((float)operation.getTranslateX()));
                listener.onOperationChanged(operation, saveOperation);
            }
        }
    };

    /**
     * Passed to the palette in initView. Each move event adds the detector's delta to the
     * overlay's current offset. When the drag ends, the result is reported in the same two forms
     * as a pinch.
     */
    private MyPalette.MoveListener moveListener = new MyPalette.MoveListener() {
        @Override
        public void onMove(MoveGestureDetector detector) {
            if(!touchImageView.isEmpty()) {
                PointF delta = detector.getMovementDelta();
                // For example, an offset of (40, 10) with a delta of (5, -3) becomes (45, 7).
                float x = touchImageView.getOffsetX() + delta.x;
                float y = touchImageView.getOffsetY() + delta.y;
                touchImageView.setOffset(x, y);
            }
        }

        @Override
        public void onMoveEnd(MoveGestureDetector detector) {
            if(!touchImageView.isEmpty() && listener != null) {
                CoachImageOperation operation = touchImageView.getOperation();
                CoachImageOperation saveOperation = new CoachImageOperation(operation);
                operation.setTranslateY(toImageY((float) operation.getTranslateY()));
                operation.setTranslateX(toImageX((float)operation.getTranslateX()));
                listener.onOperationChanged(operation, saveOperation);
            }
        }
    };

    /**
     * All view lookups and listener wiring happen in initView, so the root view must already
     * contain the expected ids when this runs.
     */
    public LiveClassView(Context context, View rootView, LiveClassListener listener) {
        this.context = context;
        this.rootView = rootView;
        this.listener = listener;
        initView();
    }

    private List<LiveUserInfo> penUsers;
    private List<LiveUserInfo> voiceUsers;
    private PopupWindow penPopup;
    private PopupWindow voicePopup;

    private ImageView menuButton;
    private ImageView imageEditButton;
    private ImageView imageRotateButton;
    private ImageView imageUploadButton;
    private ImageView prevPageButton;
    private ImageView nextPageButton;
    private ImageView discussButton;
    private View discussLayout;
    private RecyclerView chatRecyclerView;
    private LiveDiscussAdapter chatAdapter;
    private ImageView penApplyButton;
    private ImageView voiceApplyButton;

    private LiveUserAdapter penAdapter;
    private LiveUserAdapter voiceAdapter;

    /**
     * Keeps the two lists by reference and builds a fresh adapter over each; the boolean passed to
     * the adapter is true for the pen list and false for the voice list. Sorting and refreshing
     * later act on these same list objects. The user popups and refreshUserLists use the adapters,
     * so this must be called first.
     */
    public void setUserLists(List<LiveUserInfo> pens, List<LiveUserInfo> voices) {
        this.penUsers = pens;
        this.voiceUsers = voices;
        penAdapter = new LiveUserAdapter(context, penUsers, true);
        voiceAdapter = new LiveUserAdapter(context, voiceUsers, false);
        penAdapter.setListener(new ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The listener is told about the user before the flag flips, so it sees the pen
                // state the user had at the time of the tap.
                LiveUserInfo info = penUsers.get(position);
                if(listener != null) {
                    listener.onPenUserClick(info);
                }
                info.setPen(!info.isPen());
                // Sorts ascending by penSort after the toggle, so the tapped user can move. For
                // example, penSort values 2, 0, 1 end up ordered 0, 1, 2. The adapter is notified
                // afterwards so the rows are redrawn in the new order.
                Collections.sort(penUsers, new Comparator() {
                    @Override
                    public int compare(Object o, Object o1) {
                        return comparePen((LiveUserInfo)o, (LiveUserInfo)o1);
                    }

                    public int comparePen(LiveUserInfo o1, LiveUserInfo o2) {
                        return o1.penSort() - o2.penSort();
                    }
                });
                penAdapter.notifyDataSetChanged();
            }
        });

        voiceAdapter.setListener(new ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Mirrors the pen handler: notify the listener, flip the voice flag, re-sort
                // ascending by voiceSort, then redraw.
                LiveUserInfo info = voiceUsers.get(position);
                if(listener != null) {
                    listener.onVoiceUserClick(info);
                }
                info.setVoice(!info.isVoice());
                Collections.sort(voiceUsers, new Comparator() {
                    @Override
                    public int compare(Object o, Object o1) {
                        return compareVoice((LiveUserInfo)o, (LiveUserInfo)o1);
                    }

                    public int compareVoice(LiveUserInfo o1, LiveUserInfo o2) {
                        return o1.voiceSort() - o2.voiceSort();
                    }
                });
                voiceAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Sets up the loading dialog so the user cannot dismiss it, looks up every widget, and
     * registers the click, gesture and drawing callbacks. It then forces the INVALID layout and
     * starts the online timer from zero.
     */
    private void initView() {
        loadingDialog = new LoadingDialog(context);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
        OneToOneScaleRelativeLayout layout = (OneToOneScaleRelativeLayout)rootView.findViewById(R.id.scale_view);
        layout.setListener(new OneToOneScaleRelativeLayout.OnScaleListener() {
            @Override
            public void onScaleChanged() {
                // The palette's scale refresh waits 200 ms after the layout reports a scale change
                // and runs on this object's handler, so release can drop it if it is still
                // pending.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(palette != null) {
                            palette.refreshScale();
                        }
                    }
                }, 200);
            }
        });

        answerWaitView = (AnswerWaitView)rootView.findViewById(R.id.wait_view);
        pageText = (TextView)rootView.findViewById(R.id.tv_page);
        nameText = (TextView)rootView.findViewById(R.id.tv_name);
        closeText = (TextView)rootView.findViewById(R.id.tv_close);
        coachDurationTimer = (Chronometer)rootView.findViewById(R.id.tv_coach_duration);
        onlineDurationTimer = (Chronometer)rootView.findViewById(R.id.tv_online_duration);
        touchImageView = (TouchImageView)rootView.findViewById(R.id.touch_image_view);

        topLayout = rootView.findViewById(R.id.rl_top);
        bottomLayout = rootView.findViewById(R.id.rl_bottom);
        menuIcon = (ImageView)rootView.findViewById(R.id.iv_menu);
        menuButton = (ImageView)rootView.findViewById(R.id.menu);
        penButton = (ImageView)rootView.findViewById(R.id.iv_pen);
        cameraButton = (ImageView)rootView.findViewById(R.id.iv_camera);
        cleanButton = (ImageView)rootView.findViewById(R.id.iv_clean);
        revertButton = (ImageView)rootView.findViewById(R.id.iv_revert);
        eraserButton = (ImageView)rootView.findViewById(R.id.iv_eraser);
        blueButton = (ImageView)rootView.findViewById(R.id.iv_blue);
        redButton = (ImageView)rootView.findViewById(R.id.iv_red);
        purpleButton = (ImageView)rootView.findViewById(R.id.iv_purple);
        boardImage = (ImageView)rootView.findViewById(R.id.img);
        imageEditButton = (ImageView)rootView.findViewById(R.id.iv_image_edit);
        imageRotateButton = (ImageView)rootView.findViewById(R.id.iv_image_rotate);
        imageUploadButton = (ImageView)rootView.findViewById(R.id.iv_image_upload);
        prevPageButton = (ImageView)rootView.findViewById(R.id.iv_pre_page);
        nextPageButton = (ImageView)rootView.findViewById(R.id.iv_next_page);
        discussButton = (ImageView)rootView.findViewById(R.id.iv_discuss);
        penApplyButton = (ImageView)rootView.findViewById(R.id.iv_pen_apply);
        voiceApplyButton = (ImageView)rootView.findViewById(R.id.iv_voice_apply);
        countText = (TextView)rootView.findViewById(R.id.tv_count);
        startLiveText = (TextView)rootView.findViewById(R.id.start_live);
        discussLayout = rootView.findViewById(R.id.ll_discuss);
        chatRecyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager manager = new LinearLayoutManager(chatRecyclerView.getContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        chatRecyclerView.setLayoutManager(manager);
        palette = (MyPalette)rootView.findViewById(R.id.mypalette);
        palette.setOnFinishDrawingListener(new MyPalette.FinishDrawingListener() {
            @Override
            public void onFinishDrawing(String path) {
                // Finished strokes are forwarded only during an audio session. In other states the
                // drawing stays local to the palette.
                if(callState == CallStateEnum.AUDIO) {
                    listener.onPaintFinished(path);
                }
            }
        });

        closeText.setOnClickListener(this);
        answerWaitView.setAnswerClickListener(this);
        penButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        menuIcon.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        cleanButton.setOnClickListener(this);
        revertButton.setOnClickListener(this);
        eraserButton.setOnClickListener(this);
        blueButton.setOnClickListener(this);
        redButton.setOnClickListener(this);
        purpleButton.setOnClickListener(this);
        prevPageButton.setOnClickListener(this);
        nextPageButton.setOnClickListener(this);
        imageEditButton.setOnClickListener(this);
        imageRotateButton.setOnClickListener(this);
        discussButton.setOnClickListener(this);
        startLiveText.setOnClickListener(this);
        penApplyButton.setOnClickListener(this);
        voiceApplyButton.setOnClickListener(this);
        imageUploadButton.setOnClickListener(this);

        // The pen button starts selected to match the palette's draw mode, which resetUI then sets
        // up through setCallState.
        penButton.setSelected(true);
        // Reapplies the initial INVALID state so resetUI sets the close text, the start button,
        // the audience count and a cleared palette on page 1.
        setCallState(callState);
        palette.setScaleListener(scaleListener);
        palette.setMoveListener(moveListener);
        // The online timer counts from construction and is never stopped in this code. The coach
        // timer, by contrast, restarts for each audio session.
        onlineDurationTimer.setBase(SystemClock.elapsedRealtime());
        onlineDurationTimer.start();
        palette.setCurPage(1);
    }

    /**
     * Stores the new state first, then adjusts the UI. INVALID resets everything and AUDIO opens
     * the session view. The two waiting states only switch the wait view, to 1 while connecting
     * and to 0 for an incoming call. Any other value only updates the field.
     */
    public void setCallState(CallStateEnum stateEnum) {
        callState = stateEnum;
        switch (stateEnum) {
            case INVALID:
                resetUI();
                break;
            case AUDIO:
                switchToAudioView();
                break;
            case AUDIO_CONNECTING:
                answerWaitView.setState(1);
                break;
            case INCOMMING:
                answerWaitView.setState(0);
                break;
            default:
                break;
        }
    }

    /**
     * Hides the wait view and returns the palette to draw mode on page 1 with nothing on it. It
     * also restarts the coach timer from zero and relabels the close and start controls for an
     * active session.
     */
    public void switchToAudioView() {
        answerWaitView.hide();
        if(palette != null) {
            penButton.setSelected(true);
            palette.setCanDraw(true);
            palette.resetState();
            palette.setCurPage(1);
        }
        refreshPageText();
        // Recorded with the wall clock, unlike the timer base, which uses elapsed realtime.
        // stopCoachTimer uses only this value for its log.
        audioStartTime = System.currentTimeMillis();
        if(coachDurationTimer != null) {
            coachDurationTimer.setBase(SystemClock.elapsedRealtime());
            coachDurationTimer.start();
        }

        closeText.setText(R.string.finish_coach);
        startLiveText.setSelected(false);
        startLiveText.setText(R.string.finish_course);
        clearPalette();
        Logger.logError("switchAudioView");
    }

    /**
     * Undoes a session: the close text reads exit, and the palette is cleared, back in draw mode,
     * reset, on page 1 with colour index 0. It also stops and zeroes the coach timer, empties the
     * overlay image and resets the start button and audience count.
     */
    private void resetUI() {
        Logger.logError("resetUI");
        if(closeText != null) {
            closeText.setText(R.string.exit);
        }

        if(palette != null) {
            clearPalette();
            palette.setCanDraw(true);
            penButton.setSelected(true);
            palette.resetState();
            // Index 0 is the same colour the purple button selects. The red button uses 1 and the
            // blue button uses 2.
            palette.setPenColor(0);
            palette.setCurPage(1);
        }

        refreshPageText();
        answerWaitView.hide();
        if(coachDurationTimer != null) {
            coachDurationTimer.stop();
            coachDurationTimer.setBase(SystemClock.elapsedRealtime());
        }

        clearImage();
        startLiveText.setSelected(true);
        startLiveText.setText(R.string.start_live);
        countText.setText("听课人数：0");
    }

    /**
     * Handles every registered control. Where the call state matters, AUDIO sends the action to
     * the listener, while the other states either act locally or open a different dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_close:
                if(callState == CallStateEnum.INVALID) {
                    showExitDialog();
                } else {
                    showLeavingWarning();
                }
                break;

            case R.id.answer:
                if(callState == CallStateEnum.INCOMMING) {
                    // Answering only works while the state is INCOMMING. A tap on the answer
                    // control in any other state is ignored.
                    listener.onAnswer();
                }
                break;

            case R.id.iv_next_page:
                showNextPage();
                break;

            case R.id.menu:
            case R.id.iv_menu:
                toggleTopBottom();
                break;

            case R.id.iv_pen:
                listener.onPenClick();
                break;

            case R.id.iv_camera:
                Logger.logError("课程拍照");
                listener.onCameraClick();
                break;

            case R.id.iv_clean:
                //清空
                if(callState == CallStateEnum.AUDIO) {
                    listener.onClearClick();
                    break;
                }

                clearPalette();
                break;

            case R.id.iv_revert:
                //撤销
                String paintId = palette.getPaintId();
                if(callState == CallStateEnum.AUDIO) {
                    listener.onRevert(paintId);
                }
                break;

            case R.id.iv_discuss:
                toggleDiscuss();
                break;

            case R.id.iv_eraser:
                if(callState == CallStateEnum.AUDIO) {
                }
                // Switches the palette to the eraser in every call state.
                palette.setEraser();
                break;

            case R.id.iv_blue:
                palette.setPenColor(2);
                break;

            case R.id.iv_red:
                palette.setPenColor(1);
                break;

            case R.id.iv_purple:
                palette.setPenColor(0);
                break;

            case R.id.iv_image_rotate:
                // Rotation and edit mode both show a toast and stop unless enableImageEdit has
                // been called.
                if(!imageEditEnabled) {
                    ToastUtils.showToast(R.string.con_not_edit_image);
                    break;
                }
                rotateImage();
                break;

            case R.id.iv_image_edit:
                if(!imageEditEnabled) {
                    ToastUtils.showToast(R.string.con_not_edit_image);
                    break;
                }
                toggleImageEdit();
                break;

            case R.id.iv_pre_page:
                showPrevPage();
                break;

            case R.id.start_live:
                // The same button ends the course during a session and starts a live session
                // otherwise, matching the labels set by switchToAudioView and resetUI.
                if(callState == CallStateEnum.AUDIO) {
                    listener.onFinishCourse();
                    break;
                }

                listener.onStartLive();
                break;

            case R.id.iv_voice_apply:
                showVoicePopup(v);
                break;

            case R.id.iv_pen_apply:
                showPenPopup(v);
                break;

            case R.id.iv_image_upload:
                // During a session the source dialog offers only the two picking options.
                // Otherwise the dialog also includes the whiteboard-clear entry.
                if(callState == CallStateEnum.AUDIO) {
                    showUploadDialog();
                    break;
                }
                showPictureSourceDialog();
                break;
        }
    }

    /**
     * Reuses the dialog after its first creation. Both picking options only notify the listener,
     * which must handle getting the image.
     */
    private void showUploadDialog() {
        if(uploadSourceDialog != null) {
            uploadSourceDialog.show();
        } else {
            uploadSourceDialog = DialogUtils.showImageSourceDialog(context, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.tv_from_system:
                            if(listener != null) {
                                listener.onPickFromSystem();
                            }
                            break;

                        case R.id.tv_from_tencent:
                            if(listener != null) {
                                listener.onPickFromTencent();
                            }
                            break;
                    }
                }
            });
        }
    }

    /**
     * Like showUploadDialog, but the clean entry opens the clear-board confirmation instead of
     * notifying the listener directly.
     */
    private void showPictureSourceDialog() {
        if (pictureSourceDialog != null) {
            pictureSourceDialog.show();
        } else {
            pictureSourceDialog = DialogUtils.showImageSourceWithCleanDialog(context, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch(v.getId()) {
                        case R.id.tv_from_system:
                            if(listener != null) {
                                listener.onPickFromSystem();
                            }
                            break;

                        case R.id.tv_from_tencent:
                            if(listener != null) {
                                listener.onPickFromTencent();
                            }
                            break;

                        case R.id.tv_clean:
                            //清空白板
                            showClearBoardDialog();
                            break;
                    }
                }
            });
        }
    }

    /**
     * The dialog is created once and its callback reads callState when the confirm button is
     * clicked, not when the dialog is built. A confirmation during a session therefore calls
     * onClearBoard, and one outside a session calls onClearCoachBoard.
     */
    private void showClearBoardDialog() {
        if(clearBoardDialog == null) {
            clearBoardDialog = DialogUtils.showConfirmDialog(context, "该操作将清除白板上所有的图片及笔记，您确定要执行吗？", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(v.getId() == R.id.confirm) {
                        if(listener != null) {
                            if(callState == CallStateEnum.AUDIO) {
                                listener.onClearBoard();
                            } else {
                                listener.onClearCoachBoard();
                            }
                        }
                    }
                }
            });
        } else {
            clearBoardDialog.show();
        }
    }

    private void showVoicePopup(View v) {
        if(voicePopup == null) {
            createVoicePopup();
        }
        // The x offset centres the popup under the tapped button. For example, a 120 px button and
        // a 150 px popup give 60 - 75 = -15, so the popup starts 15 px to the left of the button's
        // edge. The popup then sits 3 dp below the button.
        voicePopup.showAsDropDown(voiceApplyButton, (v.getWidth()/2) - (voicePopup.getWidth()/2), DensityUtils.dpToPx(3));
        Logger.logError("voices is " + voiceUsers);
    }

    private void showPenPopup(View v) {
        if(penPopup == null) {
            createPenPopup();
        }
        penPopup.showAsDropDown(penApplyButton, (v.getWidth()/2) - (penPopup.getWidth()/2), DensityUtils.dpToPx(3));
        Logger.logError("pens is " + penUsers);
    }

    /**
     * Works only during a session that has an overlay image. The palette's toggle returns the new
     * mode, and the same value is passed to the overlay so both enter or leave image editing
     * together.
     */
    private void toggleImageEdit() {
        if (callState == CallStateEnum.AUDIO) {
            if (touchImageView.isEmpty()) {
                ToastUtils.showToast(R.string.no_image_to_edit);
            } else {
                boolean edit = palette.toggleImageEdit();
                touchImageView.setEditable(edit);
                if (edit) {
                    ToastUtils.showToast(R.string.into_image_edit);
                } else {
                    ToastUtils.showToast(R.string.exit_image_edit);
                }
            }
        }
    }

    /**
     * Adds 90 degrees to the overlay's rotation on each tap. It then reports the operation in the
     * same converted-plus-saved pair as the gesture handlers.
     */
    private void rotateImage() {
        if(!touchImageView.isEmpty()) {
            // No wrap is applied. For example, 270 becomes 360 and the next tap gives 450.
            int degree = touchImageView.getDegree() + 90;
            touchImageView.setDegree(degree);
            if(listener != null) {
                CoachImageOperation operation = touchImageView.getOperation();
                CoachImageOperation saveOperation = new CoachImageOperation(operation);
                operation.setTranslateY(toImageY((float)operation.getTranslateY()));
                operation.setTranslateX(toImageX((float)operation.getTranslateX()));
                listener.onOperationChanged(operation, saveOperation);
            }
        }
    }

    /**
     * During a session it only asks the listener for the earlier page, leaves image edit mode and
     * resets the palette's page state. The palette's own page number is not changed here. Outside
     * a session, the palette moves back one page itself and the listener is told the resulting
     * page.
     */
    private void showPrevPage() {
        if (callState == CallStateEnum.AUDIO) {
            int page = palette.getCurPage() - 1;
            // Page numbers start at 1, so on page 1 the target is 0 and the request is dropped.
            if (page >= 1) {
                listener.onPageChange(page);
                if (palette.isImageEditMode()) {
                    palette.toggleImageEdit();
                    touchImageView.setEditable(false);
                    ToastUtils.showToast(R.string.exit_image_edit);
                }
                palette.resetPageState();
            }
        } else {
            palette.previousPage();
            refreshPageText();
            listener.onPageJump(palette.getCurPage());
        }
    }

    /**
     * Same as showPrevPage in the other direction, but during a session no upper limit is checked
     * before asking the listener for the next page.
     */
    private void showNextPage() {
        if(callState == CallStateEnum.AUDIO) {
            listener.onPageChange(palette.getCurPage() + 1);
            if(palette.isImageEditMode()) {
                palette.toggleImageEdit();
                touchImageView.setEditable(false);
                ToastUtils.showToast(R.string.exit_image_edit);
            }
            palette.resetPageState();
        } else {
            palette.nextPage();
            refreshPageText();
            listener.onPageJump(palette.getCurPage());
        }
    }

    /**
     * Shown in place of the exit confirmation whenever the call state is not INVALID. It has no
     * click callback, so it only informs the user.
     */
    private void showLeavingWarning() {
        if(leaveWarningDialog == null) {
            leaveWarningDialog = DialogUtils.showMessageDialog(context, "提示", "您正在辅导中，离开后您和学生将无法继续辅导，如果您确定要离开，请先告知学生，然后点击结束课程", null);
        } else {
            leaveWarningDialog.show();
        }
    }

    /**
     * The first call builds the dialog through createTwoButtonDialog, which already shows it.
     * Later calls only reshow it. Only the confirm button leads to onExitCourse.
     */
    private void showExitDialog() {
        if(exitConfirmDialog == null) {
            exitConfirmDialog = createTwoButtonDialog(context, "您真的要离开课堂吗？", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(v.getId() == R.id.confirm) {
                        //退出课堂
                        if(listener != null) {
                            listener.onExitCourse();
                        }
                    }
                }
            });
        } else {
            exitConfirmDialog.show();
        }
    }

    /**
     * Toggles only the chat list's visibility and swaps the toggle button's icon to match. The
     * surrounding discuss layout is left alone.
     */
    private void toggleDiscuss() {
        if(chatRecyclerView.getVisibility() == View.VISIBLE) {
            discussButton.setImageResource(R.mipmap.icon_pack_up);
            chatRecyclerView.setVisibility(View.GONE);
        } else {
            discussButton.setImageResource(R.mipmap.icon_deploy);
            chatRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    public void refreshPageText() {
        if(pageText != null) {
            // The page number is concatenated into a String because TextView.setText(int) would
            // treat the number as a string resource id.
            pageText.setText("" + palette.getCurPage());
        }
    }

    /**
     * Shows or hides the top bar, the bottom bar and the discuss area together. The count and page
     * texts take the bottom bar's old visibility, so they appear when the bars hide.
     */
    private void toggleTopBottom() {
        if(bottomLayout == null || topLayout == null) {
            return;
        }
        int targetVisibility = bottomLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        int vis = bottomLayout.getVisibility();
        topLayout.setVisibility(targetVisibility);
        bottomLayout.setVisibility(targetVisibility);
        discussLayout.setVisibility(targetVisibility);
        // For example, if the bottom bar was VISIBLE, the bars become GONE while the count and
        // page texts become VISIBLE. The next tap reverses both.
        countText.setVisibility(vis);
        pageText.setVisibility(vis);
    }

    public void clearPalette() {
        if(palette != null) {
            palette.clearAll();
        }
    }

    public void resetPalette() {
        if(palette != null) {
            palette.resetState();
        }
    }

    public void setAudienceCount(int count) {
        if(countText != null) {
            countText.setText("听课人数：" + count);
        }
    }

    /**
     * Stops the coach chronometer and logs the wall-clock milliseconds since switchToAudioView.
     */
    public void stopCoachTimer() {
        coachDurationTimer.stop();
        Logger.logError("time is " + (System.currentTimeMillis() - audioStartTime));
    }

    /**
     * Passes a path and its paint id to the palette. If there is no palette the call does nothing.
     */
    public void applyPaintPath(PathInfo pathInfo, int paint_id, String paint) {
        if(palette != null) {
            palette.setPaintId(pathInfo, paint_id, paint);
        }
    }

    /**
     * Hands a batch of page paints and the page to show to the palette, with true as the middle
     * argument.
     */
    public void loadPaintPages(List<PaintInfo> infos, int curPage) {
        if(palette != null) {
            palette.addPaints(infos, true, curPage);
        }
    }

    /**
     * Removes the stroke with the given paint id through the palette's revert.
     */
    public void removePaint(String paint_id) {
        if(palette != null) {
            palette.revertPaint(paint_id);
        }
    }

    /**
     * Loads the decoded URL as a Bitmap through the shared request manager. The target is built on
     * the board image, but the overridden setResource hands the bitmap and the given operation to
     * the overlay image view instead.
     */
    public void loadImage(String url, final CoachImageOperation operation) {
        ImageLoader.getInstance()
                .getRequestManager(context)
                .load(ApiUrls.decodeUrl(url))
                .asBitmap()
                .into(new ImageViewTarget<Bitmap>(boardImage) {
                    @Override
                    protected void setResource(Bitmap loadedImage) {
                        touchImageView.setImageBitamp(loadedImage, operation);
                    }
                });
    }

    public void clearImage() {
        touchImageView.reset();
    }

    /**
     * Loads only when the overlay holds no image, so an existing image and its transforms are
     * never replaced here.
     */
    public void loadImageIfEditable(String url, CoachImageOperation operation) {
        if(touchImageView.isEmpty()) {
            loadImage(url, operation);
        }
    }

    public void setCurrentPage(int page_id) {
        palette.setCurPage(page_id);
    }

    /**
     * Removes the handler's pending delayed refreshes, cancels the wait view's timer, and
     * dismisses and drops every dialog and popup this class holds. After this the handler and wait
     * view are null.
     */
    public void release() {
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if(answerWaitView != null) {
            answerWaitView.cancelTimer();
            answerWaitView = null;
        }
        if(exitConfirmDialog != null) {
            exitConfirmDialog.dismiss();
            exitConfirmDialog = null;
        }
        if(leaveWarningDialog != null) {
            leaveWarningDialog.dismiss();
            leaveWarningDialog = null;
        }

        if(loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        if(pictureSourceDialog != null) {
            pictureSourceDialog.dismiss();
            pictureSourceDialog = null;
        }

        if(uploadSourceDialog != null) {
            uploadSourceDialog.dismiss();
            uploadSourceDialog = null;
        }

        if(clearBoardDialog != null) {
            clearBoardDialog.dismiss();
            clearBoardDialog = null;
        }

        if(uploadFailedDialog != null) {
            uploadFailedDialog.dismiss();
            uploadFailedDialog = null;
        }

        if(penPopup != null) {
            penPopup.dismiss();
            penPopup = null;
        }

        if(voicePopup != null) {
            voicePopup.dismiss();
            voicePopup = null;
        }
    }

    public void cancelUpload() {
        if(listener != null) {
            listener.onCancelUpload();
        }
    }

    public void setPalettePage(int curPage) {
        if(palette != null) {
            palette.setCurPage(curPage);
        }
    }

    /**
     * Converts through the palette when one exists. Without a palette the coordinate is returned
     * unchanged, widened to double.
     */
    public double toCanvasX(float x) {
        return palette == null ? x : palette.toCanvasX(x);
    }

    public double toCanvasY(float y) {
        return palette == null ? y : palette.toCanvasY(y);
    }

    /**
     * Uses the palette's view conversion and, like toCanvasX, passes the value through unchanged
     * when there is no palette. The gesture and rotate handlers rely on this for the translations
     * they report.
     */
    public float toImageX(float x) {
        return palette != null ? palette.toViewX(x) : x;
    }

    public float toImageY(float y) {
        return palette != null ? palette.toViewY(y) : y;
    }

    /**
     * Redraws the palette after 200 ms on the handler, so a pending redraw is cancelled by
     * release.
     */
    public void refreshPalette() {
        if(palette != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    palette.redraw();
                }
            }, 200);
        }
    }

    /**
     * The listener parameter here is the click callback passed in, not the LiveClassListener
     * field. Both buttons dismiss the dialog and then forward the click, so the caller must check
     * the view id to tell confirm from cancel.
     */
    private Dialog createTwoButtonDialog(Context mContext, String content, final View.OnClickListener listener) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_two_btn, null);
        final Dialog alertDialog = new Dialog(mContext, R.style.dialog);
        alertDialog.setContentView(view);
        alertDialog.setCanceledOnTouchOutside(true);
        // The dialog is shown before its text and buttons are set up, so building it also displays
        // it.
        alertDialog.show();
        TextView messageView = (TextView) view.findViewById(R.id.content);
        if(content != null){
            messageView.setText(content);
        }

        TextView confirm = (TextView) view.findViewById(R.id.confirm);
        TextView cancel = (TextView)view.findViewById(R.id.cancel);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                if(listener != null){
                    listener.onClick(v);
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                if(listener != null){
                    listener.onClick(v);
                }
            }
        });
        return alertDialog;
    }
    /**
     * Replaces the adapter on each call. refreshChatList redraws only the most recent adapter and
     * does nothing before the first call.
     */
    public void setChatList(List<LiveChatInfo> data) {
        if(chatRecyclerView != null) {
            chatAdapter = new LiveDiscussAdapter(context, data);
            chatRecyclerView.setAdapter(chatAdapter);
        }
    }

    public void refreshChatList() {
        if(chatAdapter != null) {
            chatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds a new operation from the given one and converts its translations with toImageX and
     * toImageY. The setters are called only on the new object, which is returned.
     */
    public CoachImageOperation adjustOperation(CoachImageOperation operation) {
        CoachImageOperation imageOperation = new CoachImageOperation(operation);
        imageOperation.setTranslateX(toImageX((float)operation.getTranslateX()));
        imageOperation.setTranslateY(toImageY((float)operation.getTranslateY()));
        return imageOperation;
    }

    /**
     * Applies the same choice as tapping the close text: the exit confirmation in INVALID, the
     * leaving warning otherwise.
     */
    public void showLeaveDialog() {
        if(callState == CallStateEnum.INVALID) {
            showExitDialog();
        } else {
            showLeavingWarning();
        }
    }

    /**
     * Built once, on first use. The list inside uses the voice adapter from setUserLists, and the
     * popup is fixed at 50 by 100 dp.
     */
    private void createVoicePopup() {
        if(voicePopup != null) {
            return;
        }
        voicePopup = new PopupWindow(context);
        View view = View.inflate(context, R.layout.pop_layout_voice_live, null);
        voicePopup.setContentView(view);
        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);
        LinearLayoutManager manager = new LinearLayoutManager(recyclerView.getContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(voiceAdapter);
        // A transparent background, together with the outside-touchable and focusable flags, lets
        // a touch outside the popup or a back press close it.
        voicePopup.setBackgroundDrawable(new ColorDrawable(0x00000000));
        voicePopup.setOutsideTouchable(true);
        voicePopup.setFocusable(true);
        voicePopup.setWidth(DensityUtils.dpToPx(50));
        voicePopup.setHeight(DensityUtils.dpToPx(100));
    }

    private void createPenPopup() {
        if(penPopup != null) {
            return;
        }

        penPopup = new PopupWindow(context);
        // Uses the same layout as the voice popup and differs only in using the pen adapter.
        View view = View.inflate(context, R.layout.pop_layout_voice_live, null);
        penPopup.setContentView(view);
        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);
        LinearLayoutManager manager = new LinearLayoutManager(recyclerView.getContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(penAdapter);
        penPopup.setBackgroundDrawable(new ColorDrawable(0x00000000));
        penPopup.setOutsideTouchable(true);
        penPopup.setFocusable(true);
        penPopup.setWidth(DensityUtils.dpToPx(50));
        penPopup.setHeight(DensityUtils.dpToPx(100));
    }

    /**
     * Redraws both popup lists without re-sorting. Both adapters are used here, so setUserLists
     * must have run first.
     */
    public void refreshUserLists() {
        penAdapter.notifyDataSetChanged();
        voiceAdapter.notifyDataSetChanged();
    }

    /**
     * Sorts the shared pen list ascending by penSort and redraws it, the same ordering the pen
     * item click applies.
     */
    public void sortPenUsers() {
        Collections.sort(penUsers, new Comparator() {
            @Override
            public int compare(Object o, Object o1) {
                return comparePen((LiveUserInfo)o, (LiveUserInfo)o1);
            }

            public int comparePen(LiveUserInfo o1, LiveUserInfo o2) {
                return o1.penSort() - o2.penSort();
            }
        });
        penAdapter.notifyDataSetChanged();
    }

    /**
     * Sorts the shared voice list ascending by voiceSort and redraws it.
     */
    public void sortVoiceUsers() {
        Collections.sort(voiceUsers, new Comparator() {
            @Override
            public int compare(Object o, Object o1) {
                return compareVoice((LiveUserInfo)o, (LiveUserInfo)o1);
            }

            public int compareVoice(LiveUserInfo o1, LiveUserInfo o2) {
                return o1.voiceSort() - o2.voiceSort();
            }
        });
        voiceAdapter.notifyDataSetChanged();
    }

    /**
     * A null or empty title is shown as an empty string.
     */
    public void setTitle(String title) {
        if(nameText != null) {
            if(TextUtils.isEmpty(title)) {
                title = "";
            }
            nameText.setText(title);
        }
    }

    /**
     * Opens the rotate and edit buttons, which otherwise only show a toast.
     */
    public void enableImageEdit() {
        imageEditEnabled = true;
    }

    /**
     * Shows the dialog before setting its text. The dialog was made non-cancelable in initView, so
     * it stays until hideLoading.
     */
    public void showLoading(String title) {
        loadingDialog.show();
        loadingDialog.setLoadingText(title);
    }

    public void hideLoading() {
        loadingDialog.dismiss();
    }

    /**
     * The dialog is created once and shown on every call. Confirm asks the listener for a retry,
     * and cancel goes through cancelUpload to onCancelUpload.
     */
    public void showUploadFailedDialog() {
        if(uploadFailedDialog == null) {
            uploadFailedDialog = DialogUtils.showConfirmDialog(context, "课程文件上传失败，是否重新上传？", "退出", "重传", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(v.getId() == R.id.confirm) {
                        if(listener != null) {
                            listener.onRetryUpload();
                        }
                    } else if(v.getId() == R.id.cancel) {
                        cancelUpload();
                    }
                }
            });
            // Back presses and outside taps are disabled, so the dialog closes only through one of
            // its two buttons.
            uploadFailedDialog.setCancelable(false);
            uploadFailedDialog.setCanceledOnTouchOutside(false);
        }
        uploadFailedDialog.show();
    }
}
