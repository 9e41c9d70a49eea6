/*
 * Keeps one shared drawing in sync between this device, a server and a remote coach, page by page.
 * A timer fires every ten seconds and hands a message to a Handler, which polls the server for new
 * paints and for the current page. Instant messages from the coach either change the image
 * transform of a page or ask for an immediate poll. Local strokes and images are posted to the
 * server, and the coach is then sent a type 120 message so it fetches them. Server answers come
 * back through the ResultCallback methods and update per-page maps of images, transforms and text
 * tags, which are pushed to the CallScreenController.
 */
package com.evtenia.dingdinglaoshi.call;

import android.os.Handler;
import android.os.Message;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.BaseResult;
import com.evtenia.dingdinglaoshi.bean.CoachImageOperation;
import com.evtenia.dingdinglaoshi.bean.CoachMessage;
import com.evtenia.dingdinglaoshi.bean.NewPaintBean;
import com.evtenia.dingdinglaoshi.bean.NewPaintInfo;
import com.evtenia.dingdinglaoshi.bean.PageBean;
import com.evtenia.dingdinglaoshi.bean.PaintBean;
import com.evtenia.dingdinglaoshi.bean.PaintDeleteInfo;
import com.evtenia.dingdinglaoshi.bean.PathInfo;
import com.evtenia.dingdinglaoshi.bean.TextTagInfo;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own ResultCallback for the polling requests (GET_PAINT and CURRENT_PAGE), while
 * uploads use anonymous callbacks so their answers never reach onSuccess here.
 */
public class DrawingPresenter implements ResultCallback {

    /**
     * Sent as paint_id on each poll so the server only returns paints after it; set from the last
     * paint of a poll answer for the current page.
     */
    private int lastPaintId = 0;
    private String userId;
    private String coachId;
    /**
     * Pages start at 1; only handlePage changes this, when the server reports a different page.
     */
    private int currentPage = 1;

    private String drawingId = "";

    /**
     * Image per page number, filled from poll answers or after a successful image upload.
     */
    private Map<Integer, NewPaintBean> pageImages = new HashMap<>();
    private Timer timer;
    /**
     * Starts at 1 and grows by 10 on each heartbeat, so after three heartbeats it is 31; saved as
     * the coach length after each step.
     */
    private double tick = 1;
    /**
     * Message 18 comes from the heartbeat and runs the full poll; message 19 is a delayed paint
     * poll queued by a throttled type 120 message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 18) {
                requestPaints();
                requestPage();
                advanceTick();
            } else if (msg.what == 19) {
                requestPaints();
            }
        }
    };
    /**
     * Time of the last paint poll actually sent, used to keep paint polls at least 1000 ms apart.
     */
    private long lastSendTime = 0;
    private CallScreenController view;

    /**
     * The user id is read once here, so later changes in UserPrefs are not seen by this instance.
     */
    public DrawingPresenter(CallScreenController view, String drawingId) {
        userId = UserPrefs.getInstance().getUserId();
        this.view = view;
        this.drawingId = drawingId;
    }

    private void advanceTick() {
        tick += 10;
        // The double is cut to int when stored.
        UserPrefs.getInstance().setCoachLength((int) tick);
    }

    /**
     * The timer is only created when none exists, so repeated calls just replace coachId; the
     * first heartbeat runs after 1 s, then every 10 s.
     */
    public void start(String coachId) {
        this.coachId = coachId;

        if (timer == null) {
            timer = new Timer();
            timer.schedule(new HeartbeatTask(), 1 * 1000, 10 * 1000);
        }

        UserPrefs.getInstance().setDrawingId(drawingId);
    }

    /**
     * Stops polling but keeps the handler, so a later start can create a new timer.
     */
    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * isVisible starts true, so the first call turns drawing off in the view.
     */
    public void toggleVisible() {
        isVisible = !isVisible;
        view.setCanDraw(isVisible);
    }

    /**
     * Runs on the timer's own thread and only posts message 18, so the requests and view calls
     * happen on the handler's thread.
     */
    class HeartbeatTask extends TimerTask {

        @Override
        public void run() {
            handler.sendEmptyMessage(18);
        }
    }


