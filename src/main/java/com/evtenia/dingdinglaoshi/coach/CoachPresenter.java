/*
 * Drives one side of a remote drawing-coaching session: it polls a server for paints and the
 * current page, mirrors the peer's image rotation, scale and pan per page, and pushes local
 * paints, images and page changes. A Timer posts message 18 to the handler every 10 s; handling it
 * fetches paints, checks the page and advances a stored length counter. Peer IM messages, parsed
 * as CoachMessage JSON, trigger the same fetches or update per-page transforms. Per-page state
 * lives in pageImages and pageOperations keyed by page id, and currentOperation is the one
 * instance handed to the view for the visible page. Call setDrawingId, then enter, before the
 * rest, since requests and messages read drawingId and peerAccount.
 */
package com.evtenia.dingdinglaoshi.coach;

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
import com.evtenia.dingdinglaoshi.bean.MaxPageBean;
import com.evtenia.dingdinglaoshi.bean.NewPaintBean;
import com.evtenia.dingdinglaoshi.bean.NewPaintInfo;
import com.evtenia.dingdinglaoshi.bean.PageBean;
import com.evtenia.dingdinglaoshi.bean.PaintBean;
import com.evtenia.dingdinglaoshi.bean.PaintDeleteInfo;
import com.evtenia.dingdinglaoshi.bean.PathInfo;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CoachPresenter implements ResultCallback {

    /**
     * IM account of the other party; every outgoing message is addressed to it, so enter must have
     * set it before any signal is sent.
     */
    private String peerAccount;
    private CoachCallPanel view;
    /**
     * Id of the newest paint received for the current page; the periodic fetch sends it as
     * paint_id, and each non-empty response for the current page replaces it with its last entry.
     */
    private int paintId = 0;
    /**
     * Read once at construction; sendSignal instead reads the user id from preferences each time.
     */
    private String localUserId = UserPrefs.getInstance().getUserId();
    /**
     * Page currently shown; it starts at 1, and a polled page id of 0 is ignored.
     */
    private int pageId = 1;
    private String drawingId = "";
    /**
     * Background image per page, filled either by a poll response or by a successful bind;
     * hasPageImage and hasAnyImage read it.
     */
    private Map<Integer, NewPaintBean> pageImages = new HashMap<>();
    /**
     * Counter saved as the coach length; it starts at 1 and gains 10 per poll, so after three
     * polls it is 31.
     */
    private double tick = 1;
    private Timer timer;

    /**
     * Built with the no-argument constructor, so it handles messages on the thread that created
     * the presenter, moving the Timer thread's ticks onto that thread. Message 18 is the periodic
     * poll, message 19 a delayed paint fetch scheduled by a throttled peer update.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 18) {
                // 请求笔迹
                fetchPaints();
                // 查询是否翻页
                fetchDrawingState();
                // 增加比例并保存
                advanceTick();
            } else if (msg.what == 19) {
                fetchPaints();
            }
        }
    };

    /**
     * Runs once per poll, about every 10 s, and stores the counter truncated to int.
     */
    private void advanceTick() {
        tick += 10.0;
        UserPrefs.getInstance().setCoachLength((int) tick);

    }

    /**
     * Time of the last paint request sent; fetchPaints and the type 120 branch use it to keep
     * paint requests at least 1000 ms apart.
     */
    private long lastPaintTime = 0;
    /**
     * Rotation, scale and pan per page, created on the first change for that page; entries survive
     * page switches, so returning to a page restores its view.
     */
    private Map<Integer, CoachImageOperation> pageOperations = new HashMap<>();
    /**
     * Single instance passed to the view for the visible page; it is overwritten from
     * pageOperations whenever the visible page or its transform changes.
     */
    private CoachImageOperation currentOperation = new CoachImageOperation();

    public CoachPresenter(CoachCallPanel view) {
        this.view = view;
    }

    /**
     * Must be called before enter, which copies the id into preferences.
     */
    public void setDrawingId(String drawingId) {
        this.drawingId = drawingId;
    }

    /**
     * 进入识画指导通话
     */
    public void enter(String peerAccount) {
        // 保存通信用户ID
        this.peerAccount = peerAccount;
        // 启动定时器轮询
        if (timer == null) {
            // First poll after 1 s, then every 10 s; the null check keeps a repeated enter from
            // starting a second timer.
            timer = new Timer();
            timer.schedule(new PollTask(), 1000, 10 * 1000);
        }
        UserPrefs.getInstance().setDrawingId(this.drawingId);
        // Start of the session clock; reportOperation and reportPageChange send the time elapsed
        // since this point.
        startTime = System.currentTimeMillis();
    }

    /**
     * Cancels and drops the timer so a later enter can create a fresh one; the handler and any
     * queued messages are left in place.
     */
    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    private boolean visible = true;

    /**
     * Flips whether the local user can draw; it starts true and reset restores it.
     */
    public void toggleVisible() {
        visible = !visible;
        view.setCanDraw(visible);
    }

    /**
     * Unlike stopTimer, this also removes queued handler messages, including a pending delayed
     * fetch, and leaves the handler field null.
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
     * Content that does not parse to a CoachMessage is dropped. Types 1 to 3 update the stored
     * transform for the message's page and redraw only when it is the visible page; 120 fetches
     * paints; 121 checks the current page.
     */
    public void onIncomingMessage(IMMessage message) {
        String body = message.getContent();
        CoachMessage coachMessage = GsonUtils.fromJson(body, CoachMessage.class);
        if (coachMessage != null) {
            Logger.logError(CoachPresenter.class, coachMessage.toString());
            int type = coachMessage.getType();
            if (type == 1) { // 旋转
                // Java's remainder keeps the sign, so 450 becomes 90 while -90 stays -90.
                int degree = coachMessage.getDegree() % 360;
                int page = coachMessage.getPage();
                // The page's transform is created on first use so later rotation, scale and pan
                // messages for it accumulate in one object.
                CoachImageOperation operation = pageOperations.get(page);
                if (operation == null) {
                    operation = new CoachImageOperation();
                    pageOperations.put(page, operation);
                }
                operation.setDegree(degree);
                if (pageId == page) { // 如果该页码是当前页，直接更改
                    // Copies the page's stored transform into the shared instance and reloads the
                    // image; with no image yet for this page the new transform is only stored.
                    currentOperation.setOperation(pageOperations.get(pageId));
                    if (pageImages.get(pageId) != null) {
                        view.loadImage(pageImages.get(pageId).getImgurl(), currentOperation);
                    }
                }
            } else if (type == 2) { // 缩放
                int page = coachMessage.getPage();
                double scale = coachMessage.getScale();
                CoachImageOperation operation = pageOperations.get(page);
                if (operation == null) {
                    operation = new CoachImageOperation();
                    pageOperations.put(page, operation);
                }
                operation.setScale(scale);
                if (pageId == page) { // 如果该页码是当前页，直接更改
                    currentOperation.setOperation(pageOperations.get(pageId));
                    if (pageImages.get(pageId) != null) {
                        view.loadImage(pageImages.get(pageId).getImgurl(), currentOperation);
                    }
                }
            } else if (type == 3) { // 平移
                int page = coachMessage.getPage();
                // Pan values pass through the view's toRatioX and toRatioY before being stored,
                // while degree and scale are stored as received.
                double translateX = view.toRatioX((float) coachMessage.getTranslateX());
                double translateY = view.toRatioY((float) coachMessage.getTranslateY());
                CoachImageOperation operation = pageOperations.get(page);
                if (operation == null) {
                    operation = new CoachImageOperation();
                    pageOperations.put(page, operation);
                }
                operation.setTranslateX(translateX);
                operation.setTranslateY(translateY);
                if (pageId == page) { // 如果该页码是当前页，直接更改
                    currentOperation.setOperation(pageOperations.get(pageId));
                    if (pageImages.get(pageId) != null) {
                        view.loadImage(pageImages.get(pageId).getImgurl(), currentOperation);
                    }
                }
            } else if (type == 120) { // 笔迹更新
                long currentTime = System.currentTimeMillis();
                // Throttle: with the last fetch at 10,000 ms and this message at 10,400 ms,
                // message 19 is posted with a 600 ms delay, so the fetch runs at 11,000 ms when
                // the 1000 ms gap is met.
                if (currentTime - lastPaintTime >= 1000) {
                    fetchPaints();
                } else {
                    handler.sendEmptyMessageDelayed(19, lastPaintTime + 1000 - currentTime);
                }
            } else if (type == 121) { // 对方翻页
                // The peer turned the page; asking the server for the current page lets
                // handlePageChangeResponse follow it.
                fetchDrawingState();
            }
        }
    }

    /**
     * Runs on the Timer thread and only posts message 18, so all poll work happens on the
     * handler's thread.
     */
    class PollTask extends TimerTask {
        @Override
        public void run() {
            handler.sendEmptyMessage(18);
        }
    }

    /**
     * 获取学生笔迹
     */
    private void fetchPaints() {
        // The throttle is checked again here, so a delayed message 19 that lands within 1000 ms of
        // another fetch does nothing.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastPaintTime >= 1000) {
            lastPaintTime = currentTime;
            Map<String, String> params = UserPrefs.getInstance().getLoginParams();
            params.put("user_id", localUserId);
            params.put("drawing_id", drawingId);
            params.put("page_id", "" + pageId);
            // Sends the newest paint id seen for the current page; the reply reaches
            // handlePaintsResponse through this presenter's onSuccess.
            params.put("paint_id", "" + paintId);
            UploadService.getInstance().sendRequest(ApiUrls.GET_PAINT, params, this);
        }
    }

    /**
     * The reply reaches handlePageChangeResponse through this presenter's onSuccess.
     */
    private void fetchDrawingState() {
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("drawing_id", drawingId);
        UploadService.getInstance().sendRequest(ApiUrls.CURRENT_PAGE, params, this);
    }

    /**
     * 上传笔迹
     */
    public void uploadPaint(final String paint) {
        // The page is captured now so retries post to the page the stroke was drawn on even if the
        // page changes meanwhile.
        final int page = pageId;
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("drawing_id", "" + drawingId);
        params.put("paint", paint);
        params.put("page_id", "" + pageId);
        params.put("user_id", localUserId);
        UploadService.getInstance().sendRequest(ApiUrls.NEW_PAINT, params, new ResultCallback() {
            @Override
            public void onSuccess(int requestCode, String response) {
                // The peer is told to refetch paints as soon as the server answers, before the
                // response code is checked.
                sendSignal(120);
                NewPaintInfo newPaintInfo = GsonUtils.fromJson(response, NewPaintInfo.class);
                if (newPaintInfo != null) {
                    if (newPaintInfo.getCode() == 0) {
                        String former = newPaintInfo.getPaint();
                        PathInfo pathInfo = GsonUtils.fromJson(former, PathInfo.class);

                        // Hands the view the parsed path, the server-assigned paint id and the raw
                        // paint JSON.
                        view.setPaint(pathInfo, newPaintInfo.getPaint_id(), former);
                    }
                }
            }

            @Override
            public void onFail(int requestCode, Exception e) {
                retryUploadPaint(paint, page, 0);
            }
        });
    }

    /**
     * Retries with the captured page while index is below 3, so a failing stroke is sent at most
     * four times in all (the first try plus indexes 0, 1 and 2); after that it is dropped without
     * notice. Success is handled as in uploadPaint.
     */
    private void retryUploadPaint(final String paint, final int page, final int index) {
        if (index < 3) {
            Map<String, String> params = UserPrefs.getInstance().getLoginParams();
            params.put("drawing_id", "" + drawingId);
            params.put("paint", paint);
            params.put("page_id", "" + page);
            params.put("user_id", localUserId);
            UploadService.getInstance().sendRequest(ApiUrls.NEW_PAINT, params, new ResultCallback() {
                @Override
                public void onSuccess(int requestCode, String response) {
                    sendSignal(120);
                    NewPaintInfo newPaintInfo = GsonUtils.fromJson(response, NewPaintInfo.class);
                    if (newPaintInfo != null) {
                        if (newPaintInfo.getCode() == 0) {
                            String former = newPaintInfo.getPaint();
                            PathInfo pathInfo = GsonUtils.fromJson(former, PathInfo.class);
                            view.setPaint(pathInfo, newPaintInfo.getPaint_id(), former);
                        }
                    }
                }

                @Override
                public void onFail(int requestCode, Exception e) {
                    retryUploadPaint(paint, page, index + 1);
                }
            });
        }
    }

    /**
     * Receives only the GET_PAINT and CURRENT_PAGE requests that pass this presenter as callback;
     * other requests carry their own callbacks, and a null body is ignored.
     */
    @Override
    public void onSuccess(int requestCode, String response) {
        if (response != null) {
            if (requestCode == ApiUrls.GET_PAINT) { // 获取学生笔迹
                handlePaintsResponse(response);
            } else if (requestCode == ApiUrls.CURRENT_PAGE) {
                handlePageChangeResponse(response);
            }
        }
    }

    /**
     * Failed polls are not retried here; the next timer tick sends them again.
     */
    @Override
    public void onFail(int requestCode, Exception e) {

    }

    private void handlePaintsResponse(String response) {
        PaintBean paintBean = GsonUtils.fromJson(response, PaintBean.class);
        if (paintBean != null && paintBean.getCode() == 0) {
            int page = paintBean.getPage_id();
            // A response for another page, such as one still in flight when the page changed, is
            // handed to the view as that page's paints without touching paintId or the image.
            if (page != pageId) { // 仅保存不处理
                view.setPagePaints(page, paintBean.getPaint());
                return;
            }
            if (paintBean.getPaint().size() > 0) {
                // The last element is taken as the newest paint, so the next poll sends its id.
                paintId = paintBean.getPaint().get(paintBean.getPaint().size() - 1).getPaint_id();
                view.addPaints(paintBean.getPaint());
            }
            // Each deleted paint is removed from the view by its id as a string.
            if (paintBean.getDelete() != null && paintBean.getDelete().size() > 0) { // 处理撤销
                for (PaintDeleteInfo id : paintBean.getDelete()) {
                    view.removePaint("" + id.getPaint_id());
                }
            }
            // 设置背景图片
            if (paintBean.getImage() != null) {
                // Only the first image reported for a page is stored; later responses reuse the
                // stored URL and only ask the view to load it if nothing is shown.
                if (pageImages.get(page) == null) { // 首次设置
                    NewPaintBean bean = new NewPaintBean(paintBean.getImage().getImage_id(),
                            paintBean.getImage().getImgurl(),
                            paintBean.getImage().getImgsmallurl());
                    pageImages.put(page, bean);
                    currentOperation.setOperation(pageOperations.get(pageId));
                    view.loadImage(ApiUrls.decodeUrl(pageImages.get(page).getImgurl()), currentOperation);
                } else {
                    view.loadImageIfEmpty(ApiUrls.decodeUrl(pageImages.get(page).getImgurl()), currentOperation);
                }
            }
        }
    }

    private void handlePageChangeResponse(String response) {
        PageBean pageBean = GsonUtils.fromJson(response, PageBean.class);
        if (pageBean != null) {
            if (pageBean.getCode() == 0) {
                // A page id of 0, or the page already shown, means there is no turn to follow.
                if (pageBean.getPage_id() == 0 || pageId == pageBean.getPage_id()) {
                    return;
                }
                Logger.logError("TAG", "翻页了");
                view.setPage(pageBean.getPage_id());
                pageId = pageBean.getPage_id();
                // Restores the new page's image with its saved transform, or clears the image if
                // the page has none yet.
                if (pageImages.get(pageId) != null) {
                    // 恢复当前页状态
                    currentOperation.setOperation(pageOperations.get(pageId));
                    view.loadImage(ApiUrls.decodeUrl(pageImages.get(pageId).getImgurl()), currentOperation);
                } else {
                    view.clearImage();
                }
                // Requests the new page's paints from the beginning rather than after the old
                // page's last paint id.
                fetchFirstPaints();
            }
        }
    }

    /**
     * Same request as fetchPaints but without the throttle and with paint_id fixed to 0; it does
     * not update lastPaintTime.
     */
    private void fetchFirstPaints() {
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("user_id", localUserId);
        params.put("drawing_id", drawingId);
        params.put("page_id", "" + pageId);
        params.put("paint_id", "0");
        UploadService.getInstance().sendRequest(ApiUrls.GET_PAINT, params, this);
    }

    /**
     * Two-step image placement: NEW_IMAGE registers the image, then bindImage attaches it to the
     * page that is current when the first step succeeds. Each failure path shows a toast.
     */
    public void setPageImage(final String imgId) {
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("drawing_id", "" + drawingId);
        params.put("image_id", imgId);

        UploadService.getInstance().sendRequest(ApiUrls.NEW_IMAGE, params, new ResultCallback() {
            @Override
            public void onSuccess(int requestCode, String response) {
                NewPaintBean newPaintBean = GsonUtils.fromJson(response, NewPaintBean.class);
                if (newPaintBean == null) {
                    ToastUtils.showToast("设置图片失败");
                } else {
                    if (newPaintBean.getCode() == 0) {
                        bindImage(imgId, newPaintBean);
                    } else {
                        ToastUtils.showToast(newPaintBean.getError_msg());
                    }
                }
            }

            @Override
            public void onFail(int requestCode, Exception e) {
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    private void bindImage(final String image_id, final NewPaintBean bean) {
        // The page is captured when the bind request is sent; if the page changes before the
        // reply, the image is stored for the old page and not drawn.
        final int page = pageId;
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("drawing_id", "" + drawingId);
        params.put("page_id", "" + page);
        params.put("image_id", image_id);
        UploadService.getInstance().sendRequest(ApiUrls.SET_IMAGE_PAGE, params, new ResultCallback() {
            @Override
            public void onSuccess(int requestCode, String response) {
                // The peer is signalled before the result is checked; on success a second type 120
                // message carrying the page is also sent.
                sendSignal(120);
                Logger.logError("TAG", "response" + response);
                BaseResult baseResult = GsonUtils.fromJson(response, BaseResult.class);
                if (baseResult == null) {
                    ToastUtils.showToast("设置图片失败");
                } else {
                    if (baseResult.getCode() == 0) {
                        // The image is stored under the page it was bound to.
                        pageImages.put(page, bean);
                        if (page == pageId) {
                            currentOperation.setOperation(pageOperations.get(pageId));
                            view.loadImage(bean.getImgurl(), currentOperation);
                        }
                        sendCoachMessage(buildMessage(120));
                    } else {
                        ToastUtils.showToast(baseResult.getError_msg());
                    }
                }
            }

            @Override
            public void onFail(int requestCode, Exception e) {
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    /**
     * Unlike buildMessage, sets no page, reads the user id from preferences each time, and logs
     * the IM send result; the type also goes as the message text.
     */
    private void sendSignal(int type) {
        CoachMessage coachMessage = new CoachMessage();
        coachMessage.setIm_type("1");
        coachMessage.setType(type);
        coachMessage.setFromid(UserPrefs.getInstance().getUserId());
        coachMessage.setUserid(peerAccount);
        coachMessage.setDrawing_id(drawingId);
        coachMessage.setMessage("" + type);
        IMMessage message = MessageBuilder.createTextMessage(
                peerAccount, // 聊天对象的 ID，如果是单聊，为用户帐号，如果是群聊，为群组 ID
                SessionTypeEnum.P2P, // 聊天类型，单聊或群聊
                GsonUtils.toJson(coachMessage) // 文本内容
        );
        NIMClient.getService(MsgService.class).sendMessage(message, true).setCallback(new RequestCallback() {
            @Override
            public void onSuccess(Object o) {
                Logger.logError("sendMessage type is  " + type);
            }

            @Override
            public void onFailed(int i) {
                Logger.logError("sendMessage code is " + i);
            }

            @Override
            public void onException(Throwable throwable) {
                Logger.logError("sendMessage " + throwable.getMessage());
            }
        });
    }

    /**
     * Stores operation as the current page's transform, while the type 102 message to the peer and
     * the server report carry lastOperation's values.
     */
    public void saveOperation(CoachImageOperation lastOperation, CoachImageOperation operation) {
        CoachImageOperation pageOperation = pageOperations.get(pageId);
        if (pageOperation == null) {
            pageOperation = new CoachImageOperation();
            pageOperations.put(pageId, pageOperation);
        }
        pageOperation.setOperation(operation);
        CoachMessage message = buildMessage(102);
        message.setDegree(lastOperation.getDegree());
        message.setScale(lastOperation.getScale());
        message.setTranslateX(lastOperation.getTranslateX());
        message.setTranslateY(lastOperation.getTranslateY());
        sendCoachMessage(message);
        reportOperation(lastOperation);
    }

    /**
     * Reports the elapsed milliseconds since enter, the page, its image id (empty when the page
     * has no image) and the transform; the null callback means the reply is ignored.
     */
    private void reportOperation(CoachImageOperation lastOperation) {
        if (lastOperation != null) {
            long currentTime = System.currentTimeMillis();
            long time = currentTime - startTime;
            Map<String, String> params = UserPrefs.getInstance().getLoginParams();
            params.put("drawing_id", drawingId);
            params.put("page_id", "" + pageId);
            String imgId = "";
            if (pageImages.get(pageId) != null) {
                imgId = pageImages.get(pageId).getImage_id();
            }
            params.put("image_id", imgId);
            params.put("time", "" + time);
            params.put("x", "" + lastOperation.getTranslateX());
            params.put("y", "" + lastOperation.getTranslateY());
            params.put("scale", "" + lastOperation.getScale());
            params.put("degree", "" + lastOperation.getDegree());
            UploadService.getInstance().sendRequest(ApiUrls.SET_IMAGE_POSITION, params, null);
        }
    }

    public String getDrawingId() {
        return drawingId;
    }

    public boolean hasPageImage() {
        return pageImages.get(pageId) != null;
    }

    public boolean hasAnyImage() {
        return !pageImages.isEmpty();
    }

    /**
     * Sends the revert request without a callback and notifies the peer at once, without waiting
     * for the server.
     */
    public void deletePaint(String paintId) {
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("paint_id", paintId);
        UploadService.getInstance().sendRequest(ApiUrls.REVERT_PAINT, params, null);
        sendCoachMessage(buildMessage(120));
    }

    // 开始计时
    private long startTime = 0;

    /**
     * Tells the server the new page and the elapsed time; the local switch happens only on a code
     * 0 reply, so on failure or an error code the view stays on the old page.
     */
    public void reportPageChange(final int page) {
        long currentTime = System.currentTimeMillis();
        long time = currentTime - startTime;

        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("drawing_id", drawingId);
        params.put("page_id", "" + page);
        params.put("time", "" + time);
        UploadService.getInstance().sendRequest(ApiUrls.CURRENT_PAGE, params, new ResultCallback() {
            @Override
            public void onSuccess(int requestCode, String response) {
                BaseResult baseResult = GsonUtils.fromJson(response, BaseResult.class);
                if (baseResult != null && baseResult.getCode() == 0) {
                    switchToPage(page);
                }
            }

            @Override
            public void onFail(int requestCode, Exception e) {

            }
        });
    }

    /**
     * pageId is set first so fetchFirstPaints and later polls target the new page; signal 121 goes
     * last so the peer queries the current page after the server has recorded it.
     */
    private void switchToPage(int desPage) {
        pageId = desPage;
        // 恢复当前页状态
        if (pageImages.get(pageId) != null) {
            currentOperation.setOperation(pageOperations.get(pageId));
            view.loadImage(ApiUrls.decodeUrl(pageImages.get(pageId).getImgurl()), currentOperation);
        } else {
            view.clearImage();
        }
        fetchFirstPaints();
        view.setPage(desPage);
        view.updatePageText();
        sendSignal(121);
    }

    /**
     * Multi-image flow: NEW_IMAGES registers the list, queryMaxPageAndSubmit picks a page, and
     * submitImages places the group there and moves to it. Loading is hidden on each failure path
     * here and in submitImages' callbacks.
     */
    public void uploadImages(final List<String> imgId) {
        view.showLoading("处理中...");
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("drawing_id", "" + drawingId);
        params.put("image_id_list", GsonUtils.toJson(imgId));
        UploadService.getInstance().sendRequest(ApiUrls.NEW_IMAGES, params, new ResultCallback() {
            @Override
            public void onSuccess(int requestCode, String response) {
                BaseResult baseResult = GsonUtils.fromJson(response, BaseResult.class);
                if (baseResult == null) {
                    view.hideLoading();
                    ToastUtils.showToast("设置图片失败");
                } else {
                    if (baseResult.getCode() == 0) {
                        queryMaxPageAndSubmit(imgId);
                    } else {
                        view.hideLoading();
                        ToastUtils.showToast(baseResult.getError_msg());
                    }
                }
            }

            @Override
            public void onFail(int requestCode, Exception e) {
                view.hideLoading();
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    /**
     * Targets the page after the highest one, so a max page of 3 gives page 4; if the reply does
     * not parse, has a non-zero code or the request fails, it uses the current page plus one, e.g.
     * 2 gives 3. Every path continues to submitImages.
     */
    private void queryMaxPageAndSubmit(final List<String> imgId) {
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("drawing_id", "" + drawingId);
        UploadService.getInstance().sendRequest(ApiUrls.GETMAXPAGEID, params, new ResultCallback() {
            @Override
            public void onSuccess(int requestCode, String response) {
                MaxPageBean maxPageBean = GsonUtils.fromJson(response, MaxPageBean.class);
                if (maxPageBean != null && maxPageBean.getCode() == 0) {
                    submitImages(imgId, maxPageBean.getMaxPage() + 1);
                } else {
                    submitImages(imgId, pageId + 1);
                }
            }

            @Override
            public void onFail(int requestCode, Exception e) {
                submitImages(imgId, pageId + 1);
            }
        });
    }

    /**
     * Hides loading once the server answers or fails, signals the peer, and on code 0 moves to the
     * new page through reportPageChange.
     */
    private void submitImages(final List<String> imgId, final int page) {
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("drawing_id", "" + drawingId);
        params.put("page_id", "" + page);
        params.put("image_id_group", GsonUtils.toJson(imgId));
        UploadService.getInstance().sendRequest(ApiUrls.SETIMAGEGROUPTOPAGE, params, new ResultCallback() {
            @Override
            public void onSuccess(int requestCode, String response) {
                view.hideLoading();
                sendSignal(120);
                Logger.logError("TAG", "response" + response);
                BaseResult baseResult = GsonUtils.fromJson(response, BaseResult.class);
                if (baseResult == null) {
                    ToastUtils.showToast("设置图片失败");
                } else {
                    // A parsed response with code 0 moves to the new page.
                    if (baseResult.getCode() == 0) {
                        reportPageChange(page);
                    } else {
                        ToastUtils.showToast(baseResult.getError_msg());
                    }
                }
            }

            @Override
            public void onFail(int requestCode, Exception e) {
                view.hideLoading();
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    /**
     * Returns session state to its initial values but leaves the timer, the handler and
     * localUserId as they are; stopTimer or release must be called separately.
     */
    public void reset() {
        pageId = 1;
        paintId = 0;
        drawingId = "";
        peerAccount = "";
        tick = 1;
        lastPaintTime = 0;
        visible = true;
        startTime = 0;
        pageImages.clear();
        pageOperations.clear();
        currentOperation.setOperation(null);
    }

    public void finish() {
        notifyFinish();
    }

    /**
     * The message is built before the request, so it carries the page and drawing id at call time;
     * the palette is cleared and type 4 sent only on a code 0 reply.
     */
    private void notifyFinish() {
        final CoachMessage baseMessage = buildMessage(4);
        Map<String, String> parmas = UserPrefs.getInstance().getLoginParams();
        parmas.put("drawing_id", drawingId);
        parmas.put("page_id", "" + pageId);
        UploadService.getInstance().sendRequest(ApiUrls.CLEAN_PAGE, parmas, new ResultCallback() {
            @Override
            public void onSuccess(int requestCode, String response) {
                BaseResult baseResult = GsonUtils.fromJson(response, BaseResult.class);
                if (baseResult != null) {
                    if (baseResult.getCode() == 0) {
                        view.clearPalette();
                        sendCoachMessage(baseMessage);
                    }
                }
            }

            @Override
            public void onFail(int requestCode, Exception e) {

            }
        });
    }

    /**
     * Common envelope for messages to the peer, stamped with the page currently shown.
     */
    private CoachMessage buildMessage(int type) {
        CoachMessage coachMessage = new CoachMessage();
        coachMessage.setIm_type("1");
        coachMessage.setType(type);
        coachMessage.setFromid(localUserId);
        coachMessage.setUserid(peerAccount);
        coachMessage.setDrawing_id(drawingId);
        coachMessage.setMessage("" + type);
        coachMessage.setPage(pageId);
        return coachMessage;
    }

    /**
     * Sends without a callback, so unlike sendSignal no send result is logged.
     */
    private void sendCoachMessage(CoachMessage coachMessage) {
        IMMessage message = MessageBuilder.createTextMessage(
                peerAccount, // 聊天对象的 ID，如果是单聊，为用户帐号，如果是群聊，为群组 ID
                SessionTypeEnum.P2P, // 聊天类型，单聊或群聊
                GsonUtils.toJson(coachMessage) // 文本内容
        );
        NIMClient.getService(MsgService.class).sendMessage(message, true);
    }

}
