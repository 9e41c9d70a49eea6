/*
 * Runs one teacher-side live lesson from start to evaluation. onStartLive creates an audio room,
 * reportCourseStart registers the lesson with the server, and only then does startLive begin
 * recording, set up the whiteboard and send the outline introduction. During class, team IM
 * messages build the pen and voice applicant lists that the view reads directly, while camera
 * photos and picked documents are uploaded and placed on the whiteboard. Ending goes through
 * stopLive, which reports the length, waits for the recording set by setAudioPath, uploads and
 * registers it, then opens the evaluation screen and calls ExitListener.
 */
package com.evtenia.dingdinglaoshi.live2;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.CoachImageOperation;
import com.evtenia.dingdinglaoshi.bean.CoachMessage;
import com.evtenia.dingdinglaoshi.bean.ConvertImageBean;
import com.evtenia.dingdinglaoshi.bean.CourseDetailInfo;
import com.evtenia.dingdinglaoshi.bean.Document;
import com.evtenia.dingdinglaoshi.bean.LiveChatInfo;
import com.evtenia.dingdinglaoshi.bean.LiveUserInfo;
import com.evtenia.dingdinglaoshi.bean.OutlineInfo;
import com.evtenia.dingdinglaoshi.bean.SimpleUserInfo;
import com.evtenia.dingdinglaoshi.bean.UploadUtils;
import com.evtenia.dingdinglaoshi.callback.LiveClassListener;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.callback.TransferCallback;
import com.evtenia.dingdinglaoshi.callback.UploadCallbackAdapter;
import com.evtenia.dingdinglaoshi.crop.TakePhotoActivity;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.ContentImageUploadTask;
import com.evtenia.dingdinglaoshi.network.HttpManager;
import com.evtenia.dingdinglaoshi.network.UploadAudioTask;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.ui.coach.FileScannerActivity;
import com.evtenia.dingdinglaoshi.ui.coach.TeacherLiveEvaluateActivity;
import com.evtenia.dingdinglaoshi.utils.ActivityNavigator;
import com.evtenia.dingdinglaoshi.utils.AudioRecordPrefs;
import com.evtenia.dingdinglaoshi.utils.CallStateEnum;
import com.evtenia.dingdinglaoshi.utils.CameraUtils;
import com.evtenia.dingdinglaoshi.utils.DialogUtils;
import com.evtenia.dingdinglaoshi.utils.FileUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Acts as the view's LiveClassListener, so view actions call back here; the public methods such as
 * onReceiveMessages, onUserJoin, onActivityResult and onActivityResultCamera are entry points for
 * the owning screen.
 */
public class TeacherLiveManager implements LiveClassListener {

    // UI components
    private LiveClassView view;          // 讲课视图
    /**
     * Owns the audio room: creating, recording, adding members, leaving and dismissing.
     */
    private AudioRoomManager teamManager;    // 群管理类
    /**
     * Whiteboard state for this lesson, keyed by the drawing id set in the constructor.
     */
    private LiveDrawingPresenter whiteboard; // 讲解白板
    private ExitListener exitListener;
    private Context context;
    private CourseDetailInfo courseDetail;
    private OutlineInfo outline;
    /**
     * Null until reportCourseStart succeeds. While null, onReceiveMessages drops every team
     * message, and sendTextMessage and dismissTeam receive null.
     */
    private String teamId;  // 语音聊天群ID
    private Dialog exitDialog;
    private Dialog noticeDialog;
    private Dialog cameraPermissionDialog;     // 摄像头权限提示弹窗

    // 音视频相关
    private String imagePath;   // 拍摄图片的存储路径
    /**
     * Stays empty until setAudioPath is called; while empty, waitForAudioFile keeps polling.
     */
    private String audioPath;   // 语音聊天录音的存储地址
    /**
     * Zero means the lesson never started, so stopLive exits directly instead of uploading.
     */
    private long startTime = 0; // 课程开始时间
    /**
     * Non-zero marks the lesson as ended, which makes a second stopLive return early.
     */
    private long endTime = 0;   // 课程结束时间
    /**
     * Schedules the 1.5-second audio-file polls on the main thread; release removes all pending
     * callbacks and drops it.
     */
    private Handler handler = new Handler(Looper.getMainLooper()); // 用于UI
    /**
     * Set only when the camera is launched from onCameraClick. A camera result that arrives without it
     * set is ignored by checkCapturedImage.
     */
    private boolean waitingForPhoto = false; // 标记是否正在等待拍照结果