    /**
     * Unlike stopTimer, this also drops pending handler messages and the handler itself.
     */
    public void release() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * The message content is parsed as CoachMessage JSON; unparsable content is ignored, and
     * unknown types do nothing.
     */
    public void handleImMessage(IMMessage imMessage) {
        CoachMessage message = GsonUtils.fromJson(imMessage.getContent(), CoachMessage.class);
        if (message != null) {
            Logger.logError(DrawingPresenter.class, message.toString());
            int type = message.getType();
            if (type == 1) {
                int degree = message.getDegree();
                // Java keeps the sign of the remainder, so 450 becomes 90 but -90 stays -90.
                degree = degree % 360;
                int page = message.getPage();
                // Transforms are kept per page and created on demand, so a change for a page not
                // on screen is stored and applied when that page becomes current.
                CoachImageOperation operation = pageOperations.get(page);
                if (operation == null) {
                    operation = new CoachImageOperation();
                    pageOperations.put(page, operation);
                }
                operation.setDegree(degree);
                if (currentPage == page) {
                    // currentOperation is one shared object handed to the view; it is refreshed
                    // from the page's transform, and the image is only reloaded when the page
                    // already has one.
                    currentOperation.setOperation(pageOperations.get(currentPage));
                    if (pageImages.get(currentPage) != null) {
                        view.loadImage(pageImages.get(currentPage).getImgurl(), currentOperation);
                    }
                }
            } else if (type == 4) {
                // Type 4 drops the stored text tags of the given page, then clears the screen if
                // that page is shown or asks the view to show the page otherwise.
                pageTexts.remove(message.getPage());
                if (message.getPage() != currentPage) {
                    view.showPage(message.getPage());
                } else {
                    view.clearAll();
                }
            } else if (type == 2) {
                int page = message.getPage();
                double scale = message.getScale();
                CoachImageOperation operation = pageOperations.get(page);
                if (operation == null) {
                    operation = new CoachImageOperation();
                    pageOperations.put(page, operation);
                }
                operation.setScale(scale);
                if (currentPage == page) {
                    currentOperation.setOperation(pageOperations.get(currentPage));
                    if (pageImages.get(currentPage) != null) {
                        view.loadImage(pageImages.get(currentPage).getImgurl(), currentOperation);
                    }
                }
            } else if (type == 3) {
                int page = message.getPage();
                // Translation values are converted by the view into palette coordinates before
                // being stored.
                double translateX = view.toPaletteX((float) message.getTranslateX());
                double translateY = view.toPaletteY((float) message.getTranslateY());
                CoachImageOperation operation = pageOperations.get(page);
                if (operation == null) {
                    operation = new CoachImageOperation();
                    pageOperations.put(page, operation);
                }
                operation.setTranslateX(translateX);
                operation.setTranslateY(translateY);
                if (currentPage == page) {
                    currentOperation.setOperation(pageOperations.get(currentPage));
                    if (pageImages.get(currentPage) != null) {
                        view.loadImage(pageImages.get(currentPage).getImgurl(), currentOperation);
                    }
                }
            } else if (type == 102) {
                // Type 102 sets rotation, translation and scale of a page in one message.
                int page = message.getPage();
                int degree = message.getDegree();
                degree = degree % 360;
                double translateX = view.toPaletteX((float) message.getTranslateX());
                double translateY = view.toPaletteY((float) message.getTranslateY());
                double scale = message.getScale();
                // A zero or negative scale is treated as 1.
                if (scale <= 0) scale = 1;
                CoachImageOperation operation = pageOperations.get(page);
                if (operation == null) {
                    operation = new CoachImageOperation();
                    pageOperations.put(page, operation);
                }
                operation.setTranslateX(translateX);
                operation.setTranslateY(translateY);
                operation.setDegree(degree);
                operation.setScale(scale);
                if (currentPage == page) {
                    currentOperation.setOperation(pageOperations.get(currentPage));
                    if (pageImages.get(currentPage) != null) {
                        view.loadImage(pageImages.get(currentPage).getImgurl(), currentOperation);
                    }
                }
            } else if (type == 120) {
                // Type 120 asks for new paints; if the last poll was 300 ms ago, message 19 is
                // queued 1000 + last - now = 700 ms later, and requestPaints checks the gap again
                // when it arrives.
                long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis - lastSendTime >= 1000) {
                    requestPaints();
                } else {
                    handler.sendEmptyMessageDelayed(19, 1000 + lastSendTime - currentTimeMillis);
                }
            } else if (type == 121) {
                requestPage();
            }
        }
    }

    /**
     * Throttled to one call per second; a call inside that window is dropped without being queued
     * again.
     */
    private void requestPaints() {
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - lastSendTime >= 1000) {
            lastSendTime = currentTimeMillis;
            Map<String, String> params = UserPrefs.getInstance().getLoginParams();
            params.put("user_id", userId);
            params.put("drawing_id", drawingId);
            params.put("page_id", currentPage + "");
            params.put("paint_id", lastPaintId + "");
            // The id of the newest stored text tag for the page is sent as text_id so only newer
            // tags come back; with no tags the key is left out.
            List<TextTagInfo> texts = pageTexts.get(currentPage);
            if (texts != null && !texts.isEmpty()) {
                params.put("text_id", texts.get(texts.size() - 1).getId() + "");
            }
            UploadService.getInstance().sendRequest(ApiUrls.GET_PAINT, params, this);
        }
    }

    /**
     * Not throttled; runs on every heartbeat and on each type 121 message.
     */
    private void requestPage() {
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("drawing_id", drawingId);
        UploadService.getInstance().sendRequest(ApiUrls.CURRENT_PAGE, params, this);
    }

    /**
     * The page is captured at call time so retries post to the same page even if the current page
     * changes meanwhile.
     */
    public void submitPaint(final String pathStr) {
        final int page = currentPage;
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("drawing_id", drawingId + "");
        params.put("paint", pathStr);
        params.put("page_id", currentPage + "");
        params.put("user_id", userId);
        UploadService.getInstance().sendRequest(ApiUrls.NEW_PAINT, params, new ResultCallback() {
            @Override
            public void onSuccess(int url, String response) {
                // The coach is told to fetch before the answer is checked, so it is notified even
                // when the server reports an error code.
                sendMessage(120);
                NewPaintInfo bean = GsonUtils.fromJson(response, NewPaintInfo.class);
                if (bean != null && bean.getCode() == 0) {
                    String paint = bean.getPaint();
                    PathInfo pathBean = GsonUtils.fromJson(paint, PathInfo.class);
                    // The view gets the stroke as stored by the server, with its server paint id.
                    view.setPaint(pathBean, bean.getPaint_id(), paint);
                }
            }

            @Override
            public void onFail(int url, Exception e) {
                retrySubmitPaint(pathStr, page, 0);
            }
        });
    }

    /**
     * n runs 0, 1, 2, so a failed stroke is sent up to three more times, with no delay between
     * tries; after that it is dropped without notice.
     */
    private void retrySubmitPaint(final String pathStr, final int page, final int n) {
        if (n < 3) {
            Map<String, String> params = UserPrefs.getInstance().getLoginParams();
            params.put("drawing_id", drawingId + "");
            params.put("paint", pathStr);
            params.put("page_id", page + "");
            params.put("user_id", userId);
            UploadService.getInstance().sendRequest(ApiUrls.NEW_PAINT, params, new ResultCallback() {
                @Override
                public void onSuccess(int url, String response) {
                    sendMessage(120);
                    NewPaintInfo bean = GsonUtils.fromJson(response, NewPaintInfo.class);
                    if (bean != null && bean.getCode() == 0) {
                        String paint = bean.getPaint();
                        PathInfo pathBean = GsonUtils.fromJson(paint, PathInfo.class);
                        view.setPaint(pathBean, bean.getPaint_id(), paint);
                    }
                }

                @Override
                public void onFail(int url, Exception e) {
                    retrySubmitPaint(pathStr, page, n + 1);
                }
            });
        }
    }

    /**
     * url is the request id passed to sendRequest; a null response is ignored.
     */
    @Override
    public void onSuccess(int url, String response) {
        if (response != null) {
            if (url == ApiUrls.GET_PAINT) {
                handlePaints(response);
            } else if (url == ApiUrls.CURRENT_PAGE) {
                handlePage(response);
            }
        }
    }

    /**
     * Poll failures are ignored; the next heartbeat polls again.
     */
    @Override
    public void onFail(int url, Exception e) {
    }

    /**
     * An answer whose page_id differs from the current page, such as one for a page left before it
     * arrived, goes to setPaintsForPage and updates no stored state.
     */
    private void handlePaints(String response) {
        PaintBean bean = GsonUtils.fromJson(response, PaintBean.class);
        if (bean != null && bean.getCode() == 0) {
            int page = bean.getPage_id();
            if (page != currentPage) {
                view.setPaintsForPage(page, bean.getPaint());
            } else {
                List<TextTagInfo> textTagInfos = bean.getText();
                if (textTagInfos != null && !textTagInfos.isEmpty()) {
                    List<TextTagInfo> list = pageTexts.get(currentPage);
                    if (list == null) {
                        list = new ArrayList<>();
                        pageTexts.put(currentPage, list);
                    }
                    // Removes from the incoming list every tag already stored, using equals; i--
                    // keeps the index on the element that shifted down. With incoming [a, b] and a
                    // stored, a is removed, i goes to -1 then 0, and b is checked next.
                    for (int i = 0; i < textTagInfos.size(); i++) {
                        if (list.contains(textTagInfos.get(i))) {
                            textTagInfos.remove(i);
                            i--;
                        }
                    }
                    list.addAll(textTagInfos);
                    // Only the new tags are passed to the view, since older ones are already
                    // shown.
                    view.addTextTags(textTagInfos);
                }
                if (bean.getPaint().size() > 0) {
                    // The last paint in the answer sets lastPaintId for the next poll.
                    lastPaintId = bean.getPaint().get(bean.getPaint().size() - 1).getPaint_id();
                    view.setPaints(bean.getPaint());
                }
                if (bean.getDelete() != null && bean.getDelete().size() > 0) {
                    List<PaintDeleteInfo> delete = bean.getDelete();
                    for (PaintDeleteInfo paintDeleteInfo : delete) {
                        // Deleted paints are removed from the view by paint id as a string.
                        view.removePaint(paintDeleteInfo.getPaint_id() + "");
                    }
                }
                // The first image seen for a page is stored and loaded; after that, the stored
                // entry is kept, not replaced by the answer's image, and the view only loads it if
                // ready.
                if (bean.getImage() != null) {
                    NewPaintBean newPaintBean = pageImages.get(page);
                    if (newPaintBean == null) {
                        newPaintBean = new NewPaintBean(bean.getImage().getImage_id(), bean.getImage().getImgurl(), bean.getImage().getImgsmallurl());
                        pageImages.put(page, newPaintBean);
                        currentOperation.setOperation(pageOperations.get(currentPage));
                        view.loadImage(ApiUrls.decodeUrl(pageImages.get(page).getImgurl()), currentOperation);
                    } else {
                        view.loadImageIfReady(ApiUrls.decodeUrl(pageImages.get(page).getImgurl()), currentOperation);
                    }
                }
            }
        }
    }

    /**
     * A page_id of 0 or the page already shown does nothing.
     */
    private void handlePage(String response) {
        PageBean bean = GsonUtils.fromJson(response, PageBean.class);
        if (bean != null && bean.getCode() == 0) {
            if (bean.getPage_id() != 0 && currentPage != bean.getPage_id()) {   //翻页
                Logger.logError("TAG", "翻页了");
                view.setPage(bean.getPage_id());
                // The view hears of the new page before currentPage changes, and the following
                // steps then use the new page's image, transform and texts.
                currentPage = bean.getPage_id();
                if (pageImages.get(currentPage) != null) {
                    currentOperation.setOperation(pageOperations.get(currentPage));
                    view.loadImage(ApiUrls.decodeUrl(pageImages.get(currentPage).getImgurl()), currentOperation);
                } else {
                    view.clearImage();
                }
                view.clearTextTags();
                // Tags already stored for the new page are shown at once, and requestTexts then
                // fetches anything newer.
                view.addTextTags(pageTexts.get(currentPage));
                requestTexts();
            }
        }
    }

    /**
     * Unlike requestPaints, this is not throttled, does not update lastSendTime, and sends
     * paint_id 0 so the whole page's paints come back; its answer goes through handlePaints.
     */
    private void requestTexts() {
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("user_id", userId);
        params.put("drawing_id", drawingId);
        params.put("page_id", currentPage + "");
        params.put("paint_id", 0 + "");
        List<TextTagInfo> texts = pageTexts.get(currentPage);
        if (texts != null && !texts.isEmpty()) {
            params.put("text_id", texts.get(texts.size() - 1).getId() + "");
        }
        UploadService.getInstance().sendRequest(ApiUrls.GET_PAINT, params, this);
    }

    /**
     * Two requests in a row: NEW_IMAGE registers the image and returns its data, then sendImage
     * attaches it to the current page.
     */
    public void submitImage(final String imgId) {
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("drawing_id", drawingId + "");
        params.put("image_id", imgId);
        UploadService.getInstance().sendRequest(ApiUrls.NEW_IMAGE, params, new ResultCallback() {
            @Override
            public void onSuccess(int url, String response) {
                final NewPaintBean bean = GsonUtils.fromJson(response, NewPaintBean.class);
                if (bean == null) {
                    ToastUtils.showToast("设置图片失败");
                } else {
                    if (bean.getCode() == 0) {
                        sendImage(imgId, bean);
                    } else {
                        ToastUtils.showToast(bean.getError_msg());
                    }
                }
            }

            @Override
            public void onFail(int url, Exception e) {
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    /**
     * The page is captured before the request; on success the image is stored for that page but
     * only loaded if it is still the current page.
     */
    private void sendImage(String imgId, final NewPaintBean bean) {
        final int page = currentPage;
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("drawing_id", drawingId + "");
        params.put("page_id", currentPage + "");
        params.put("image_id", imgId);
        UploadService.getInstance().sendRequest(ApiUrls.SET_IMAGE_PAGE, params, new ResultCallback() {
            @Override
            public void onSuccess(int url, String response) {
                // As with strokes, the coach is notified before the result code is checked.
                sendMessage(120);
                Logger.logError("TAG", "response" + response);
                BaseResult baseResult = GsonUtils.fromJson(response, BaseResult.class);
                if (baseResult == null) {
                    ToastUtils.showToast("设置图片失败");
                } else {
                    if (baseResult.getCode() == 0) {
                        pageImages.put(page, bean);
                        if (page == currentPage) {
                            currentOperation.setOperation(pageOperations.get(currentPage));
                            view.loadImage(bean.getImgurl(), currentOperation);
                        }
                    } else {
                        ToastUtils.showToast(baseResult.getError_msg());
                    }
                }
            }

            @Override
            public void onFail(int url, Exception e) {
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    /**
     * Sends a point-to-point text message to the coach whose content is the CoachMessage JSON,
     * with the type also repeated as a string in the message field; results are only logged.
     */
    private void sendMessage(final int type) {
        CoachMessage message = new CoachMessage();
        message.setIm_type("1");
        message.setType(type);
        message.setFromid(UserPrefs.getInstance().getUserId());
        message.setUserid(coachId);
        message.setDrawing_id(drawingId);
        message.setMessage("" + type);
        // coachId must already be set by start, or the message has no recipient.
        IMMessage msg = MessageBuilder.createTextMessage(coachId,
                SessionTypeEnum.P2P, GsonUtils.toJson(message));
        NIMClient.getService(MsgService.class).sendMessage(msg, true).setCallback(new RequestCallback<Void>() {
            @Override
            public void onSuccess(Void param) {
                Logger.logError("sendMessage type is  " + type);
            }

            @Override
            public void onFailed(int code) {
                Logger.logError("sendMessage code is " + code);
            }

            @Override
            public void onException(Throwable exception) {
                Logger.logError("sendMessage " + exception.getMessage());
            }
        });
    }

    public String getDrawingId() {
        return drawingId;
    }

    /**
     * True only if the current page has a stored image.
     */
    public boolean hasPageImage() {
        return pageImages.get(currentPage) != null;
    }

    /**
     * Per-page transforms set by coach messages; currentOperation is loaded from them each time an
     * image is shown.
     */
    private Map<Integer, CoachImageOperation> pageOperations = new HashMap<>();
    private CoachImageOperation currentOperation = new CoachImageOperation();
    /**
     * Text tags per page in arrival order; the last one's id is sent as text_id on polls.
     */
    private Map<Integer, List<TextTagInfo>> pageTexts = new HashMap<>();

    public List<TextTagInfo> getPageTexts() {
        return pageTexts.get(currentPage);
    }

    /**
     * True if any page has an image, not just the current one.
     */
    public boolean hasImages() {
        return !pageImages.isEmpty();
    }

    /**
     * Read and flipped only by toggleVisible.
     */
    private boolean isVisible = true;
}
