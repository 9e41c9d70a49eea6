/*
 * Coordinates one tutoring session from the incoming call to the evaluation screen. The
 * constructor builds the call panel, the AudioCallManager and the CoachPresenter, and the panel
 * reports its user actions back through CallListener. Ending a connected call starts a chain: the
 * presenter polls for the recorded audio file, uploads it, submits the returned file id and then
 * opens the evaluation activity, which resets the state. retryCount, callStartTime, hangUpDone and
 * audioPath are shared across these steps. Camera, file-picker and file-scanner results come back
 * through handleActivityResult, and a captured photo is uploaded from onResume.
 */
package com.evtenia.dingdinglaoshi.coach;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.CoachImageOperation;
import com.evtenia.dingdinglaoshi.bean.ConvertImageBean;
import com.evtenia.dingdinglaoshi.bean.Document;
import com.evtenia.dingdinglaoshi.bean.OcrBean;
import com.evtenia.dingdinglaoshi.bean.SimpleUserInfo;
import com.evtenia.dingdinglaoshi.bean.UploadUtils;
import com.evtenia.dingdinglaoshi.callback.CallListener;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.callback.TransferCallback;
import com.evtenia.dingdinglaoshi.callback.UploadCallbackAdapter;
import com.evtenia.dingdinglaoshi.crop.TakePhotoActivity;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.ContentImageUploadTask;
import com.evtenia.dingdinglaoshi.network.HttpManager;
import com.evtenia.dingdinglaoshi.network.TextRequestTask;
import com.evtenia.dingdinglaoshi.network.UploadAudioTask;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.ui.coach.FileScannerActivity;
import com.evtenia.dingdinglaoshi.ui.coach.TeacherCoachEvaluateActivity;
import com.evtenia.dingdinglaoshi.utils.ActivityNavigator;
import com.evtenia.dingdinglaoshi.utils.AudioRecordPrefs;
import com.evtenia.dingdinglaoshi.utils.CallStateEnum;
import com.evtenia.dingdinglaoshi.utils.CameraUtils;
import com.evtenia.dingdinglaoshi.utils.ChatStateManager;
import com.evtenia.dingdinglaoshi.utils.FileUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.NetworkUtils;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CallPresenter implements CallListener {

    public interface ExitListener {
        void onExit();
    }

    private CoachCallPanel callView;
    private AudioCallManager audioCallManager;
    private CoachPresenter drawingController;

    private Context context;
    private String peerAccount;
    /**
     * Zero means the call never connected; hangUp uses this to choose between the upload path and
     * a plain reset.
     */
    private long callStartTime = 0;
    private long callEndTime = 0;
    private ExitListener exitListener;
    /**
     * Stops repeated hangUp calls from running the teardown twice; resetState clears it.
     */
    private boolean hangUpDone = false;
    private String imagePath;
    /**
     * Set when the camera is launched and consumed by checkCapturedImage on the next onResume.
     */
    private boolean pendingImageCapture = false;

    /**
     * Used only for postDelayed retries; handleMessage adds nothing. A Handler built without a
     * Looper binds to the Looper of the thread that creates the presenter.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    /**
     * One counter covers both the polling rounds and the upload attempts, so together they stop at
     * 5.
     */
    private int retryCount = 0;
    private String audioPath;

    /**
     * All three components share the same panel, and the panel sends its events to this presenter.
     */
    public CallPresenter(Context c, View rootView, ExitListener listener){
        this.context = c;
        this.callView = new CoachCallPanel(c, rootView, this);
        this.audioCallManager = new AudioCallManager(callView);
        this.drawingController = new CoachPresenter(callView);
        exitListener = listener;
    }

    public void startCall(AVChatData avChatData, SimpleUserInfo info, String drawingId){
        peerAccount = avChatData.getAccount();
        callView.updateUserInfo(info);
        audioCallManager.onIncomingCall(avChatData);
        drawingController.setDrawingId(drawingId);
        callView.setCallState(CallStateEnum.INCOMMING);
        // Clears any earlier call's recording path so that waitForAudioFile waits for
        // setAudioPath.
        audioPath = "";
    }

    public void onCallConnected(){
        audioCallManager.enableSpeaker();
        drawingController.enter(peerAccount);
        // The start time is stamped here, so resumeCall, which runs this again, restarts the
        // duration count.
        callStartTime = System.currentTimeMillis();
        callView.setCallState(CallStateEnum.AUDIO);
    }

    public void hangUp(){
        if(!hangUpDone) {
            Logger.logError("onHangup");
            hangUpDone = true;

            callView.setCallState(CallStateEnum.INVALID);
            audioCallManager.stopRecordingAndHangUp();
            drawingController.stopTimer();

            // A connected call waits for its recording before upload and evaluation. An unanswered
            // one clears the chatting flag, resets and reports conference status 1 right away.
            if (callStartTime != 0) {
                callEndTime = System.currentTimeMillis();
                retryCount = 0;
                callView.showLoading("正在处理，请稍候");
                waitForAudioFile();
            } else {
                ChatStateManager.getInstance().setChatting(false);
                resetState();
                updateConferenceStatus(1);
            }
        }
    }

    /**
     * Polls every 1500 ms until the path is set and the file is at least 1024 bytes. Example: if
     * the file never appears, retryCount reaches 5 after about 7.5 s and the reupload dialog is
     * shown. If the file is ready, the counter is bumped once and the upload starts.
     */
    private void waitForAudioFile(){
        if(TextUtils.isEmpty(audioPath)){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    retryCount++;
                    if(retryCount >= 5){
                        callView.hideLoading();
                        showFailure();
                    }else {
                        waitForAudioFile();
                    }
                }
            }, 1500);
        }else{
            File audioFile = new File(audioPath);
            if(!audioFile.exists() || audioFile.length() < 1024){
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retryCount++;
                        if(retryCount >= 5){
                            callView.hideLoading();
                            showFailure();
                        }else {
                            waitForAudioFile();
                        }
                    }
                }, 1500);
            }else{
                retryCount++;
                uploadAudio();
            }
        }
    }

    private void showFailure() {
        callView.showReuploadDialog();
    }

    private void uploadAudio(){
        // A missing or too-small file skips the upload. The evaluation still opens, with a toast.
        if(TextUtils.isEmpty(audioPath)){
            callView.hideLoading();
            openEvaluation();
            ToastUtils.showToast(R.string.audio_file_not_exist);
            return;
        }
        File audioFile = new File(audioPath);
        if(!audioFile.exists() || audioFile.length() < 1024){
            callView.hideLoading();
            openEvaluation();
            ToastUtils.showToast(R.string.audio_file_not_exist);
            return;
        }

        callView.showLoading("正在上传辅导资料...");
        UploadAudioTask task = new UploadAudioTask(audioPath);
        task.setListener(new UploadCallbackAdapter(){
            @Override
            public void onUploadFailure(String path) {
                // A failed or empty upload result goes back through waitForAudioFile. That call
                // finds the file already present and uploads again, so each retry adds one to the
                // shared counter until it reaches 5.
                if(retryCount >= 5){
                    callView.hideLoading();
                    openEvaluation();
                }else {
                    waitForAudioFile();
                }
            }

            @Override
            public void onUploadSuccess(UploadUtils result, String path) {
                if(result == null){
                    if(retryCount >= 5){
                        callView.hideLoading();
                        openEvaluation();
                    }else {
                        waitForAudioFile();
                    }
                }else{
                    submitFileId(result.getId(), 0);
                }
            }

            @Override
            public void onProgress(long progress, long total) {
                // Example: 512 of 2048 bytes gives 25.0%. Values over 100 are capped at 100.
                double pro = progress * 100.0/total;
                if(pro > 100.0){
                    pro = 100;
                }
                callView.showLoading("正在上传辅导资料..." + String.format("%.1f", pro) + "%");
            }
        });
        task.execute();
    }

    /**
     * count 0, 1 and 2 are attempts; a third failure brings count to 3 and shows the reupload
     * dialog. Each retry is sent at once, with no delay.
     */
    private void submitFileId(final String id, final int count) {
        if(count >= 3){
            showFailure();
        }else {
            // The login parameter map is extended per request with the drawing id and the uploaded
            // file id.
            Map<String, String> params = UserPrefs.getInstance().getLoginParams();
            params.put("drawing_id", drawingController.getDrawingId());
            params.put("file_id", id);
            UploadService.getInstance().sendRequest(ApiUrls.UPLOAD_LESSONAUDIO, params,
                    new ResultCallback() {
                        @Override
                        public void onSuccess(int requestId, String result) {
                            callView.hideLoading();
                            openEvaluation();
                        }

                        @Override
                        public void onFail(int requestId, Exception exception) {
                            submitFileId(id, count +1);
                        }
                    });
        }
    }

    private void openEvaluation(){
        // Duration in whole seconds, truncated. Example: 125,900 ms gives 125.
        int time = (int)((callEndTime - callStartTime)/1000);
        TeacherCoachEvaluateActivity.start((Activity)context, drawingController.getDrawingId(), time);
        // Resetting after launching the activity clears the start time, so a later hangUp without
        // a connection takes the no-upload path.
        resetState();
    }

    @Override
    public void onAnswer() {
        audioCallManager.acceptCall();
        // The panel stays in the connecting state until onCallConnected switches it to AUDIO.
        callView.setCallState(CallStateEnum.AUDIO_CONNECTING);
    }

    @Override
    public void onHangUp() {
        hangUp();
    }

    @Override
    public void onPenClick() {
        drawingController.toggleVisible();
    }

    @Override
    public void onCameraClick() {
        // Only one page image is allowed. After that, the camera-availability check decides
        // between the permission dialog and launching the camera.
        if(drawingController.hasPageImage()){
            ToastUtils.showToast(R.string.alreay_has_pic);
        }else {
            if(!CameraUtils.isCameraAvailable()){
                ToastUtils.showToast("相机不可用，请检查是否有拍照权限");

                showPermissionPrompt();
            }else {
                pendingImageCapture = true;
                // The timestamped path is kept in imagePath because checkCapturedImage reads it
                // from there on resume.
                imagePath = FileUtils.getDirectory("image") + "image_" + System.currentTimeMillis() + ".jpg";
                Bundle bundle = new Bundle();
                bundle.putString("path", imagePath);
                ActivityNavigator.startActivityForResult(context, TakePhotoActivity.class,
                        bundle, 34);
            }
        }
    }

    @Override
    public void onFinishDrawing(String paintId) {
        drawingController.uploadPaint(paintId);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 34 // 返回拍照的请求
                && resultCode == Activity.RESULT_OK) {
            String filePath = null;
            if(data != null){
                String path = data.getStringExtra("path");
                if(!TextUtils.isEmpty(path)){
                    filePath = path;
                }
            }
            // 拍好的照片在 onResume 中上传
            if(TextUtils.isEmpty(filePath)){
            }
        } else if (requestCode == 36 // 返回选择文件的manager
                && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();
                // The content URI from the system picker is turned into a file path. Only
                // supported document types are uploaded.
                String filePath = FileUtils.getPathFromUri(context, uri);
                if (FileUtils.isSupportedDocument(filePath)) {
                    Document doc = new Document();
                    doc.setPath(filePath);
                    doc.setName(FileUtils.getFileName(filePath));
                    uploadDocument(doc);
                } else {
                    ToastUtils.showToast(R.string.only_support_document);
                }
            }
        }else if(requestCode == 35
                && resultCode == Activity.RESULT_OK){
            if(data != null){
                // The file scanner returns a serialized Document under the key "result"; a null
                // document is ignored by uploadDocument.
                Document doc = (Document)data.getSerializableExtra("result");
                uploadDocument(doc);
            }

        }
    }

    private void uploadDocument(Document doc){
        if(doc != null) {
            callView.showLoading("上传文件中...");
            HttpManager.getInstance().uploadDocument(doc, new TransferCallback() {
                @Override
                public void onStart() {
                    ToastUtils.showToast(R.string.upload_fail);
                    callView.hideLoading();
                }

                @Override
                public void onFinish(String result) {
                    ConvertImageBean bean = GsonUtils.fromJson(result, ConvertImageBean.class);
                    // A missing bean or a non-zero code is a processing failure. Otherwise the
                    // converted image ids are handed to the drawing controller.
                    if(bean == null || bean.getCode() != 0){
                        callView.hideLoading();
                        ToastUtils.showToast(R.string.deal_fail);
                    }else{
                        List<String> ids = bean.getIds();
                        if(ids == null || ids.isEmpty()){
                            callView.hideLoading();
                            ToastUtils.showToast(R.string.convert_no_image);
                        }else{
                            drawingController.uploadImages(ids);
                        }
                    }
                }

                @Override
                public void onProgress(long progress, long total) {
                    double pro = progress * 100.0 / total;
                    // From 100% on, the server is converting the file, so the text switches to the
                    // parsing message.
                    if(pro >= 100){
                        callView.showLoading("上传完成，解析中...");
                    }else{
                        callView.showLoading("上传文件中..." + String.format("%.2f", pro) + "%");
                    }
                }
            });
        }
    }

    public void release(){
        // rejectCall is hangUp(19), which only acts if a call is stored and has not already been
        // hung up.
        audioCallManager.rejectCall();
        drawingController.release();
        callView.release();
    }

    @Override
    public void onExit() {
        exitListener.onExit();
    }

    @Override
    public void onOffline() {
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("teacher_id", UserPrefs.getInstance().getUserId());
        // Status 0 is reported to the server. The local user state is set to 0 only after the
        // server confirms, and only then does the screen exit.
        params.put("conference_status", "0");
        UploadService.getInstance().sendRequest(ApiUrls.TEACHER_ONLINE_URL, params,
                new ResultCallback() {
                    @Override
                    public void onSuccess(int requestId, String result) {
                        ToastUtils.showToast("下线成功");
                        UserPrefs.getInstance().setUserState(0);
                        exitListener.onExit();
                    }

                    @Override
                    public void onFail(int requestId, Exception exception) {
                        ToastUtils.showToast("下线失败，请检查您的网络");
                    }
                });
    }

    @Override
    public void onClean() {
        drawingController.finish();
    }

    @Override
    public void onRevert(String string) {
        drawingController.deletePaint(string);
    }

    @Override
    public void onPageChange(int page) {
        drawingController.reportPageChange(page);
    }

    @Override
    public void onImageOperation(CoachImageOperation imageOp, CoachImageOperation canvasOp) {
        drawingController.saveOperation(imageOp, canvasOp);
    }

    @Override
    public void onPickImageFromSystem() {
        // Any openable file can be picked; the result returns to handleActivityResult under
        // request code 36.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");//设置类型
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        ((Activity)context).startActivityForResult(intent, 36);
    }

    @Override
    public void onPickImageFromTencent() {
        FileScannerActivity.start((Activity)context, 35);
    }

    @Override
    public void onReupload() {
        // Restarts the whole wait-and-upload chain with a fresh retry budget of 5.
        retryCount = 0;
        callView.showLoading("正在处理，请稍候");
        waitForAudioFile();
    }

    @Override
    public void onOpenPermissionSettings() {
        CameraUtils.openPermissionSettings(context);
    }

    public void onMessages(List<IMMessage> messages){
        Logger.logError("1对1收到消息啦");
        if(messages != null && !messages.isEmpty()) {
            //只处理最新一条消息
            IMMessage msg = messages.get(messages.size() - 1);
            MsgTypeEnum type = msg.getMsgType();
            Logger.logError("消息为" + msg.toString());
            if (type == MsgTypeEnum.text || type == MsgTypeEnum.custom) {
                if (msg.getSessionType() != SessionTypeEnum.P2P) {
                    Logger.logError(CallPresenter.class, "1对1课程中，非p2p消息忽略");
                } else if (!TextUtils.equals(peerAccount, msg.getSessionId())) {
                    Logger.logError(CallPresenter.class, "不是当前老师发的消息呢 id is " + msg.getSessionId());
                } else {
                    drawingController.onIncomingMessage(msg);
                }
            } else {
                Logger.logError("消息类型不符，当前消息类型为" + type);
            }
        }else{
            Logger.logError("消息列表为空");
        }
    }

    public void onDestroyCall(){
        // endCall already hangs up and stops recording. hangUp then calls stopRecordingAndHangUp
        // again; AudioCallManager's hangingUp flag makes that second hang-up return early, though
        // stopAudioRecording runs again.
        audioCallManager.endCall();
        hangUp();
    }

    public void onResume() {
        callView.redrawPaletteDelayed();
        checkCapturedImage();
    }

    private void checkCapturedImage(){
        Logger.logError("checkImage " + pendingImageCapture);
        if(pendingImageCapture) {
            // The flag and the path are cleared before uploading, so a second onResume does not
            // upload the same photo twice.
            pendingImageCapture = false;
            if (!TextUtils.isEmpty(imagePath)) {
                String filePath = imagePath;
                imagePath = null;
                Logger.logError("imgFilePath = " + filePath);
                File file = new File(filePath);
                if (file.exists()) {
                    Logger.logError("file path is " + file.getAbsolutePath());
                    Logger.logError("imgFilePath = " + file.exists());
                    // Checked before the upload, so only the session's first image is sent for
                    // text recognition.
                    boolean firstImg = !drawingController.hasAnyImage();
                    ContentImageUploadTask task = new ContentImageUploadTask(filePath);
                    task.setListener(new ContentImageUploadTask.ContentUploadListener() {
                        @Override
                        public void onStart(String path) {
                            callView.showLoading("图片上传中...");
                        }

                        @Override
                        public void onFailure(String error) {
                            callView.hideLoading();
                            ToastUtils.showToast("上传失败");
                        }

                        @Override
                        public void onSuccess(UploadUtils result, String path) {
                            callView.hideLoading();
                            if(result != null && !TextUtils.isEmpty(result.getId())) {
                                drawingController.setPageImage(result.getId());

                                if(firstImg) {
                                    recognizeText(path);
                                }
                            }
                        }
                    });
                    task.execute();
                }
            }
        }
    }

    private void recognizeText(String path) {
        TextRequestTask task = new TextRequestTask(path, new TextRequestTask.ResultListener() {
            @Override
            public void onResult(String result, String path) {
                if (!TextUtils.isEmpty(result)) {
                    uploadOcr(result);
                }
            }
        });
        task.execute();
    }

    private void uploadOcr(String result) {
        OcrBean ocrBean = GsonUtils.fromJson(result, OcrBean.class);
        if(ocrBean != null) {
            List<String> lines = ocrBean.getLinesText();
            StringBuilder builder = new StringBuilder("");
            if(lines != null){
                for(String line : lines){
                    builder.append(line);
                }
            }
            String ocr = builder.toString();
            // Strips all whitespace, including spaces, from the joined lines. Example: "a b\nc"
            // becomes "abc".
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(ocr);
            ocr = m.replaceAll("");
            if(!TextUtils.isEmpty(ocr)) {
                Map<String, String> params = UserPrefs.getInstance().getLoginParams();
                params.put("drawing_id", drawingController.getDrawingId());
                params.put("ocr", NetworkUtils.encodeParam(ocr));
                // The null callback makes this fire-and-forget; a failed OCR upload is not
                // reported.
                UploadService.getInstance().sendRequest(ApiUrls.SET_OCR_URL, params, null);
            }
        }
    }

    private void showPermissionPrompt(){
        callView.showCameraPermissionDialog();
    }

    public void onShow() {
        callView.startOnlineTimer();
        callView.stopCoachTimer();
    }

    public void resumeCall(){
        onCallConnected();
    }

    /**
     * callEndTime and audioPath are not cleared here; startCall resets audioPath for the next
     * call.
     */
    public void resetState(){
        audioCallManager.reset();
        drawingController.reset();
        retryCount = 0;
        callStartTime = 0;
        peerAccount = "";
        hangUpDone = false;
        imagePath = null;
        pendingImageCapture = false;
    }

    private void updateConferenceStatus(int state){
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("teacher_id", UserPrefs.getInstance().getUserId());
        // The local user state is updated without waiting for the server, unlike onOffline.
        params.put("conference_status", "" + state);
        UploadService.getInstance().sendRequest(ApiUrls.TEACHER_ONLINE_URL, params,
                null);
        UserPrefs.getInstance().setUserState(state);
    }

    public void setAudioPath(String savePath){
        audioPath = savePath;
        // Saved under the current drawing id, so it must be called after startCall has set that
        // id.
        AudioRecordPrefs.getInstance().putString(drawingController.getDrawingId(), audioPath);
    }

    public void showCloseDialog() {
        callView.showCloseDialog();
    }
}
