/*
 * Drives a page-based drawing record screen by sending form requests through UploadService and
 * pushing the results to a RecordController. Per-page state lives in two maps keyed by page
 * number, one for the page's image and one for its last saved transform, plus the currentPage
 * cursor. A single image goes through NEW_IMAGE and then SET_IMAGE_PAGE. A group of images goes
 * through NEW_IMAGES, GETMAXPAGEID, SETIMAGEGROUPTOPAGE and CURRENT_PAGE, and then switchPage
 * moves to the new page and reloads its paint with GET_PAINT. startTiming sets the base that
 * reportOperation and finishPage subtract for their elapsed times.
 */
package com.evtenia.dingdinglaoshi.ui.record;

import android.content.Context;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.BaseResult;
import com.evtenia.dingdinglaoshi.bean.CoachImageOperation;
import com.evtenia.dingdinglaoshi.bean.MaxPageBean;
import com.evtenia.dingdinglaoshi.bean.NewPaintBean;
import com.evtenia.dingdinglaoshi.bean.NewPaintInfo;
import com.evtenia.dingdinglaoshi.bean.PaintBean;
import com.evtenia.dingdinglaoshi.bean.PathInfo;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrawingRecordPresenter {

    /**
     * Image bean per page number. bindImageToPage and applyPaint fill it, and applyPaint removes
     * an entry when the server reports no image. hasImage, reportOperation and switchPage read the
     * entry for currentPage.
     */
    private Map<Integer, NewPaintBean> pageBeans;
    /**
     * Last transform saved per page by saveOperation. It is copied into currentOperation whenever
     * a page's image is loaded; a page that was never saved yields null here.
     */
    private Map<Integer, CoachImageOperation> pageOperations;


    /**
     * The one instance handed to view.loadImage on every load. The field is never reassigned after
     * construction; it is updated through setOperation with the stored transform of the page being
     * shown.
     */
    private CoachImageOperation currentOperation;
    private Context context;
    private RecordController view;
    /**
     * Sent as paint_id with every GET_PAINT request made by loadCurrentPaint.
     */
    private int paintId = 0;
    private String userId = UserPrefs.getInstance().getUserId();
    /**
     * Starts at 1 and is changed only in switchPage, which runs after the server accepts
     * CURRENT_PAGE.
     */
    private int currentPage = 1;
    private String drawingId = "";
    private boolean visible = true;
    /**
     * Stays 0 until startTiming runs.
     */
    private long startTime = 0;

    public DrawingRecordPresenter(Context context, RecordController ui, String drawingId) {
        pageBeans = new HashMap<Integer, NewPaintBean>();
        pageOperations = new HashMap<>();
        currentOperation = new CoachImageOperation();
        this.context = context;
        this.view = ui;
        this.drawingId = drawingId;
    }

    public void startTiming() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Starts true, so the first call passes false to view.setCanDraw and the next call passes true
     * again.
     */
    public void toggleVisible() {
        visible = !visible;
        view.setCanDraw(visible);
    }

    public void onDestroy() {

    }

    /**
     * On code 0 the server's paint JSON is parsed into PathInfo and handed to the view with the
     * new paint id and the raw JSON. A non-zero code or an unparseable response does nothing, and
     * only a transport failure leads to retries.
     */
    public void uploadPaint(final String path) {
        // Captured so that retries target the page that was current when the stroke was sent, even
        // if currentPage moves on in the meantime.
        final int page = currentPage;
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("drawing_id", "" + drawingId);
        map.put("paint", path);
        map.put("page_id", "" + currentPage);
        map.put("user_id", userId);

        UploadService.getInstance().sendRequest(ApiUrls.NEW_PAINT, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                NewPaintInfo info = GsonUtils.fromJson(response, NewPaintInfo.class);
                if (info != null && info.getCode() == 0) {
                    String jsonString = info.getPaint();
                    PathInfo pathInfo = GsonUtils.fromJson(jsonString, PathInfo.class);
                    view.setPaintId(pathInfo, info.getPaint_id(), jsonString);
                }
            }

            @Override
            public void onFail(int requestId, Exception e) {
                uploadPaintRetry(path, page, 0);
            }
        });
    }

    /**
     * Each failure calls this again with retryCount plus one. Counts 0, 1 and 2 send a request and
     * count 3 returns, so a stroke is sent at most four times in all.
     */
    private void uploadPaintRetry(final String path, final int page, final int retryCount) {
        if (retryCount >= 3)
            return;
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("drawing_id", "" + drawingId);
        map.put("paint", path);
        map.put("page_id", "" + page);
        map.put("user_id", userId);
        UploadService.getInstance().sendRequest(ApiUrls.NEW_PAINT, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                NewPaintInfo info = GsonUtils.fromJson(response, NewPaintInfo.class);
                if (info != null && info.getCode() == 0) {
                    String jsonString = info.getPaint();
                    PathInfo pathInfo = GsonUtils.fromJson(jsonString, PathInfo.class);
                    view.setPaintId(pathInfo, info.getPaint_id(), jsonString);
                }
            }

            @Override
            public void onFail(int requestId, Exception e) {
                uploadPaintRetry(path, page, retryCount + 1);
            }
        });
    }

    /**
     * Two steps: NEW_IMAGE first, then the returned bean goes to bindImageToPage. An unparseable
     * response or a non-zero code shows a toast and stops before the page is touched.
     */
    public void setImage(final String imgId) {
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("drawing_id", "" + drawingId);
        map.put("image_id", imgId);

        UploadService.getInstance().sendRequest(ApiUrls.NEW_IMAGE, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                NewPaintBean mNewPaintBean = GsonUtils.fromJson(response, NewPaintBean.class);
                if (mNewPaintBean == null) {
                    ToastUtils.showToast("设置图片失败");
                    return;
                }

                if (mNewPaintBean.getCode() == 0) {
                    bindImageToPage(imgId, mNewPaintBean);
                } else {
                    ToastUtils.showToast(mNewPaintBean.getError_msg());
                }
            }

            @Override
            public void onFail(int requestId, Exception e) {
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    private void bindImageToPage(final String imgId, final NewPaintBean mNewPaintBean) {
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("drawing_id", "" + drawingId);
        // Read before sending, so the response is stored under the page the request named, not
        // whichever page is current when it returns.
        final int page = currentPage;
        map.put("page_id", "" + page);
        map.put("image_id", imgId);

        UploadService.getInstance().sendRequest(ApiUrls.SET_IMAGE_PAGE, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                Logger.logError("TAG", "response" + response);
                BaseResult baseResult = GsonUtils.fromJson(response, BaseResult.class);
                if (baseResult == null) {
                    ToastUtils.showToast("设置图片失败");
                    return;
                }

                if (baseResult.getCode() == 0) {
                    // The page key is the one captured when the request was sent.
                    pageBeans.put(page, mNewPaintBean);

                    // The view is redrawn only if the user is still on that page. Otherwise the
                    // bean waits in pageBeans until switchPage or applyPaint shows it.
                    if (currentPage == page) {
                        currentOperation.setOperation(pageOperations.get(currentPage));

                        view.loadImage(mNewPaintBean.getImgurl(), currentOperation);
                    }
                } else {
                    ToastUtils.showToast(baseResult.getError_msg());
                }
            }

            @Override
            public void onFail(int requestId, Exception e) {
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    /**
     * lastOperation is stored as the page's transform, and its entry is created the first time the
     * page saves one. Only operation is reported to the server.
     */
    public void saveOperation(CoachImageOperation operation, CoachImageOperation lastOperation) {
        CoachImageOperation op = pageOperations.get(currentPage);
        if (op == null) {
            op = new CoachImageOperation();
            pageOperations.put(currentPage, op);
        }
        op.setOperation(lastOperation);
        reportOperation(operation);
    }

    /**
     * A null operation sends nothing. image_id is the empty string when the current page has no
     * image, and the request is sent with no callback.
     */
    private void reportOperation(CoachImageOperation op) {
        if (op == null)
            return;
        // For example, startTiming at 10000 and a report at 25000 give time 15000. Without
        // startTiming, the raw clock reading is sent.
        long time = System.currentTimeMillis() - startTime;
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("drawing_id", drawingId);
        map.put("page_id", "" + currentPage);
        String imageId = "";
        if (pageBeans.get(currentPage) != null)
            imageId = pageBeans.get(currentPage).getImage_id();
        map.put("image_id", imageId);
        map.put("time", "" + time);
        map.put("x", "" + op.getTranslateX());
        map.put("y", "" + op.getTranslateY());
        map.put("scale", "" + op.getScale());
        map.put("degree", "" + op.getDegree());
        UploadService.getInstance().sendRequest(ApiUrls.SET_IMAGE_POSITION, map, null);
    }

    /**
     * Shows loading here, and each branch of the chain that follows hides it exactly once: on a
     * parse failure, on an error code, on a request failure, or when addImagesToPage answers.
     */
    public void submitImages(final List<String> imgId) {
        view.showLoading("处理中...");
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("drawing_id", "" + drawingId);
        map.put("image_id_list", GsonUtils.toJson(imgId));

        UploadService.getInstance().sendRequest(ApiUrls.NEW_IMAGES, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                BaseResult baseResult = GsonUtils.fromJson(response, BaseResult.class);
                if (baseResult == null) {
                    view.hideLoading();
                    ToastUtils.showToast("设置图片失败");
                    return;
                }
                if (baseResult.getCode() == 0) {
                    // Loading stays visible because the chain continues in fetchMaxPageThenAdd.
                    fetchMaxPageThenAdd(imgId);
                } else {
                    view.hideLoading();
                    ToastUtils.showToast(baseResult.getError_msg());
                }
            }

            @Override
            public void onFail(int requestId, Exception e) {
                view.hideLoading();
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    /**
     * 添加图片
     */
    private void fetchMaxPageThenAdd(final List<String> imgId) {
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("drawing_id", "" + drawingId);

        UploadService.getInstance().sendRequest(ApiUrls.GETMAXPAGEID, map, new ResultCallback() {

            @Override
            public void onSuccess(int requestId, String response) {
                MaxPageBean bean = GsonUtils.fromJson(response, MaxPageBean.class);
                // A server max page of 5 puts the group on page 6. A bad reply falls back to the
                // current page plus one, so currentPage 2 gives page 3.
                if (bean != null && bean.getCode() == 0)
                    addImagesToPage(imgId, bean.getMaxPage() + 1);
                else
                    addImagesToPage(imgId, currentPage + 1);
            }

            @Override
            public void onFail(int requestId, Exception e) {
                // A request failure also falls back to the next page after the current one, so the
                // group is still placed.
                addImagesToPage(imgId, currentPage + 1);
            }
        });
    }

    private void addImagesToPage(List<String> imgId, final int page) {
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("drawing_id", "" + drawingId);
        map.put("page_id", "" + page);
        map.put("image_id_group", GsonUtils.toJson(imgId));

        UploadService.getInstance().sendRequest(ApiUrls.SETIMAGEGROUPTOPAGE, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                // Hidden before parsing so that any response, good or bad, closes the loading
                // view.
                view.hideLoading();
                Logger.logError("TAG", "response" + response);
                BaseResult baseResult = GsonUtils.fromJson(response, BaseResult.class);
                if (baseResult == null) {
                    ToastUtils.showToast("设置图片失败");
                    return;
                }
                // Only code 0 moves on to finishPage; another code shows its message.
                if (baseResult.getCode() == 0) {
                    finishPage(page);
                } else {
                    ToastUtils.showToast(baseResult.getError_msg());
                }
            }

            @Override
            public void onFail(int requestId, Exception e) {
                view.hideLoading();
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    public String getDrawingId() {
        return drawingId;
    }

    /**
     * True only when the current page has an image bean stored locally, either from binding or
     * from a GET_PAINT reply.
     */
    public boolean hasImage() {
        return pageBeans.get(currentPage) != null;
    }

    /**
     * Sends REVERT_PAINT with no callback, so a failure is silent and nothing local changes.
     */
    public void deletePaint(String paintId) {
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("paint_id", paintId);
        UploadService.getInstance().sendRequest(ApiUrls.REVERT_PAINT, map, null);
    }

    /**
     * Reports the time spent so far for the page. Only a code 0 reply switches pages; any other
     * reply or a failure leaves currentPage unchanged.
     */
    public void finishPage(final int page) {
        long time = System.currentTimeMillis() - startTime;
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("drawing_id", drawingId);
        map.put("page_id", "" + page);
        map.put("time", "" + time);
        UploadService.getInstance().sendRequest(ApiUrls.CURRENT_PAGE, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                BaseResult result = GsonUtils.fromJson(response, BaseResult.class);
                if (result != null && result.getCode() == 0)
                    switchPage(page);
            }

            @Override
            public void onFail(int requestId, Exception e) {

            }
        });
    }

    private void switchPage(final int page) {
        // Must be set first, because the image lookup below and loadCurrentPaint both read
        // currentPage.
        currentPage = page;
        if (pageBeans.get(currentPage) != null) {
            currentOperation.setOperation(pageOperations.get(currentPage));
            // The stored image URL goes through ApiUrls.decodeUrl before the view loads it,
            // together with the page's saved transform.
            view.loadImage(ApiUrls.decodeUrl(pageBeans.get(currentPage).getImgurl()), currentOperation);
        } else {
            view.resetImageView();
        }
        view.setCurPage(page);
        view.updatePageIndicator();
        // Asks the server for the new page's paint, which may also update or clear its image
        // through applyPaint.
        loadCurrentPaint();
    }


    /**
     * Fetches paint for the current page. The request always carries lesson_flag 1, and a failure
     * is ignored.
     */
    private void loadCurrentPaint() {
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("user_id", userId);
        map.put("drawing_id", drawingId);
        map.put("page_id", "" + currentPage);
        map.put("paint_id", "" + paintId);
        map.put("lesson_flag", "1");
        UploadService.getInstance().sendRequest(ApiUrls.GET_PAINT, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                applyPaint(response);
            }

            @Override
            public void onFail(int requestId, Exception e) {

            }
        });
    }

    /**
     * Syncs the image for the page the reply names, which may differ from currentPage. The view
     * changes only when that page is the current one.
     */
    private void applyPaint(String response) {
        PaintBean paintBean = GsonUtils.fromJson(response, PaintBean.class);
        if (paintBean != null && paintBean.getCode() == 0) {
            int pageId = paintBean.getPage_id();
            if (paintBean.getImage() != null) {
                NewPaintBean nb = new NewPaintBean(paintBean.getImage().getImage_id(), paintBean.getImage().getImgurl(), paintBean.getImage().getImgsmallurl());

                // put returns the previous bean. Null means the page had no image before, so it
                // gets a full load with its stored transform. Otherwise loadImageIfEditing is
                // called with currentOperation as it is.
                if (pageBeans.put(pageId, nb) == null) {
                    if (currentPage == pageId) {
                        currentOperation.setOperation(pageOperations.get(currentPage));
                        view.loadImage(ApiUrls.decodeUrl(pageBeans.get(pageId).getImgurl()), currentOperation);
                    }
                } else {
                    if (currentPage == pageId) {
                        view.loadImageIfEditing(ApiUrls.decodeUrl(pageBeans.get(pageId).getImgurl()), currentOperation);
                    }
                }
            } else {
                // With no image in the reply, any stored bean is dropped so that hasImage and
                // reportOperation stop seeing it.
                if (pageBeans.get(pageId) != null) {
                    pageBeans.remove(pageId);
                }
                if (currentPage == pageId) {
                    view.resetImageView();
                }
            }
        }
    }

    public void exit() {
        sendExit();
    }

    /**
     * Sends CLEAN_PAGE for the current page with no callback, so its result is not observed.
     */
    private void sendExit() {
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("drawing_id", drawingId);
        map.put("page_id", "" + currentPage);
        UploadService.getInstance().sendRequest(ApiUrls.CLEAN_PAGE, map, null);
    }
}
