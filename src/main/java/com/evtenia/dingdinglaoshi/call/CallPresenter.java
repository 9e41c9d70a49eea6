/*
 * Drives the one-to-one tutoring call screen by tying one CallScreenController to the audio call
 * and to a DrawingPresenter that share it. start() dials the teacher. onCallAnswered() starts the
 * drawing session, reports the call start once and uploads the starting image. Later camera shots
 * are uploaded the same way, and text recognized in a first image is sent to the server. UI clicks
 * arrive through CallActionListener. hangUp() opens the evaluation screen only for an answered
 * call and then exits, and release() tears down audio, drawing, handlers and dialogs.
 */
package com.evtenia.dingdinglaoshi.call;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.GuideTeacherInfo;
import com.evtenia.dingdinglaoshi.bean.OcrBean;
import com.evtenia.dingdinglaoshi.bean.TextTagInfo;
import com.evtenia.dingdinglaoshi.bean.UploadUtils;
import com.evtenia.dingdinglaoshi.callback.CallActionListener;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.crop.TakePhotoActivity;
import com.evtenia.dingdinglaoshi.database.TotalCodeDao;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.ContentImageUploadTask;
import com.evtenia.dingdinglaoshi.network.TextRequestTask;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.ui.coach.CoachEvaluateActivity;
import com.evtenia.dingdinglaoshi.utils.ActivityNavigator;
import com.evtenia.dingdinglaoshi.utils.AVChatSoundPlayer;
import com.evtenia.dingdinglaoshi.utils.CallStateEnum;
import com.evtenia.dingdinglaoshi.utils.CameraUtils;
import com.evtenia.dingdinglaoshi.utils.DateUtils;
import com.evtenia.dingdinglaoshi.utils.DialogUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.NetworkUtils;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CallPresenter implements CallActionListener {
    private CallScreenController callView;
    private DrawingPresenter drawingSession;
    private AudioCallController audioController;
    private ExitListener exitListener;
    private Context context;
    private Dialog confirmCancelDialog;
    private Dialog confirmEndDialog;
    private String teacherAccount;  // 当前上课老师ID
    private LoadingDialog loadingDialog;
    private GuideTeacherInfo guideTeacherInfo;
    private String drawingPath;
    /**
     * Stays 0 until onCallAnswered(); hangUp() uses that to tell an answered call from one never
     * picked up.
     */
    private long answerTime = 0;  // 老师接听电话时间戳
    private long callingTime = 0;  // 呼叫老师时间
    private boolean isAppointment = false;  // 是不是预约课程
    /**
     * Makes reportCallStart() send its request only once per presenter.
     */
    private boolean statsReported = false;
    private Dialog cameraPermissionDialog;

    public CallPresenter(Context context, View contentView, ExitListener exitListener,
                         String drawingId) {
        this.context = context;
        callView = new CallScreenController(context, contentView, this);
        audioController = new AudioCallController(callView);
        drawingSession = new DrawingPresenter(callView, drawingId);
        this.exitListener = exitListener;
        // The calling time is taken when the presenter is built, not when start() dials.
        callingTime = System.currentTimeMillis();
    }

    public void start(String account, String drawingId, GuideTeacherInfo info, boolean isAppointment, String path) {
        this.teacherAccount = account;
        this.guideTeacherInfo = info;
        this.isAppointment = isAppointment;
        this.drawingPath = path;
        callView.setTeacherInfo(info);
        // The teacher's info goes to the view before dialing, so it is shown while the call rings.
        audioController.startCall(account, drawingId);
    }

    /**
     * The teacher account comes from the incoming call data, because no start() call supplies it
     * on this path.
     */
    public void handleIncomingCall(AVChatData avChatData) {
        if (avChatData != null)
            teacherAccount = avChatData.getAccount();
        audioController.handleIncomingCall(avChatData);
    }

    public void onConnecting() {
        callView.handleCallState(CallStateEnum.AUDIO_CONNECTING);
    }

    /**
     * The view switches to the in-call state before the drawing session starts. answerTime is set
     * before reportCallStart() because the report includes it.
     */
    public void onCallAnswered() {
        audioController.rejectCall();
        drawingSession.start(teacherAccount);
        answerTime = System.currentTimeMillis();
        reportCallStart();
        callView.setCanDraw(true);

        // The image path given to start() is uploaded only once the teacher answers; an empty path
        // is skipped in uploadImage().
        uploadImage(drawingPath);
    }

    private void reportCallStart() {
        if (!statsReported) {
            statsReported = true;
            Map<String, String> parameters = UserPrefs.getInstance().getLoginParams();
            parameters.put("teacher_id", teacherAccount);
            parameters.put("drawing_id", drawingSession.getDrawingId());
            // Both timestamps are formatted with a null pattern, leaving the format to DateUtils.
            parameters.put("calling_time", DateUtils.formatDate(callingTime, null));
            parameters.put("answer_time", DateUtils.formatDate(answerTime, null));
            if (guideTeacherInfo != null) {
                // The course name is mapped to a subject code through TotalCodeDao; without
                // teacher info the subject is left out.
                parameters.put("subject", TotalCodeDao.getInstance().getCodeByName(guideTeacherInfo.getCourse()));
            }
            parameters.put("is_appointment", isAppointment ? "1" : "0");
            UploadService.getInstance().sendRequest(ApiUrls.NEW_CONFERENCE_URL, parameters, new ResultCallback() {
                @Override
                public void onSuccess(int requestId, String response) {
                    if (TextUtils.isEmpty(response)) {
                    }
                }

                @Override
                public void onFail(int requestId, Exception e) {

                }
            });
        }
    }

    /**
     * Ends an answered or unanswered call. The audio hang-up and the drawing timer stop come
     * first, then the evaluation screen when answered, then the exit.
     */
    public void hangUp() {
        Logger.logError("onHangup");
        audioController.cancelCall();
        drawingSession.stopTimer();
        if (answerTime != 0) {
            // Whole seconds since the answer, truncated: a call answered 95,700 ms ago gives a
            // length of 95.
            int length = (int) ((System.currentTimeMillis() - answerTime) / 1000);
            Bundle bundle = new Bundle();
            bundle.putString("drawing_id", drawingSession.getDrawingId());
            bundle.putInt("length", length);
            ActivityNavigator.startActivity(context, CoachEvaluateActivity.class, bundle);
        }
        exitListener.onExit();
    }


    @Override
    public void onWaitCloseClick() {
        if (confirmCancelDialog == null) {
            // createConfirmDialog() already shows the dialog, so only the first click creates it
            // and later clicks just show it again.
            confirmCancelDialog = createConfirmDialog(context, "确定要中止本次呼叫么？", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.confirm) {
                        AVChatSoundPlayer.getInstance().stop();
                        // Type 20 reaches hangUp2() like type 2, and the exit happens without the
                        // evaluation screen.
                        audioController.hangUp(20);
                        exitListener.onExit();
                    }
                }
            });
        } else {
            confirmCancelDialog.show();
        }
    }

    @Override
    public void onCloseClick() {
        if (confirmEndDialog == null) {
            confirmEndDialog = createConfirmDialog(context, "确定结束辅导？\n辅导结束后，请对老师评价哦", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.confirm) {
                        hangUp();
                    }
                }
            });
        } else {
            confirmEndDialog.show();
        }
    }

    @Override
    public void onPenClick() {
        drawingSession.toggleVisible();
    }

    @Override
    public void onCameraClick() {
        // Only one page image is allowed; a second camera request gets a toast instead.
        if (drawingSession.hasPageImage()) {
            ToastUtils.showToast(R.string.alreay_has_pic);
        } else if (!CameraUtils.isCameraAvailable()){
            ToastUtils.showToast("相机不可用，请检查是否有拍照权限");
            showCameraPermissionDialog();
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("path", "");
            // Request code 34 is the one onActivityResult() checks to upload the photo's returned
            // path.
            ActivityNavigator.startActivityForResult(context, TakePhotoActivity.class, bundle, 34);
        }
    }

    @Override
    public void onRetractClick() {
        callView.hideControls();
    }

    @Override
    public void onPathDrawn(String path) {
        drawingSession.submitPaint(path);
    }

    public interface ExitListener {
        void onExit();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 34 matches the request code used in onCameraClick(). -1 is Activity.RESULT_OK. A missing or
        // empty "path" extra leaves path null, and uploadImage() then skips the upload.
        if (requestCode == 34  &&  resultCode == -1) {
            String path = null;
            if (data != null) {
                String pa = data.getStringExtra("path");
                if (!TextUtils.isEmpty(pa)) {
                    path = pa;
                }
            }
            uploadImage(path);
        }
    }

    /**
     * An empty path does nothing. Otherwise the image is uploaded under a loading dialog, and a
     * successful upload with an id is added to the drawing session.
     */
    private void uploadImage(String path) {
        if (!TextUtils.isEmpty(path)) {
            // hasImages() is read before the upload starts, so text recognition runs only for an
            // image uploaded while the session had none.
            boolean hasImg = drawingSession.hasImages();
            ContentImageUploadTask uploadTask = new ContentImageUploadTask(path);
            uploadTask.setListener(new ContentImageUploadTask.ContentUploadListener() {
                @Override
                public void onStart(String path) {
                    if (loadingDialog == null) {
                        loadingDialog = new LoadingDialog(context);
                    }
                    loadingDialog.show();
                    loadingDialog.setLoadingText("图片上传中...");
                }

                @Override
                public void onFailure(String path) {
                    // loadingDialog is created in onStart(). release() may clear it before
                    // onFailure() or onSuccess() runs.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    ToastUtils.showToast("上传失败");
                }

                @Override
                public void onSuccess(UploadUtils result, String path) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    if (result != null && !TextUtils.isEmpty(result.getId())) {
                        drawingSession.submitImage(result.getId());
                        if (!hasImg) {
                            recognizeText(path);
                        }
                    }
                }
            });
            uploadTask.execute();
        }
    }

    /**
     * Sends the local image to the text recognition task; an empty result is dropped and anything
     * else goes to uploadOcrResult().
     */
    private void recognizeText(String path) {
        TextRequestTask requestTask = new TextRequestTask(path, new TextRequestTask.ResultListener() {
            @Override
            public void onResult(String result, String path) {
                if (!TextUtils.isEmpty(result))
                    uploadOcrResult(result);
            }
        });
        requestTask.execute();
    }

    private void uploadOcrResult(String result) {
        // The OCR JSON is parsed into OcrBean and its lines are joined with no separator.
        OcrBean ocrBean = GsonUtils.fromJson(result, OcrBean.class);
        if (ocrBean != null) {
            List<String> arrays = ocrBean.getLinesText();
            StringBuilder builder = new StringBuilder("");
            if (arrays != null) {
                for (String a : arrays) {
                    builder.append(a);
                }
            }
            String text = builder.toString();
            // Removes all whitespace, so lines "3 x" and "= 6" joined into "3 x= 6" become "3x=6";
            // nothing is sent if nothing is left.
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(text);
            text = m.replaceAll("");
            if (!TextUtils.isEmpty(text)) {
                Map<String, String> parameters = UserPrefs.getInstance().getLoginParams();
                parameters.put("drawing_id", drawingSession.getDrawingId());
                // The text is encoded with NetworkUtils before it goes into the request
                // parameters.
                parameters.put("ocr", NetworkUtils.encodeParam(text));
                UploadService.getInstance().sendRequest(ApiUrls.SET_OCR_URL, parameters, null);
            }
        }
    }

    @Override
    public void onCallInvalid() {
        exitListener.onExit();
    }

    @Override
    public void onPaletteScaled() {
        // On a scale change the view's text tags are cleared and rebuilt from the drawing session;
        // if the session returns null, the existing tags stay.
        List<TextTagInfo> textTag = drawingSession.getPageTexts();
        if (textTag != null) {
            callView.clearTextTags();
            callView.addTextTags(textTag);
        }
    }

    /**
     * The dialog is shown as soon as it is built. Both buttons dismiss it and then forward the
     * click to the listener, so listeners must check for R.id.confirm themselves.
     */
    private Dialog createConfirmDialog(Context mContext, String content, final View.OnClickListener listener) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_two_btn, null);
        final Dialog alertDialog = new Dialog(mContext, R.style.dialog);
        alertDialog.setContentView(view);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
        TextView messageView = (TextView) view.findViewById(R.id.content);
        if (content != null) {
            messageView.setText(content);
        }
        TextView confirm = (TextView) view.findViewById(R.id.confirm);
        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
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

    public void onMessagesReceived(List<IMMessage> imMessages) {
        Logger.logError("1对1收到消息啦");
        if (imMessages != null && !imMessages.isEmpty()) {
            // Only the last message in the batch is looked at; earlier ones are ignored.
            IMMessage message = imMessages.get(imMessages.size() - 1);
            MsgTypeEnum type = message.getMsgType();
            if (type == MsgTypeEnum.text || type == MsgTypeEnum.custom) {  // 仅处理自定义类型和文本类型消息
                if (message.getSessionType() != SessionTypeEnum.P2P) {
                    Logger.logError(CallPresenter.class, "1对1课程中，非p2p消息忽略");
                    return;
                }

                // Messages whose P2P session id is not the current teacher's account are dropped.
                if (!TextUtils.equals(teacherAccount, message.getSessionId())) {
                    Logger.logError(CallPresenter.class, "不是当前老师发的消息呢 id is " + message.getSessionId());
                    return;
                }
                drawingSession.handleImMessage(message);
            }
        }
    }

    /**
     * cancelUnanswered() may already call cancelCall(), and hangUp() calls it again; the hungUp
     * flag in AudioCallController keeps the SDK hang-up to one.
     */
    public void cancelCall() {
        audioController.cancelUnanswered();
        hangUp();
    }

    public void onResume() {
        callView.redrawPalette();
    }

    private void showCameraPermissionDialog() {
        if (cameraPermissionDialog == null) {
            cameraPermissionDialog = DialogUtils.showConfirmDialog(context, "当前相机不可用，是否去设置权限", "不用了", "去开启", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.confirm) {
                        CameraUtils.openPermissionSettings(context);
                    }
                }
            });
        }
        // The dialog is built once and reused, and it is shown again on each call.
        cameraPermissionDialog.show();
    }

    /**
     * endCall() also drops the audio timer handler. Dialogs are dismissed and set to null, so
     * later upload callbacks see a null loading dialog and skip dismissing it.
     */
    public void release() {
        audioController.endCall();
        drawingSession.release();
        callView.releaseHandler();
        if (confirmCancelDialog != null) {
            confirmCancelDialog.dismiss();
            confirmCancelDialog = null;
        }

        if (confirmEndDialog != null) {
            confirmEndDialog.dismiss();
            confirmEndDialog = null;
        }

        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
