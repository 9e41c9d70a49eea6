/*
 * Drives the teacher's side of a live drawing lesson. It keeps per-page caches of images, image
 * transforms and text tags, and a shared chat list, and feeds them to a LiveChatPanel view. A
 * Timer posts message 18 every 10 seconds, and the Handler turns it into paint and current-page
 * requests. Server replies come back through this class's own ResultCallback methods and are
 * dispatched by request id. Incoming team messages are routed through handleCoachMessage to update
 * the caches or trigger extra fetches. setLesson should be called before start, and start before
 * any upload, because chat history and signals read lesson and teamId.
 */
package com.evtenia.dingdinglaoshi.live;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.evtenia.dingdinglaoshi.bean.CoachImageOperation;
import com.evtenia.dingdinglaoshi.bean.CoachMessage;
import com.evtenia.dingdinglaoshi.bean.LiveChatBean;
import com.evtenia.dingdinglaoshi.bean.LiveChatInfo;
import com.evtenia.dingdinglaoshi.bean.NewPaintBean;
import com.evtenia.dingdinglaoshi.bean.NewPaintInfo;
import com.evtenia.dingdinglaoshi.bean.OutlineInfo;
import com.evtenia.dingdinglaoshi.bean.PageBean;
import com.evtenia.dingdinglaoshi.bean.PaintBean;
import com.evtenia.dingdinglaoshi.bean.PaintDeleteInfo;
import com.evtenia.dingdinglaoshi.bean.PathInfo;
import com.evtenia.dingdinglaoshi.bean.TextTagInfo;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 老师端直播
 */

