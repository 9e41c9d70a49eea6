/*
 * Runs one recording session that captures audio alongside drawing, images and documents, then
 * uploads the audio and binds it to the session on the server. The RecordController forwards UI
 * events here through RecordCallback, and the drawing work is delegated to DrawingRecordPresenter.
 * One drawingId, built at construction, ties every server report, the stored audio path and the
 * drawing together. The audio path arrives asynchronously from the recorder listener, and the save
 * flow polls for that file before uploading it. Call order matters: onStartRecord sets startTime
 * and onStopRecord sets endTime, and onSave reports the length between them before uploading.
 */
package com.evtenia.dingdinglaoshi.ui.record;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.netease.nimlib.sdk.media.record.RecordType;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.CoachImageOperation;
import com.evtenia.dingdinglaoshi.bean.ConvertImageBean;
import com.evtenia.dingdinglaoshi.bean.Document;
import com.evtenia.dingdinglaoshi.bean.ExamInfo;
import com.evtenia.dingdinglaoshi.bean.OcrBean;
import com.evtenia.dingdinglaoshi.bean.RecordPrepareInfo;
import com.evtenia.dingdinglaoshi.bean.UploadUtils;
import com.evtenia.dingdinglaoshi.callback.RecordCallback;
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
import com.evtenia.dingdinglaoshi.utils.ActivityNavigator;
import com.evtenia.dingdinglaoshi.utils.AudioRecordPrefs;
import com.evtenia.dingdinglaoshi.utils.CameraUtils;
import com.evtenia.dingdinglaoshi.utils.ChatStateManager;
import com.evtenia.dingdinglaoshi.utils.DialogUtils;
import com.evtenia.dingdinglaoshi.utils.FileUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.NetworkUtils;
import com.evtenia.dingdinglaoshi.utils.RecordStateEnum;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Acts as the RecordCallback handed to RecordController, so every button and page event from the
 * view lands in one of the overridden methods below.
 */
public class RecordPresenter implements RecordCallback {
    private RecordController view;
    private AudioRecordHelper recorder;
    private DrawingRecordPresenter paintController;
    private RecordExitListener exitListener;
    private Context context;

    private int grade;
    private String courseName;
    private String imageId;
    private String ocrText;
    private ExamInfo examInfo;
    /**
     * Sent as drawing_id in every report and used as the AudioRecordPrefs key for this session's
     * audio file.
     */
    private String drawingId;
    /**
     * Zero means the recording never started; reportSubmit then sends a length of 0.
     */
    private long startTime = 0;
    private long endTime = 0;

    private String imagePath;
    /**
     * Set whenever imagePath names a local file that still has to be uploaded; checkImage consumes
     * and clears it.
     */
    private boolean needImageCheck = false;
    private String audioPath;
    private Handler handler = new Handler();
    /**
     * Shared by the polling in waitForAudio and the upload-failure retries, so together they stop
     * once the count reaches 5.
     */
    private int retryCount = 0;
    /**
     * Path from the prepare info, consumed by the first onStartRecord and then nulled so a later
     * start does not attach it again.
     */
    private String recordPath;
    private Dialog permissionDialog;

    public RecordPresenter(Context context, View rootView, RecordExitListener exitListener,
                           RecordPrepareInfo recordInfo) {
        this.context = context;
        // For user id "123" created at millisecond 1000 this gives "123_1000".
        drawingId = UserPrefs.getInstance().getUserId() + "_" + System.currentTimeMillis();
        view = new RecordController(context, rootView, this);
        recorder = new AudioRecordHelper(context);
        // The listener field is initialised before the constructor body runs, so it is non-null
        // here and will capture audioPath on onRecordStart.
        recorder.setListener(recordListener);
        paintController = new DrawingRecordPresenter(context, view, drawingId);

        this.exitListener = exitListener;
        courseName = recordInfo.getCourse();
        recordPath = recordInfo.getPath();
        imageId = recordInfo.getImageId();
        this.ocrText = recordInfo.getOcr();
        grade = recordInfo.getGrade();
        examInfo = recordInfo.getExamInfo();
        // Paired with setChatting(false) in onPause.
        ChatStateManager.getInstance().setChatting(true);
    }