    // 用户申请列表
    private int applyCount = 0;
    /**
     * This list and voiceApplicants are handed to the view in the constructor, so changing them
     * and then calling a view refresh or sort is enough to update the screen.
     */
    private List<LiveUserInfo> penApplicants = new ArrayList<>();     // 申请画笔的学生列表
    private List<LiveUserInfo> voiceApplicants = new ArrayList<>(); // 申请语音的学生列表

    /**
     * One shared budget for the audio wait and upload loop: polls, upload attempts and failed
     * uploads all count, and 5 ends the loop.
     */
    private int retryCount = 0;          // 等待音频文件存在次数

    /**
     * outline and courseDetail are dereferenced here, so both must be non-null. The view gets this
     * object as its listener before the other managers are built.
     */
    public TeacherLiveManager(Context context, View rootView, ExitListener exitListener, OutlineInfo outline, CourseDetailInfo courseDetail) {
        this.context = context;
        view = new LiveClassView(context, rootView, this);
        // 设置用户列表到视图
        view.setUserLists(penApplicants, voiceApplicants);
        // Both the room manager and the whiteboard presenter draw through the same view.
        teamManager = new AudioRoomManager(view);
        whiteboard = new LiveDrawingPresenter(view, courseDetail);
        this.exitListener = exitListener;
        this.outline = outline;
        this.courseDetail = courseDetail;
        view.setTitle(outline.getTitle());
        // Drawing id is course id, underscore, outline id; course 12 with outline 3 gives "12_3".
        // reportCourseStart builds the same string for the server.
        String drawingId = courseDetail.getId() +"_"+ outline.getId();
        whiteboard.startSession(drawingId);
    }

    /**
     * 开始上课，直接在后台开始录音和记录时间
     */
    public void startLive() {
        // Reached only from reportCourseStart's success, so teamId is already set. A non-zero
        // startTime sends stopLive down the upload path.
        startTime = System.currentTimeMillis();
        whiteboard.initLesson(teamId, outline);
        //直接开始录音
        teamManager.startRecording();
        // 默认进入纯音频模式
        view.setCallState(CallStateEnum.AUDIO);
        // The outline introduction goes out as the first chat message of the lesson.
        sendTextMessage(outline.getIntroduction());
    }

    /**
     * 结束上课
     */
    public void stopLive() {
        // Reached from the end dialog and again from the host's onLeaveChannel: a lesson that
        // has already ended is not ended a second time.
        if (endTime != 0) {
            return;
        }
        // The room is left and the team dismissed before the length is measured, so the recording
        // ends before the file is looked for.
        teamManager.leaveRoom();      // 离开音视频房间
        teamManager.dismissTeam(teamId); // 解散语音房间
        whiteboard.stopPolling(); // 停止白板数据轮询
        // startTime stays 0 when the lesson never started; nothing was recorded then, so the
        // screen just exits.
        if (startTime != 0) {
            endTime = System.currentTimeMillis();
            // Milliseconds to whole seconds, truncating: a start of 1,000,000 and an end of
            // 1,125,400 give 125.
            int length = (int) ((endTime - startTime) / 1000);
            reportLength(length);
            // Gives the wait-and-upload loop a fresh budget of five.
            retryCount = 0;
            view.showLoading("正在处理，请稍候");
            waitForAudioFile();
        } else {
            exitListener.onExit();
        }

    }