public class CoachLivePresenter implements ResultCallback {
    /**
     * Id of the last paint received for the current page, sent as paint_id so the server returns
     * only later paints; handlePageResponse resets it to 0 on a page change so the new page is
     * fetched in full.
     */
    private int paintId = 0;//涂鸦编号，用于更新到最新的
    /**
     * Read once when the presenter is built and reused for every request.
     */
    private String userId = UserPrefs.getInstance().getUserId();//用户id
    private LiveChatPanel view;//直播面板接口
    private int currentPage = 1;//当前第几页
    private String drawingId = "";//当前直播课的id
    /**
     * Image info keyed by page number, filled from paint responses and dropped by type 20 messages
     * or responses without an image.
     */
    private Map<Integer, NewPaintBean> imagesByPage = new HashMap<>();//直播课图片
    private Timer timer;
    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the presenter; the Timer thread only posts messages to it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Message 18 comes from PollTask on each timer tick and also re-checks which page the
            // teacher is on.
            if (message.what == 18) {
                requestPaintUpdates();
                requestCurrentPage();
            } else if (message.what == 19) {
                requestPaintUpdates();
            }
        }
    };
    /**
     * Transforms that arrived for any page, kept even while that page is not shown, so they apply
     * when it is visited.
     */
    private Map<Integer, CoachImageOperation> operationsByPage = new HashMap<>();//各页对应的编辑信息
    /**
     * One shared object that setOperation fills from the current page's entry before each
     * loadImage call, so the view always receives the same instance.
     */
    private CoachImageOperation currentOperation = new CoachImageOperation();//当前显示的课程的操作信息
    private OutlineInfo lesson;//当前直播的课程信息
    private Map<Integer, List<TextTagInfo>> textTagsByPage = new HashMap<>();//各页对应的文字信息
    private List<LiveChatInfo> chatList = new ArrayList<>();//文字对话历史
    private String teamId;//老师端直播的房间id
    /**
     * Set after the first successful current-page response; until then requestPaintUpdates does
     * nothing, so polling cannot ask for paints before the page is known.
     */
    private boolean initialized = false;//是否已经请求过涂鸦，获取当前应该显示的内容
    /**
     * Time of the last throttled paint request, used to keep those requests at least 1000 ms
     * apart.
     */
    private long lastPollTime = 0;
    private int lessonId;//课程id.作为查询对话历史的标志

    /**
     * The view keeps a reference to chatList, so later in-place inserts show up after
     * refreshMessages without handing over the list again.
     */
    public CoachLivePresenter(Context context, LiveChatPanel view, String drawingId, int lessonId) {
        this.view = view;
        this.drawingId = drawingId;
        this.lessonId = lessonId;
        view.setMessages(chatList);
    }

    /**
     * Calling start twice does not create a second timer; the first tick comes after 1 s and later
     * ones every 10 s. Chat history is only requested if setLesson was called before.
     */
    public void start(String teamId) {
        this.teamId = teamId;
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new PollTask(), 1000, 10000);
        }
        requestChatHistory();
    }

    /**
     * 停止定时器
     */
    public void stop() {
        // Only the timer is stopped; the handler stays alive, so an already queued message 19 can
        // still run.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * 资源回收
     */
    public void release() {
        // Same timer shutdown as stop, followed by clearing the handler.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        // Passing null removes every pending message, including queued 18 and 19.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * 处理自定义消息
     *
     * @param message
     */
    public void handleCoachMessage(CoachMessage message) {
        // Dispatches on the message type; a null message and types not listed below are ignored.
        if (message != null) {
            int type = message.getType();
            if (type == 1) {//旋转
                // The modulo keeps only the remainder, e.g. 450 becomes 90, while -90 stays -90
                // because Java keeps the sign of the dividend.
                int degree = message.getDegree() % 360;
                int page = message.getPage();
                // A page's transform entry is created lazily the first time any transform arrives
                // for it.
                CoachImageOperation operation = operationsByPage.get(page);
                if (operation == null) {
                    operation = new CoachImageOperation();
                    operationsByPage.put(page, operation);
                }
                operation.setDegree(degree);
                // The view is redrawn only when the changed page is on screen and its image is
                // cached; otherwise the stored value waits until that page is shown.
                if (currentPage == page) {
                    currentOperation.setOperation(operationsByPage.get(currentPage));
                    if (imagesByPage.get(currentPage) != null) {
                        view.loadImage(imagesByPage.get(currentPage).getImgurl(), currentOperation);
                    }
                }
            } else if (type == 4) {//清空涂鸦
                // Clearing drops the cached text tags for that page; if it is not on screen the
                // view is sent to it, otherwise the palette is wiped in place.
                textTagsByPage.remove(message.getPage());
                if (message.getPage() != currentPage) {
                    view.gotoPage(message.getPage());
                } else {
                    view.clearPalette();
                }
            } else if (type == 2) {//缩放
                int page = message.getPage();
                double scale = message.getScale();
                // A zero or negative scale would collapse or flip the image, so it is replaced by
                // 1.
                if (scale <= 0) scale = 1;
                CoachImageOperation operation = operationsByPage.get(page);
                if (operation == null) {
                    operation = new CoachImageOperation();
                    operationsByPage.put(page, operation);
                }
                operation.setScale(scale);
                if (currentPage == page) {
                    currentOperation.setOperation(operationsByPage.get(currentPage));
                    if (imagesByPage.get(currentPage) != null) {
                        view.loadImage(imagesByPage.get(currentPage).getImgurl(), currentOperation);
                    }
                }
            } else if (type == 3) {//移动
                int page = message.getPage();
                // Offsets arrive in the sender's coordinates and are mapped to this view's
                // coordinates before storing.
                double translateX = view.convertX((float) message.getTranslateX());
                double translateY = view.convertY((float) message.getTranslateY());
                CoachImageOperation operation = operationsByPage.get(page);
                if (operation == null) {
                    operation = new CoachImageOperation();
                    operationsByPage.put(page, operation);
                }
                operation.setTranslateX(translateX);
                operation.setTranslateY(translateY);
                if (currentPage == page) {
                    currentOperation.setOperation(operationsByPage.get(currentPage));
                    if (imagesByPage.get(currentPage) != null) {
                        view.loadImage(imagesByPage.get(currentPage).getImgurl(), currentOperation);
                    }
                }
            } else if (type == 102) {//旋转时伴随移动和缩放
                // Combined message that sets translation, rotation and scale together, with the
                // same normalisation as types 1, 2 and 3.
                int page = message.getPage();
                int degree = message.getDegree() % 360;
                double translateX = view.convertX((float) message.getTranslateX());
                double translateY = view.convertY((float) message.getTranslateY());
                double scale = message.getScale();
                if (scale <= 0) scale = 1;
                CoachImageOperation operation = operationsByPage.get(page);
                if (operation == null) {
                    operation = new CoachImageOperation();
                    operationsByPage.put(page, operation);
                }
                operation.setTranslateX(translateX);
                operation.setTranslateY(translateY);
                operation.setDegree(degree);
                operation.setScale(scale);
                if (currentPage == page) {
                    currentOperation.setOperation(operationsByPage.get(currentPage));
                    if (imagesByPage.get(currentPage) != null) {
                        view.loadImage(imagesByPage.get(currentPage).getImgurl(), currentOperation);
                    }
                }
            } else if (type == 50) {//文本消息
                LiveChatInfo chartInfo = new LiveChatInfo();
                // Uses the id of the lesson passed to setLesson; the new entry goes to index 0, so
                // the list is ordered newest first.
                chartInfo.setLesson_id(lesson.getId());
                chartInfo.setMessage(message.getMessage());
                chartInfo.setName(message.getName());
                chartInfo.setRole(message.getRole());
                chatList.add(0, chartInfo);
                view.refreshMessages();
            } else if (type == 20) {//切换新的课程，需要重新加载各种信息，并清空编辑数据
                // Switching content drops the cached text and image for that page but keeps its
                // transform entry.
                textTagsByPage.remove(message.getPage());
                imagesByPage.remove(message.getPage());
                if (message.getPage() != currentPage) {
                    view.gotoPage(message.getPage());
                } else {
                    view.resetImage();
                    view.clearPalette();
                }
            } else if (type == 120) {//通知老师有涂鸦跟新
                // Throttle example: with lastPollTime 10000 and now 10400, message 19 is queued
                // with a 600 ms delay and polls at about 11000, when the 1000 ms gap is met.
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastPollTime >= 1000) {
                    requestPaintUpdates();
                } else {
                    handler.sendEmptyMessageDelayed(19, (lastPollTime + 1000 - currentTime));
                }
            } else if (type == 121) {//通知翻页
                // Another member changed page, so the server is asked which page is now current.
                requestCurrentPage();
            }
        }
    }

    /**
     * 请求文字聊天历史
     */
    private void requestChatHistory() {
        // Without a lesson nothing is requested, and onChatHistory never runs.
        if (lesson != null) {
            // The login parameter map is extended with the lesson ids; chat_id 0 with show_all 1
            // asks for the whole history.
            Map<String, String> params = UserPrefs.getInstance().getLoginParams();
            params.put("single_id", "" + lesson.getId());
            params.put("lesson_group_id", "" + lessonId);
            params.put("chat_id", "0");
            params.put("show_all", "1");//是否书全部信息
            UploadService.getInstance().sendRequest(ApiUrls.CHAT_LIST, params, this);
        }
    }

    /**
     * 放回聊天历史
     *
     * @param jsonStr
     */
    private void onChatHistory(String jsonStr) {
        // Merges the server history into chatList, skipping entries that LiveChatInfo.same matches
        // to one already held; survivors are appended after the existing entries, while live
        // messages go to the front.
        LiveChatBean bean = GsonUtils.fromJson(jsonStr, LiveChatBean.class);
        if (bean != null) {
            List<LiveChatInfo> newList = bean.getChat_list();
            if (newList != null && !newList.isEmpty()) {
                // Every entry of newList is compared against chatList. Removed entries do not
                // advance i, and an empty chatList filters nothing.
                int length = newList.size();
                for (int i = 0; i < length; i++) {
                    if (i < newList.size()) {
                        for (LiveChatInfo chatInfo : chatList) {
                            if (chatInfo.same(newList.get(i))) {
                                newList.remove(i);
                                i--;
                                break;
                            }
                        }
                    }
                }
                chatList.addAll(newList);
                view.refreshMessages();
            }
        }
    }

    /**
     * 涂鸦更新
     */
    private void requestPaintUpdates() {
        // Used by the timer and by notifications; it does nothing before initialization or within
        // 1000 ms of the last throttled request.
        if (initialized) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastPollTime >= 1000) {
                lastPollTime = currentTime;
                Map<String, String> params = UserPrefs.getInstance().getLoginParams();
                params.put("user_id", userId);
                params.put("drawing_id", drawingId);
                params.put("page_id", "" + currentPage);
                params.put("paint_id", "" + paintId);
                params.put("lesson_flag", "1");
                UploadService.getInstance().sendRequest(ApiUrls.GET_PAINT, params, this);
            }
        }
    }

    /**
     * 立即更新涂鸦
     */
    private void requestPaintsNow() {
        // Unthrottled variant for page changes and the first load; it does not update
        // lastPollTime, so a timer poll can follow right after.
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("user_id", userId);
        params.put("drawing_id", drawingId);
        params.put("page_id", "" + currentPage);
        params.put("paint_id", "" + paintId);
        params.put("lesson_flag", "1");
        UploadService.getInstance().sendRequest(ApiUrls.GET_PAINT, params, this);
    }

    /**
     * 请求当前页面
     */
    private void requestCurrentPage() {
        // The CURRENT_PAGE reply is handled by handlePageResponse through onSuccess.
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("drawing_id", drawingId);
        UploadService.getInstance().sendRequest(ApiUrls.CURRENT_PAGE, params, this);
    }

    /**
     * The page is captured at call time so that retries post to the same page even if currentPage
     * changes before they run.
     */
    public void uploadPaint(final String paint) {
        final int page = currentPage;
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("drawing_id", "" + drawingId);
        params.put("paint", paint);
        params.put("page_id", "" + currentPage);
        params.put("user_id", userId);
        UploadService.getInstance().sendRequest(ApiUrls.NEW_PAINT, params, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String jsonStr) {
                // The type 120 signal is sent before the body is checked, so other members poll
                // for paints even when the returned code is not 0.
                sendSignal(120);
                NewPaintInfo bean = GsonUtils.fromJson(jsonStr, NewPaintInfo.class);
                if (bean != null && bean.getCode() == 0) {
                    String paint = bean.getPaint();
                    PathInfo pathInfo = GsonUtils.fromJson(paint, PathInfo.class);
                     view.setPaintInfo(pathInfo, bean.getPaint_id(), paint);
                }

            }

            @Override
            public void onFail(int requestId, Exception error) {
                // Starts the retry chain with count 0.
                retryUploadPaint(paint, page, 0);
            }
        });
    }

    /**
     * 重试涂鸦更新
     *
     * @param paint
     * @param page
     * @param times
     */
    private void retryUploadPaint(final String paint, final int page, final int times) {
        // Counts 0, 1 and 2 are retried, so one failed upload leads to at most four requests in
        // total; after that the paint is dropped without notice.
        if (times < 3) {//重试3次
            Map<String, String> params = UserPrefs.getInstance().getLoginParams();
            params.put("drawing_id", "" + drawingId);
            params.put("paint", paint);
            params.put("page_id", "" + page);
            params.put("user_id", userId);
            UploadService.getInstance().sendRequest(ApiUrls.NEW_PAINT, params, new ResultCallback() {
                @Override
                public void onSuccess(int requestId, String jsonStr) {
                    sendSignal(120);
                    NewPaintInfo bean = GsonUtils.fromJson(jsonStr, NewPaintInfo.class);
                    if (bean != null && bean.getCode() == 0) {
                        String paint = bean.getPaint();
                        PathInfo pathInfo = GsonUtils.fromJson(paint, PathInfo.class);
                        view.setPaintInfo(pathInfo, bean.getPaint_id(), paint);
                    }
                }

                @Override
                public void onFail(int requestId, Exception error) {
                    retryUploadPaint(paint, page, times + 1);
                }
            });
        }
    }

    /**
     * Shared callback for GET_PAINT, CURRENT_PAGE and CHAT_LIST, dispatched by request id; a null
     * body is ignored.
     */
    @Override
    public void onSuccess(int requestId, String response) {
        if (response != null) {
            if (requestId == ApiUrls.GET_PAINT) {//涂鸦更新
                handlePaintResponse(response);
            } else if (requestId == ApiUrls.CURRENT_PAGE) {//请求加载某页的内容
                handlePageResponse(response);
            } else if (requestId == ApiUrls.CHAT_LIST) {//文字聊天历史
                onChatHistory(response);
            }
        }
    }

    /**
     * Failures of the shared requests are ignored; the next timer tick issues a fresh poll.
     */
    @Override
    public void onFail(int requestId, Exception error) {

    }

    /**
     * 加载当前页的图片，涂鸦，文字
     *
     * @param response
     */
    private void handlePageResponse(String response) {
        // A page id of 0 or the current page leaves the display untouched; a new page reloads the
        // cached image with its transform, the cached text tags, and all paints from id 0.
        PageBean bean = GsonUtils.fromJson(response, PageBean.class);
        if (bean != null && bean.getCode() == 0) {
            if (bean.getPage_id() != 0 && currentPage != bean.getPage_id()) {
                Logger.logError("TAG","翻页了");
                view.setCurrentPage(bean.getPage_id());
                currentPage = bean.getPage_id();
                //显示图片
                if (imagesByPage.get(currentPage) != null) {
                    currentOperation.setOperation(operationsByPage.get(currentPage));
                    view.loadImage(ApiUrls.decodeUrl(imagesByPage.get(currentPage).getImgurl()), currentOperation);
                } else {
                    view.resetImage();
                }
                //显示文字
                view.clearTextTags();
                view.addTextTags(textTagsByPage.get(currentPage));
                //涂鸦
                paintId = 0;
                requestPaintsNow();//更新涂鸦内容
            }
            // The first successful reply triggers the initial paint fetch and opens polling in
            // requestPaintUpdates.
            if (!initialized) {//初始化时获取涂鸦
                requestPaintsNow();
                initialized = true;
            }
        }
    }

    /**
     * 更新涂鸦
     *
     * @param response
     */
    private void handlePaintResponse(String response) {
        // Replies for a page other than the one on screen are dropped, e.g. when the page changed
        // while the request was in flight.
        PaintBean bean = GsonUtils.fromJson(response, PaintBean.class);
        if (bean != null && bean.getCode() == 0) {
            int page = bean.getPage_id();
            if (page == currentPage) {
                List<TextTagInfo> texts = bean.getText();
                if (texts != null && !texts.isEmpty()) {
                    List<TextTagInfo> currentText = textTagsByPage.get(currentPage);
                    if (currentText == null) {
                        currentText = new ArrayList<>();
                        textTagsByPage.put(currentPage, currentText);
                    }
                    // Incoming tags already in the page cache (by equals) are removed from the
                    // list, so only new ones are cached and sent to the view; i is stepped back
                    // because removal shifts later items left.
                    for (int i = 0; i < texts.size(); i++) {
                        if (currentText.contains(texts.get(i))) {
                            texts.remove(i);
                            i--;
                        }
                    }
                    currentText.addAll(texts);
                    view.addTextTags(texts);
                }
                // paintId takes the id of the last paint in the reply, so the next poll starts
                // after it.
                if (bean.getPaint().size() > 0) {
                    paintId = bean.getPaint().get(bean.getPaint().size() - 1).getPaint_id();
                    view.showPaints(bean.getPaint(), page);
                }
                if (bean.getDelete() != null && bean.getDelete().size() > 0) {
                    for (PaintDeleteInfo deleteInfo : bean.getDelete()) {
                        view.removePaint("" + deleteInfo.getPaint_id());
                    }
                }
                //显示图片
                if (bean.getImage() != null) {
                    if (imagesByPage.get(page) == null) {
                        Logger.logError(CoachLivePresenter.class, "page " + page + "is no image");
                        NewPaintBean imageInfo = new NewPaintBean(bean.getImage().getImage_id(), bean.getImage().getImgurl(), bean.getImage().getImgsmallurl());
                        imagesByPage.put(page, imageInfo);
                        currentOperation.setOperation(operationsByPage.get(currentPage));
                        view.loadImage(ApiUrls.decodeUrl(imagesByPage.get(page).getImgurl()), currentOperation);
                    } else {
                        view.loadImageIfReady(ApiUrls.decodeUrl(imagesByPage.get(page).getImgurl()), currentOperation);
                        Logger.logError(CoachLivePresenter.class, "page " + page + " image is" + imagesByPage.get(page).getImgurl());
                    }
                } else {
                    // A reply without an image means the page has none, so any cached image is
                    // dropped and the view is reset.
                    if (imagesByPage.get(page) != null) {
                        imagesByPage.remove(page);
                    }
                    view.resetImage();
                }
            }
        }
    }

    /**
     * Runs on the Timer's own thread and only posts message 18, so all request and view work
     * happens on the handler's thread.
     */
    class PollTask extends TimerTask {
        @Override
        public void run() {
            handler.sendEmptyMessage(18);
        }
    }

    /**
     * Builds a CoachMessage of the given type, serialises it with Gson and sends it as a text
     * message to the team session teamId; the callbacks only log the outcome.
     */
    private void sendSignal(final int type) {
        CoachMessage message = new CoachMessage();
        message.setIm_type("2");
        message.setType(type);
        message.setFromid(UserPrefs.getInstance().getUserId());
        message.setUserid(teamId);
        message.setDrawing_id(drawingId);
        message.setMessage("" + type);
        IMMessage msg = MessageBuilder.createTextMessage(teamId, SessionTypeEnum.Team, GsonUtils.toJson(message));
        NIMClient.getService(MsgService.class).sendMessage(msg, true).setCallback(new RequestCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Logger.logError("live sendMessage type is  " + type);
            }

            @Override
            public void onFailed(int i) {
                Logger.logError("live sendMessage code is " + i);
            }

            @Override
            public void onException(Throwable throwable) {
                Logger.logError("live sendMessage " + throwable.getMessage());
            }
        });
    }

    /**
     * Must be set before start for chat history to load; type 50 messages also read this lesson's
     * id.
     */
    public void setLesson(OutlineInfo lesson) {
        this.lesson = lesson;
    }

    /**
     * Returns the cached list itself, or null when the current page has no tags yet.
     */
    public List<TextTagInfo> getTextTags() {
        return textTagsByPage.get(currentPage);
    }

    /**
     * Local messages are inserted at index 0, matching the newest-first order used for type 50
     * messages.
     */
    public void addChatMessage(LiveChatInfo chartInfo) {
        if (chartInfo != null) {
            chatList.add(0, chartInfo);
            view.refreshMessages();
        }
    }

}