    @Override
    public void onStartRecord() {
        recorder.startRecording();
        paintController.startTiming();
        startTime = System.currentTimeMillis();
        reportStart();

        // A preset imageId means the image is already on the server, so it is attached directly; a
        // bare path must first be uploaded through checkImage. imagePath is set before either call
        // because both read it.
        if (!TextUtils.isEmpty(imageId)) {
            imagePath = recordPath;
            onImageReady(imageId);
            recordPath = null;
        } else if (!TextUtils.isEmpty(recordPath)) {
            imagePath = recordPath;
            needImageCheck = true;
            checkImage();
            recordPath = null;
        }
    }

    @Override
    public void onStopRecord() {
        recorder.stopRecording();
        this.endTime = System.currentTimeMillis();
        reportRecordEnd();
        // INVALID is also the state set on a recorder error.
        view.setRecordState(RecordStateEnum.INVALID);
    }

    @Override
    public void onSave() {
        reportSubmit();
        // Reset so each save gets a fresh budget of attempts shared with upload retries.
        retryCount = 0;
        view.showLoading("正在处理，请稍候");
        waitForAudio();
    }

    // polls until the recorded audio file is available, then uploads it
    private void waitForAudio() {
        // The file counts as ready only if it exists and holds at least 1024 bytes. Otherwise the
        // check repeats every 1500 ms; starting from 0, the fifth failed check raises retryCount
        // to 5 and shows the failure dialog, about 7.5 seconds after save.
        File audioFile = TextUtils.isEmpty(audioPath) ? null : new File(audioPath);
        if (audioFile == null || !audioFile.exists() || audioFile.length() < 1024) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    retryCount++;
                    if (retryCount >= 5) {
                        view.hideLoading();
                        showFailure();
                    } else {
                        waitForAudio();
                    }
                }
            }, 1500);
        } else {
            // Each upload attempt also counts, so an upload failure with retryCount still under 5
            // goes back through polling rather than retrying without limit.
            retryCount++;
            uploadAudio();
        }
    }

    private void showFailure() {
        view.showUploadFailedDialog();
    }

    @Override
    public void onDiscard() {
        reportCancel();
        onExit();
    }

    @Override
    public void onPickFromSystem() {
        // The chosen Uri comes back with request code 36 and is filtered to supported documents in
        // onActivityResult.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        ((Activity) context).startActivityForResult(intent, 36);
    }

    @Override
    public void onPickFromTencent() {
        // The scanner returns a Document in the "result" extra under request code 35.
        FileScannerActivity.start((Activity) context, 35);
    }

    @Override
    public void onRetryUpload() {
        // Same path as onSave without sending the submit report again.
        retryCount = 0;
        view.showLoading("正在处理，请稍候");
        waitForAudio();
    }

    private void reportRecordEnd() {
        // Fire-and-forget: the null callback means the outcome of this and the other report
        // requests is not observed.
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("drawing_id", drawingId);
        UploadService.getInstance().sendRequest(ApiUrls.END_RECORD_CONFERENCE_URL, map, null);
    }

    private void reportSubmit() {
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("drawing_id", drawingId);
        // examInfo must be non-null at this point; the length is whole seconds. Start 10000 ms and
        // end 73500 ms give 63500 / 1000 = 63.
        map.put("exam_id", "" + examInfo.getId());
        long len = 0;
        if (startTime != 0) {
            len = (endTime - startTime) / 1000;
        }
        map.put("length", len + "");
        UploadService.getInstance().sendRequest(ApiUrls.NEW_RECORD, map, null);
    }

    private void reportStart() {
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("drawing_id", drawingId);
        // A positive grade from the prepare info wins; otherwise the stored user grade is used and
        // kept in the field for later.
        if (grade <= 0) {
            grade = UserPrefs.getInstance().getGradeInt();
        }
        map.put("grade", grade + "");
        map.put("course", courseName);
        UploadService.getInstance().sendRequest(ApiUrls.NEW_RECORD_CONFERENCE_URL, map, null);
    }

    private void reportCancel() {
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("drawing_id", drawingId);
        UploadService.getInstance().sendRequest(ApiUrls.ABORT_RECORD_CONFERENCE_URL, map, null);
    }

    private void uploadAudio() {
        File audioFile = new File(audioPath);
        // Re-checks the file before uploading; a missing or too small file goes straight to the
        // failure dialog with no further retry.
        if (!audioFile.exists() || audioFile.length() <= 1024) {
            view.hideLoading();
            showFailure();
        } else {
            view.updateLoading("正在上传课程资料...");
            UploadAudioTask task = new UploadAudioTask(audioPath);
            task.setListener(new UploadCallbackAdapter() {
                @Override
                public void onUploadFailure(String filePath) {
                    // Retries re-enter waitForAudio, which re-checks the file and increments
                    // retryCount before the next upload.
                    if (retryCount < 5) {
                        waitForAudio();
                    } else {
                        view.hideLoading();
                        showFailure();
                    }
                }
                @Override
                public void onUploadSuccess(UploadUtils result, String filePath) {
                    if (result == null) {
                        if (retryCount < 5) {
                            waitForAudio();
                        } else {
                            view.hideLoading();
                            showFailure();
                        }
                    } else {
                        // Binding starts at attempt 0; only a non-null result reaches this point.
                        bindFile(result.getId(), 0);
                    }
                }
                @Override
                public void onProgress(long current, long total) {
                    // Example: 512 of 1024 bytes gives 50.0, shown with one decimal; values above
                    // 100 are clamped.
                    double pro = current * 100.0 / total;
                    if (pro > 100) {
                        pro = 100;
                    }
                    view.showLoading("正在上传辅导资料..." +
                            String.format("%.1f", pro )+"%");
                }
            });
            task.execute();
        }
    }

    private void bindFile(final String fileId, final int count) {
        // Allows attempts 0, 1 and 2; the third failure shows the failure dialog. Success hides
        // loading and ends the session through onExit.
        if (count >= 3) {
            view.hideLoading();
            showFailure();
        } else {
            Map<String, String> map = UserPrefs.getInstance().getLoginParams();
            // The drawing id is taken from paintController, which was constructed with this
            // presenter's drawingId.
            map.put("drawing_id", paintController.getDrawingId());
            map.put("file_id", fileId);
            UploadService.getInstance().sendRequest(ApiUrls.UPLOAD_LESSONAUDIO, map, new ResultCallback() {
                @Override
                public void onSuccess(int requestCode, String response) {
                    view.hideLoading();
                    onExit();
                }
                @Override
                public void onFail(int requestCode, Exception e) {
                    view.hideLoading();
                    bindFile(fileId, count + 1);
                }
            });
        }
    }

    @Override
    public void onPenClick() {
        paintController.toggleVisible();
    }

    @Override
    public void onCameraClick() {
        // Only one image per session; a second camera tap just shows a toast.
        if (paintController.hasImage()) {
            ToastUtils.showToast(R.string.alreay_has_pic);
        } else {
            if (CameraUtils.isCameraAvailable()) {
                needImageCheck = true;
                // A fresh timestamped .jpg under the image directory; needImageCheck makes
                // onResume upload it after TakePhotoActivity returns.
                imagePath = FileUtils.getDirectory("image") + "image_" + System.currentTimeMillis() + ".jpg";
                Bundle bundle = new Bundle();
                bundle.putString("path", imagePath);
                ActivityNavigator.startActivityForResult(context, TakePhotoActivity.class, bundle, 34);
            } else {
                ToastUtils.showToast("相机不可用，请检查是否有拍照权限");
                // Shown after the toast; the dialog is built once and reused.
                showCameraPermissionDialog();
            }
        }
    }

    @Override
    public void onPathFinished(String path) {
        // Each finished stroke path is handed to paintController for upload.
        paintController.uploadPaint(path);
    }

    @Override
    public void onUploadAbandoned() {
        onExit();
    }

    @Override
    public void onClean() {
        paintController.exit();
    }

    @Override
    public void onRevert(String id) {
        paintController.deletePaint(id);
    }

    @Override
    public void onPageChange(int pageNum) {
        paintController.finishPage(pageNum);
    }

    @Override
    public void onImageOperation(CoachImageOperation operation, CoachImageOperation newStart) {
        // Both the operation and the new starting operation are passed through unchanged for
        // paintController to save.
        paintController.saveOperation(operation, newStart);
    }

    @Override
    public void onExit() {
        // Reached from discard, an abandoned upload and a successful audio bind; the host decides
        // how to close.
        exitListener.onExit();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes match those used by onCameraClick (34), onPickFromTencent (35) and
        // onPickFromSystem (36).
        if (requestCode == 34) {
            if (resultCode == Activity.RESULT_OK) {
                String imgFilePath = null;
                if (data != null) {
                    String path = data.getStringExtra("path");
                    if (!TextUtils.isEmpty(path)) {
                        imgFilePath = path;
                    }
                }
                if (TextUtils.isEmpty(imgFilePath)) {
                }
            }
        } else if (requestCode == 36) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Uri uri = data.getData();
                    // The content Uri is resolved to a file path, and only document types accepted
                    // by FileUtils are uploaded.
                    String path = FileUtils.getPathFromUri(context, uri);
                    if (FileUtils.isSupportedDocument(path)) {
                        Document document = new Document();
                        document.setPath(path);
                        document.setName(FileUtils.getFileName(path));
                        uploadDocument(document);
                    } else {
                        ToastUtils.showToast(R.string.only_support_document);
                    }
                }
            }

        } else if (requestCode == 35) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // uploadDocument ignores a null document, so a missing extra just does
                    // nothing.
                    Document document = (Document) data.getSerializableExtra("result");
                    uploadDocument(document);
                }
            }

        }
    }

    private void uploadDocument(Document document) {
        if (document != null) {
            view.showLoading("上传文件中...");
            // The server answers with image ids converted from the document; a missing bean or
            // nonzero code shows a failure toast, an empty id list a no-image toast, and otherwise
            // the ids go to paintController with the loading view left showing.
            HttpManager.getInstance().uploadDocument(document, new TransferCallback() {
                @Override
                public void onStart() {
                    ToastUtils.showToast(R.string.upload_fail);
                    view.hideLoading();
                }

                @Override
                public void onFinish(String response) {
                    ConvertImageBean bean = GsonUtils.fromJson(response, ConvertImageBean.class);
                    if (bean != null && bean.getCode() == 0) {
                        List<String> ids = bean.getIds();
                        if (ids == null || ids.isEmpty()) {
                            ToastUtils.showToast(R.string.convert_no_image);
                            view.hideLoading();
                        } else {
                            paintController.submitImages(ids);
                        }
                    } else {
                        ToastUtils.showToast(R.string.deal_fail);
                        view.hideLoading();
                    }
                }

                @Override
                public void onProgress(long current, long total) {
                    // Once the upload reaches 100 percent the message switches to the parsing
                    // text; below that it shows two decimals, such as 33.33 for 1 of 3.
                    double pro = current * 100.0 / total;
                    if (pro >= 100) {
                        view.showLoading("上传完成，解析中...");
                    } else {
                        view.showLoading("上传文件中..." + String.format("%.2f", (pro)) + "%");
                    }
                }
            });
        }
    }

    public void onPause() {
        // Releases the recorder, drawing and view and clears the chatting flag set in the
        // constructor.
        recorder.release();
        paintController.onDestroy();
        view.release();
        ChatStateManager.getInstance().setChatting(false);
    }

    public void onResume() {
        view.scheduleRefreshPalette();
        // This picks up a photo taken through onCameraClick. It does nothing unless needImageCheck was
        // set.
        checkImage();
    }

    /**
     * needImageCheck is cleared first, so repeated onResume calls upload a given photo once.
     * imagePath is nulled before the upload, and a missing file ends the check silently.
     */
    private void checkImage() {
        Logger.logError("checkImage " + needImageCheck);
        if (needImageCheck) {
            needImageCheck = false;
            if (!TextUtils.isEmpty(imagePath)) {
                String imgFilePath = imagePath;
                imagePath = null;
                Logger.logError("imgFilePath = " + imgFilePath);
                File file = new File(imgFilePath);
                if (file.exists()) {
                    Logger.logError("file path is " + file.getAbsolutePath());
                    Logger.logError("imgFilePath = " + file.exists());
                    ContentImageUploadTask task = new ContentImageUploadTask(imgFilePath);
                    task.setListener(new ContentImageUploadTask.ContentUploadListener() {
                        @Override
                        public void onStart(String filePath) {
                            view.showLoading("图片上传中...");
                        }

                        @Override
                        public void onFailure(String filePath) {
                            view.hideLoading();
                            ToastUtils.showToast("上传失败");
                        }

                        @Override
                        public void onSuccess(UploadUtils result, String filePath) {
                            view.hideLoading();
                            // Only a non-empty server id attaches the image; a null result only
                            // hides the loading view.
                            if (result != null && !TextUtils.isEmpty(result.getId())) {
                                onImageReady(result.getId());
                            }
                        }
                    });
                    task.execute();
                }
            }
        }
    }

    public void onImageReady(String imageId) {
        paintController.setImage(imageId);
        // The preset OCR text is nulled after its first use, so it is reported only once. From
        // onStartRecord(), imagePath is set before this call, so recognition can run when there is no
        // preset text.
        if (!TextUtils.isEmpty(ocrText)) {
            String ocr = this.ocrText;
            this.ocrText = null;
            reportOcr(ocr);
        } else if (!TextUtils.isEmpty(imagePath)) {
            recognizeImage(imagePath);
        }
    }

    // runs text recognition on the picture
    private void recognizeImage(String imagePath) {
        new TextRequestTask(imagePath, new TextRequestTask.ResultListener() {
            @Override
            public void onResult(String result, String filePath) {
                // An empty recognition result is dropped without any report.
                if (!TextUtils.isEmpty(result)) {
                    parseOcr(result);
                }
            }
        }).execute();
    }

    // format the ocr result
    private void parseOcr(String result) {
        OcrBean ocrBean = GsonUtils.fromJson(result, OcrBean.class);
        if (ocrBean != null) {
            // Lines are joined with no separator and then all whitespace is removed, so ["a b",
            // "c"] becomes "a bc" and then "abc".
            List<String> list = ocrBean.getLinesText();
            StringBuilder builder = new StringBuilder("");
            if (list != null) {
                for (String string : list) {
                    builder.append(string);
                }
            }
            String ocr = builder.toString();
            Pattern pattern = Pattern.compile("\\s*|\t|\r|\n");
            ocr = pattern.matcher(ocr).replaceAll("");
            if (!TextUtils.isEmpty(ocr)) {
                reportOcr(ocr);
            }
        }
    }

    // report the ocr result to the server
    private void reportOcr(final String ocr) {
        // The report is sent 2000 ms later on the main-thread handler, with the text passed
        // through NetworkUtils.encodeParam.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = UserPrefs.getInstance().getLoginParams();
                map.put("drawing_id", drawingId);
                map.put("ocr", NetworkUtils.encodeParam(ocr));
                UploadService.getInstance().sendRequest(ApiUrls.SET_OCR_URL, map, null);
            }
        }, 2000);
    }

    /**
     * Implemented by the host screen to close the session.
     */
    public interface RecordExitListener {
        public void onExit();
    }

    private AudioRecordHelper.RecordListener recordListener = new AudioRecordHelper.RecordListener() {

        @Override
        public void onRecordStart(File audioFile) {
            // audioPath set here is what waitForAudio polls for, and saving it under drawingId
            // keeps the file findable by session.
            audioPath = audioFile.getAbsolutePath();
            AudioRecordPrefs.getInstance().putString(drawingId, audioPath);
            view.setRecordState(RecordStateEnum.RECORD);
        }

        @Override
        public void onRecordError() {
            // On error the view returns to the INVALID state, the same state set after a normal
            // stop.
            view.setRecordState(RecordStateEnum.INVALID);
        }

        @Override
        public void onRecordSuccess(File audioFile, long totalTime, RecordType recordType) {
            Logger.logError("path is " + audioFile.getAbsolutePath() + ",length is " + totalTime);
        }
    };

    private void showCameraPermissionDialog() {
        // Built lazily once; the confirm button opens the app's permission settings and the other
        // button does nothing here.
        if (permissionDialog == null) {
            permissionDialog = DialogUtils.showConfirmDialog(context, "当前相机不可用，是否去设置权限",
                    "不用了", "去开启", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (view.getId() == R.id.confirm) {
                                CameraUtils.openPermissionSettings(context);
                            }
                        }
                    });
        }
        permissionDialog.show();
    }

    public void onCloseClicked() {
        // Forwards the close request to the view, which decides what to show.
        view.onCloseClicked();
    }
}