    /**
     * 等待录音文件就绪后上传
     */
    private void waitForAudioFile() {
        // The file is ready once the path is set, the file exists and it holds at least 1024
        // bytes. Each 1.5-second wait adds one to retryCount. Starting from 0, the first four
        // waits come back here; the fifth reaches 5 and shows the failed dialog, about 7.5 seconds
        // in all.
        if (TextUtils.isEmpty(audioPath)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    retryCount++;
                    if (retryCount >= 5) {
                        view.hideLoading();
                        onProcessTimeout();
                    } else {
                        waitForAudioFile();
                    }
                }
            }, 1500);
        } else {
            File audioTmpFile = new File(audioPath);
            // An upload attempt uses one unit of the budget, so repeated upload failures that come
            // back here still stop at five.
            if (audioTmpFile.exists() && audioTmpFile.length() >= 1024) {
                retryCount++;
                // 上传也计入重试次数
                uploadAudio();
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retryCount++;
                        if (retryCount >= 5) {
                            view.hideLoading();
                            onProcessTimeout();
                        } else {
                            waitForAudioFile();
                        }
                    }
                }, 1500);
            }
        }
    }

    /**
     * 语音文件定位超时
     */
    private void onProcessTimeout() {
        // onRetryUpload restarts the loop with retryCount reset to 0.
        view.showUploadFailedDialog();
    }

    /**
     * 上传课程录制语音
     */
    private void uploadAudio() {
        // With no recording path there is nothing to upload, so the flow goes straight to
        // evaluation and the lesson still closes.
        if (TextUtils.isEmpty(audioPath)) {
            ToastUtils.showToast(R.string.audio_file_not_exist);
            view.hideLoading();
            // 直接打开老师评价页面
            openEvaluate();
        } else {
            File audioFile = new File(audioPath);
            // A file of 1024 bytes or less is treated as a failed recording and skipped.
            if (audioFile.exists() && audioFile.length() > 1024) {// 防止录音失败
                view.showLoading("正在上传课程资料...");
                UploadAudioTask task = new UploadAudioTask(audioPath);
                task.setListener(new UploadCallbackAdapter() {
                    @Override
                    public void onUploadFailure(String file) {
                        // A failed upload goes back into the wait loop, which uploads again if the
                        // file is still there, until the shared budget is used up; then evaluation
                        // opens without audio.
                        if (retryCount >= 5) {
                            view.hideLoading();
                            // 直接进入下课页面
                            openEvaluate();
                        } else {
                            waitForAudioFile();
                        }
                    }

                    @Override
                    public void onUploadSuccess(UploadUtils uploadUtils, String file) {
                        // A success callback with no result is handled the same way as a failure.
                        if (uploadUtils == null) {
                            if (retryCount >= 5) {
                                view.hideLoading();
                                // 直接进入下课页面
                                openEvaluate();
                            } else {
                                waitForAudioFile();
                            }
                        } else {
                            // Starts the registration retries at attempt 0.
                            reportAudioUploaded(uploadUtils.getId(), 0);
                        }
                    }

                    @Override
                    public void onProgress(long transfer, long fileLength) {
                        // Percent uploaded, capped at 100: 512 of 2048 bytes gives 25.0.
                        double pro = (transfer * 100.0) / fileLength;
                        if (pro > 100) {
                            pro = 100;
                        }
                        view.showLoading("正在上传课程资料..." + String.format("%.1f", pro) + "%");
                    }
                });
                task.execute();
            } else {
                view.hideLoading();
                ToastUtils.showToast(R.string.audio_file_not_exist);
                openEvaluate();
            }
        }
    }

    private void openEvaluate() {
        // Uses the same timestamps as reportLength, so the evaluation screen gets the same number
        // of seconds.
        int length = (int) ((endTime - startTime) / 1000);
        // 进入老师评价页面
        TeacherLiveEvaluateActivity.start((Activity) context, outline.getId() + "", courseDetail.getId(), length);
        exitListener.onExit();
    }

    /**
     * 上报音频地址信息
     */
    private void reportAudioUploaded(String audioName, int times) {
        // Attempts 0, 1 and 2 each send a request. The fourth call, with times 3, shows the failed
        // dialog instead.
        if(times >= 3){
            onProcessTimeout();
        } else {
            Map<String, String> params = UserPrefs.getInstance().getLoginParams();
            // Links the uploaded file id to this lesson's drawing id on the server.
            params.put("drawing_id", whiteboard.getDrawingId());
            params.put("file_id", audioName);
            UploadService.getInstance().sendRequest(ApiUrls.UPLOAD_LESSONAUDIO_LESSON, params, new ResultCallback() {
                @Override
                public void onSuccess(int request, String message) {
                    // 直接进入评价页面
                    view.hideLoading();
                    openEvaluate();
                }

                @Override
                public void onFail(int request, Exception e) {
                    // 重试几次
                    reportAudioUploaded(audioName, times + 1);
                }
            });
        }
    }

    @Override
    public void onAnswer() {
    }

    @Override
    public void onPenClick() {
    }

    public void stopPolling() {
    }

    @Override
    public void onCameraClick() {
        Logger.logError( "开始拍照啦");
        // 启动摄像头进行拍照
        if(!CameraUtils.isCameraAvailable()){
            ToastUtils.showToast(R.string.camera_not_use);
            showCameraUnavailable();
        } else {
            // Set before the camera starts so the next resume recognises the photo result.
            waitingForPhoto = true; // 标记正在等待拍照
            // The current milliseconds make each photo file name unique.
            imagePath = FileUtils.getDirectory("image") + "image_" + System.currentTimeMillis() + ".jpg";
            Bundle bundle = new Bundle();
            bundle.putString("path", imagePath);
            // Request code 34 is not read by onActivityResult, which handles only 35 and 36. The
            // photo is found later through imagePath by onActivityResultCamera.
            ActivityNavigator.startActivityForResult(context, TakePhotoActivity.class, bundle, 34);
        }
    }

    /**
     * 接收拍照回调
     */
    @Override
    public void onPaintFinished(String imagePath) {
        // Hands a finished drawing image to the whiteboard, which uploads it.
        whiteboard.uploadPaint(imagePath);
    }

    /**
     * Wraps the text as CoachMessage JSON and sends it to the team session. Only a send the
     * service accepts is added to the local whiteboard chat and reported to the server; failures
     * are only logged.
     */
    public void sendTextMessage(final String message) {
        CoachMessage msg = new CoachMessage();
        msg.setType(50);
        msg.setFromid(UserPrefs.getInstance().getUserId());
        // The team id goes in the userid field and is also used as the session id below.
        msg.setUserid(teamId);
        msg.setIm_type("2");
        msg.setName(UserPrefs.getInstance().getRealName());
        msg.setRole("TEACHER");
        msg.setMessage(message);
        String content = GsonUtils.toJson(msg);
        IMMessage imMessage = MessageBuilder.createTextMessage(teamId, SessionTypeEnum.Team, content);
        MsgService service = NIMClient.getService(MsgService.class);
        service.sendMessage(imMessage, true).setCallback(new RequestCallback<Void>() {
            @Override
            public void onSuccess(Void param) {
                // The local chat entry is built from the original text, not from the JSON that was
                // sent.
                LiveChatInfo chatInfo = new LiveChatInfo();
                chatInfo.setMessage(message);
                chatInfo.setName(UserPrefs.getInstance().getRealName());
                chatInfo.setRole("TEACHER");
                chatInfo.setLesson_id(outline.getId());
                whiteboard.addChatMessage(chatInfo);
                reportChatMessage(message);
            }

            @Override
            public void onFailed(int code) {
                Logger.logError("发送失败code = " + code);
            }

            @Override
            public void onException(Throwable exception) {
                Logger.logError("发送出错 = " + exception);
            }
        });
    }

    /**
     * 上报聊天信息
     */
    private void reportChatMessage(String message) {
        // The report is sent without waiting for a result; both callbacks ignore the outcome.
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("single_id", outline.getId() + "");
        params.put("lesson_group_id", courseDetail.getId() + "");
        params.put("message", message);
        UploadService.getInstance().sendRequest(ApiUrls.NEW_CHAT_URL, params, new ResultCallback() {
            @Override
            public void onSuccess(int request, String message) {
            }

            @Override
            public void onFail(int request, Exception e) {
            }
        });
    }

    /**
     * 退出讲解页面
     */
    public void release() {
        // Managers are torn down first, then dialogs are dismissed and cleared so they are not
        // shown again.
        teamManager.exit();
        whiteboard.release();
        view.release();

        // 清理Dialog
        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog = null;
        }
        if (noticeDialog != null) {
            noticeDialog.dismiss();
            noticeDialog = null;
        }
        if (cameraPermissionDialog != null) {
            cameraPermissionDialog.dismiss();
            cameraPermissionDialog = null;
        }
        // 清理Handler回调
        if (handler != null) {
            // A null token removes every pending runnable, so no audio-file poll runs after
            // release.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void onExitCourse() {
        exitListener.onExit();
    }

    @Override
    public void onCancelUpload() {
        exitListener.onExit();
    }

    /**
     * 处理群消息，只处理当前群的文本消息和自定义消息
     */
    public void onReceiveMessages(List<IMMessage> messages) {
        Logger.logError("课程中 收到im消息 ");
        // Null and empty batches are ignored.
        if (messages == null || messages.isEmpty()) {
            return;
        }
        // A batch of several messages is handled one message at a time.
        if (messages.size() > 1) {
            // Each message is wrapped as a one-element list so the single-message path below
            // handles it.
            for (IMMessage each : messages) {
                onReceiveMessages(Collections.singletonList(each));
            }
            return;
        }
        IMMessage message = messages.get(0);
        // 只处理文本消息或自定义消息
        MsgTypeEnum msgType = message.getMsgType();
        // Only text and custom messages carry the JSON handled here.
        if (msgType != MsgTypeEnum.text && msgType != MsgTypeEnum.custom) {
            return;
        }
        Logger.logError("message content is " + message.getContent());
        // Only team messages from another team are dropped; messages that are not team messages
        // pass this check. Before class starts, teamId is null, so no team id matches.
        if (message.getSessionType() == SessionTypeEnum.Team && !TextUtils.equals(teamId, message.getSessionId())) {
            Logger.logError("LiveManager", "不是当前群的消息呢 id is " + message.getSessionId());
            return;
        }
        // 处理消息
        String content = message.getContent();
        // The same content is parsed twice, first as SimpleUserInfo and then as CoachMessage, so a
        // type-100 message also reaches the switch below.
        SimpleUserInfo userInfo = GsonUtils.fromJson(content, SimpleUserInfo.class);
        // A type-100 message with a non-empty id adds that student to both applicant lists.
        if (userInfo != null && userInfo.getType() == 100) {
            if (!TextUtils.isEmpty(userInfo.getId())) {
                LiveUserInfo userInfo1 = new LiveUserInfo();
                userInfo1.setInfo(userInfo);
                // contains relies on LiveUserInfo equality, so a student who announces twice is
                // still listed once.
                if (!penApplicants.contains(userInfo1)) {
                    penApplicants.add(userInfo1);
                }
                if (!voiceApplicants.contains(userInfo1)) {
                    voiceApplicants.add(userInfo1);
                }
                // 刷新视图UI
                view.refreshUserLists();
            }
        }
        // Content that does not parse as a CoachMessage ends handling here.
        CoachMessage coachMessage = GsonUtils.fromJson(content, CoachMessage.class);
        if (coachMessage == null) {
            return;
        }
        switch (coachMessage.getType()) {
            case 5: {
                // 申请画笔
                String id = coachMessage.getFromid();
                // The lookup object is built from the id alone. A student not added earlier by a
                // type-100 message is not found, and the request is ignored.
                int index = penApplicants.indexOf(new LiveUserInfo(id));
                if (index >= 0 && index < penApplicants.size()) {
                    LiveUserInfo liveUserInfo = penApplicants.get(index);
                    liveUserInfo.setApplyPen(true);
                    view.sortPenUsers();
                }
                break;
            }
            // Same as the pen request, for the voice list.
            case 6: {
                // 申请语音
                String id = coachMessage.getFromid();
                int index = voiceApplicants.indexOf(new LiveUserInfo(id));
                if (index >= 0 && index < voiceApplicants.size()) {
                    LiveUserInfo liveUserInfo = voiceApplicants.get(index);
                    liveUserInfo.setApplyVoice(true);
                    view.sortVoiceUsers();
                }
                break;
            }
            case 9: {
                // 处理用户离开
                if (!TextUtils.isEmpty(coachMessage.getFromid())) {
                    // A leave message reuses onUserLeave, so it also lowers the audience count.
                    onUserLeave(coachMessage.getFromid());
                }
                break;
            }
            default:
                // Any other type is whiteboard content and goes to the presenter.
                whiteboard.onCoachMessage(coachMessage);
                break;
        }
    }

    /**
     * 接收摄像头回调，检查是否拍摄完成，并且处理拍摄完成的图片
     */
    public void onActivityResultCamera() {
        // The host calls this on every resume; only a return from the camera restores the class
        // view, so the board is not reset before or during class otherwise.
        if (waitingForPhoto) {
            view.switchToAudioView();
        }
        // Does nothing unless a photo was requested, so ordinary resumes are harmless.
        checkCapturedImage();
    }

    /**
     * 处理拍摄完成的图片
     */
    private void checkCapturedImage() {
        Logger.logError("checkImage " + waitingForPhoto);
        // The flag and imagePath are cleared before the upload, so a later resume cannot upload
        // the same photo again.
        if (waitingForPhoto) {
            waitingForPhoto = false;
            // 检查文件是否存在
            if (!TextUtils.isEmpty(imagePath)) {
                String imgFilePath = imagePath;
                imagePath = null;
                Logger.logError("imgFilePath = " + imgFilePath);
                File file = new File(imgFilePath);
                // A missing file, for example when the camera was left without a picture, is
                // dropped without a message.
                if (file.exists()) {
                    Logger.logError("file path is " + file.getAbsolutePath());
                    Logger.logError("imgFilePath = " + file.exists());
                    // 上传图片，并且添加到白板中
                    ContentImageUploadTask task = new ContentImageUploadTask(imgFilePath);
                    task.setListener(new ContentImageUploadTask.ContentUploadListener() {
                        @Override
                        public void onStart(String file) {
                            view.showLoading("图片上传中...");
                        }

                        @Override
                        public void onFailure(String file) {
                            view.hideLoading();
                            ToastUtils.showToast(R.string.upload_fail);
                        }

                        @Override
                        public void onSuccess(UploadUtils uploadUtils, String file) {
                            view.hideLoading();
                            // A result without an id counts as a failed upload.
                            if (uploadUtils == null || TextUtils.isEmpty(uploadUtils.getId())) {
                                ToastUtils.showToast(R.string.upload_fail);
                            } else {
                                // The uploaded image's id is placed on the whiteboard.
                                whiteboard.selectImage(uploadUtils.getId());
                            }
                        }
                    });
                    task.execute();
                }
            }
        }
    }

    // 老师端才有的用户操作
    @Override
    public void onVoiceUserClick(LiveUserInfo info) {
        whiteboard.sendVoiceState(info);
    }

    @Override
    public void onPenUserClick(LiveUserInfo info) {
        whiteboard.sendPenState(info);
    }

    @Override
    public void onPageJump(int page) {
        // onPageJump asks the whiteboard to change page, while onPageChange below only reports
        // which page was viewed.
        whiteboard.changePage(page);
    }

    /**
     * 选择拍照上传或者选择文件上传
     */
    @Override
    public void onPickFromSystem() {
        // 选择老师文件
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any MIME type is offered; the choice is filtered after it returns, in onActivityResult,
        // by isSupportedDocument. CATEGORY_OPENABLE limits results to content that can be opened
        // as a stream.
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        ((Activity) context).startActivityForResult(intent, 35);
    }

    @Override
    public void onPickFromTencent() {
        // 跳转到文档扫描页面
        FileScannerActivity.start((Activity) context, 36);
    }

    @Override
    public void onClearClick() {
        whiteboard.clearCurrentPage();
    }

    @Override
    public void onRevert(String paintId) {
        // 将paintId选择之后，执行删除
        whiteboard.deletePaint(paintId);
    }

    @Override
    public void onPageChange(int page) {
        whiteboard.reportPageView(page);
    }

    @Override
    public void onOperationChanged(CoachImageOperation operation, CoachImageOperation save) {
        whiteboard.applyOperation(operation, save);
    }

    // 开始上课到结束上课
    @Override
    public void onStartLive() {
        // The chain is createRoom, then reportCourseStart, then startLive, and the lesson is live
        // only when all three succeed.
        if (outline == null) {
            ToastUtils.showToast(R.string.course_error_not_start);
        } else {
            // 创建语音房间
            teamManager.createRoom(outline, new AudioRoomManager.RoomListener() {
                @Override
                public void onSuccess(String teamId) {
                    // 在上课前将首先上上课的状态上传到服务器
                    reportCourseStart(teamId);
                    // Image editing is enabled as soon as the room exists, before the server
                    // confirms the start.
                    view.enableImageEdit();
                }

                @Override
                public void onFailure() {
                    ToastUtils.showToast(R.string.start_course_error);
                    view.hideLoading();
                }
            });

        }
    }

    /**
     * 上报服务器上课信息
     */
    private void reportCourseStart(String teamId) {
        // Tells the server which room and drawing belong to this lesson before the class begins.
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("lesson_group_id", "" + courseDetail.getId());
        map.put("single_id", outline.getId());
        map.put("meeting_id", teamId);
        // Must match the drawing id format used in the constructor.
        map.put("drawing_id", courseDetail.getId() + "_" + outline.getId());

        // 直接上报
        UploadService.getInstance().sendRequest(ApiUrls.START_LESSON_SINGLE_URL, map, new ResultCallback() {
            @Override
            public void onSuccess(int request, String message) {
                // 上报成功，开启课程
                view.hideLoading();
                outline.setMeeting_id(teamId);
                // teamId is stored only after the server accepts the start, so a failed report
                // leaves the manager not started.
                TeacherLiveManager.this.teamId = teamId;
                startLive();
            }

            @Override
            public void onFail(int request, Exception exception) {
                view.hideLoading();
                // 上报失败，重新解除room
                ToastUtils.showToast(R.string.start_course_error);
                // On failure the new room is stopped and its team dismissed, using the id passed
                // in, because the field was never set.
                teamManager.stopRoom(outline);
                teamManager.dismissTeam(teamId);
            }
        });
    }

    // 结束上课的过程
    @Override
    public void onFinishCourse() {
        String message = " 确认结束课程吗？请先与学生沟通，如果确认结束需要对课程进行评价，评价一旦生成则不可更改。";
        // The dialog is built once; createTwoButtonDialog already shows it, so only later calls
        // reset the text and show it again.
        if (exitDialog == null) {
            exitDialog = createTwoButtonDialog(context, message, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons forward their click, so the id check makes only confirm end the
                    // lesson.
                    if (v.getId() == R.id.confirm) {
                        stopLive();
                    }
                }
            });
        } else {
            TextView textView = exitDialog.findViewById(R.id.content);
            if (textView != null) {
                textView.setText(message);
            }
            exitDialog.show();
        }
    }

    @Override
    public void onClearBoard() {
        whiteboard.clearDrawing(false);
    }


    @Override
    public void onClearCoachBoard() {
        whiteboard.clearDrawing(true);
    }

    /**
     * 重新处理录音文件
     */
    @Override
    public void onRetryUpload() {
        // A manual retry gets a fresh budget of five and restarts the wait loop.
        retryCount = 0;
        view.showLoading("正在处理，请稍候");
        waitForAudioFile();
    }

    // 上报课程录制长度
    private void reportLength(int length) {
        // Sent with a null callback, so its result is never observed; it runs before the audio
        // wait begins.
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("lesson_group_id", courseDetail.getId() + "");
        params.put("single_id", outline.getId() + "");
        params.put("length", length + "");
        UploadService.getInstance().sendRequest(ApiUrls.END_LESSON_SINGLE_URL, params, null);
    }

    /**
     * The single exit callback, reached from stopLive when nothing started, from openEvaluate,
     * onExitCourse and onCancelUpload.
     */
    public interface ExitListener {
        void onExit();
    }

    /**
     * Inflates and shows the dialog at once. Each button dismisses it and then passes its own view
     * to the listener, so callers tell the buttons apart by view id.
     */
    private Dialog createTwoButtonDialog(Context context, String message, final View.OnClickListener listener) {
        View dlgView = LayoutInflater.from(context).inflate(R.layout.dialog_two_btn, null);
        final Dialog alertDialog = new Dialog(context, R.style.dialog);
        alertDialog.setContentView(dlgView);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
        TextView content = (TextView) dlgView.findViewById(R.id.content);
        if (message != null) {
            content.setText(message);
        }
        TextView confirm = (TextView) dlgView.findViewById(R.id.confirm);
        TextView cancel = (TextView) dlgView.findViewById(R.id.cancel);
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

    /**
     * 有用户加入房间处理
     * 1.添加成员
     * 2.刷新课程数据
     * 3.更新在线人数
     */
    public void onUserJoin(String id) {
        // 添加成员并刷新课程数据，在监听器中去刷新课程数据
        teamManager.addMember(id, new AudioRoomManager.RoomListener() {
            // Once the member is in the room, the whiteboard resends its current state so the new
            // student catches up.
            @Override
            public void onSuccess(String teamId) {
                // 刷新课程白板和课程数据
                whiteboard.sendCurrentState();
            }

            @Override
            public void onFailure() {

            }
        });
        // Counts every join, even repeated joins of the same id: two joins and one leave show 1.
        int count = applyCount + 1;
        applyCount = count;
        view.setAudienceCount(count);
        boolean inPenList = penApplicants.contains(new LiveUserInfo(id));
        boolean inVoiceList = voiceApplicants.contains(new LiveUserInfo(id));
        // True when the id is missing from at least one of the two lists.
        if (!inPenList || !inVoiceList) {
            onUserPending(id);
        }
    }

    private void onUserPending(String id) {
    }

    public void onUserLeave(String id) {
        // Lowers the count by one per call, even for an id that never joined.
        int count = applyCount - 1;
        applyCount = count;
        view.setAudienceCount(count);
        // Removes the student from both lists by id equality; the flags are only logged.
        boolean removedPen = penApplicants.remove(new LiveUserInfo(id));
        boolean removedVoice = voiceApplicants.remove(new LiveUserInfo(id));
        Logger.logError("remove is " + removedPen + ",remove1 is " + removedVoice);
        // 刷新列表
        view.refreshUserLists();
    }


    private void showCameraUnavailable() {
        // Built once and shown again on later calls.
        if (cameraPermissionDialog == null) {
            cameraPermissionDialog = DialogUtils.showConfirmDialog(context,
                "当前相机不可用，是否去设置权限", "不用了", "去开启", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.id.confirm) {
                            openPermissionSettings();
                        }
                    }
                });
        }
        cameraPermissionDialog.show();
    }

    /**
     * 打开应用权限设置页面
     */
    private void openPermissionSettings() {
        // The lowercased brand picks a settings screen. Two brand groups go to the app details
        // page, one to a vendor security intent, one to a vendor permission manager and one to
        // general settings, and any other brand goes to app details. An exception from a vendor
        // screen that cannot be started falls back to the app details page.
        String brand = Build.BRAND;
        try {
            if (TextUtils.equals(brand.toLowerCase(), "redmi") || TextUtils.equals(brand.toLowerCase(), "xiaomi")) {
                openAppSettings();
            } else if (TextUtils.equals(brand.toLowerCase(), "meizu")) {
                openMeizuSettings();
            } else if (TextUtils.equals(brand.toLowerCase(), "huawei") || TextUtils.equals(brand.toLowerCase(), "honor")) {
                openHuaweiSettings();
            } else if (TextUtils.equals(brand.toLowerCase(), "oppo") || TextUtils.equals(brand.toLowerCase(), "vivo")) {
                openGeneralSettings();
            } else {
                openAppSettings();
            }
        } catch (Exception e) {
            openAppSettings();
        }
    }

    private void openHuaweiSettings() {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Names an activity in another package; if it is not installed, startActivity throws and
        // openPermissionSettings falls back to app details.
        ComponentName comp = new ComponentName("com.huawei.systemmanager",
                "com.huawei.permissionmanager.ui.MainActivity");
        intent.setComponent(comp);
        context.startActivity(intent);
    }

    /**
     * 跳转魅族权限管理
     */
    private void openMeizuSettings() {
        Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("packageName", context.getPackageName());
        context.startActivity(intent);
    }

    /**
     * 打开应用信息页面
     */
    private void openAppSettings() {
        try {
            // Opens this app's info page through a package URI; if that fails, general settings is
            // tried next.
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            context.startActivity(intent);
        } catch (Exception e) {
            openGeneralSettings();
        }
    }


    /**
     * 通用设置页面
     */
    private void openGeneralSettings() {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
            context.startActivity(intent);
        } catch (Exception e) {
            // Last fallback: tells the teacher to change the setting by hand.
            ToastUtils.showToast("无法进入设置页面，请手动设置");
        }
    }

    public void showLeaveDialog() {
        view.showLeaveDialog();
    }

    public void setAudioPath(String file) {
        // 将录音地址按drawingId存储
        this.audioPath = file;
        // Also saves the path under this lesson's drawing id in AudioRecordPrefs, so the recording
        // can be found by drawing id.
        AudioRecordPrefs.getInstance().putString(whiteboard.getDrawingId(), audioPath);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 35 is the system file picker started by onPickFromSystem and 36 the scanner started by
        // onPickFromTencent. Any other code, and any cancelled result, is ignored.
        if (requestCode == 35 && resultCode == Activity.RESULT_OK) {
            // 上传所选文件
            if (data != null) {
                Uri uri = data.getData();
                // Turns the returned URI into a file path; only document types that FileUtils
                // supports are uploaded.
                String filePath = FileUtils.getPathFromUri(context, uri);
                if (FileUtils.isSupportedDocument(filePath)) {
                    Document document = new Document();
                    document.setPath(filePath);
                    document.setName(FileUtils.getFileName(filePath));
                    uploadDocument(document);
                } else {
                    ToastUtils.showToast(R.string.only_support_document);
                }
            }
        } else if (requestCode == 36 && resultCode == Activity.RESULT_OK) {
            if (data != null){
                // 获取返回的Document对象
                Document document = (Document) data.getSerializableExtra("result");
                uploadDocument(document);
            }
        }
    }

    /**
     * 上传课件
     */
    private void uploadDocument(Document document) {
        // A null document does nothing and shows no loading.
        if (document != null) {
            view.showLoading("上传文件中...");
            HttpManager.getInstance().uploadDocument(document, new TransferCallback() {
                @Override
                public void onStart() {
                    ToastUtils.showToast(R.string.upload_fail);
                    view.hideLoading();
                }

                @Override
                public void onFinish(String result) {
                    Logger.logError("TeacherLiveManager uploadDocumentFile result is " + result);
                    ConvertImageBean bean = GsonUtils.fromJson(result, ConvertImageBean.class);
                    // Code 0 means the server converted the document into image ids, which the
                    // whiteboard adds as pages; an empty list or any other code shows an error.
                    if (bean != null && bean.getCode() == 0){
                        // 添加到白板上
                        List<String> paintIds = bean.getIds();
                        if (paintIds == null || paintIds.isEmpty()){
                            view.hideLoading();
                            // 返回的图片id为空
                            ToastUtils.showToast(R.string.convert_no_image);
                        } else {
                            whiteboard.addImages(paintIds);
                        }
                    } else {
                        view.hideLoading();
                        ToastUtils.showToast(R.string.deal_fail);
                    }
                }

                @Override
                public void onProgress(long transfer, long fileLength) {
                    // At 100 percent or more the upload is done and the message switches to
                    // parsing; 3 of 4 MB shows 75.0%.
                    double pro = transfer * 100.0 / fileLength;
                    if (pro >= 100){
                        view.showLoading("上传完成，解析中...");
                    } else {
                        view.showLoading("上传文件中..." + String.format("%.1f", pro) + "%");
                    }
                }
            });
        }
    }
}
