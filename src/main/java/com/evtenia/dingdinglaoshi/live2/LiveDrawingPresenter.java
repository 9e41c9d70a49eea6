/*
 * Drives one live drawing lesson: it mirrors the coach's drawing board across pages, syncs it with
 * the server over HTTP and with other participants through team IM messages. Per-page state lives
 * in three maps keyed by page number (bound image, image rotation/scale/offset, text tags), while
 * currentPage and lastPaintId track what is on screen and where incremental paint loading resumes.
 * A Timer posts to a Handler, which polls paints and the server's current page. Incoming
 * CoachMessage objects and server responses both update the maps and redraw through LiveClassView.
 * Call initLesson (team id, outline, start time) before anything that sends IM messages or
 * receives chat, and startSession to begin polling.
 */
package com.evtenia.dingdinglaoshi.live2;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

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
import com.evtenia.dingdinglaoshi.bean.CourseDetailInfo;
import com.evtenia.dingdinglaoshi.bean.LiveChatBean;
import com.evtenia.dingdinglaoshi.bean.LiveChatInfo;
import com.evtenia.dingdinglaoshi.bean.LiveUserInfo;
import com.evtenia.dingdinglaoshi.bean.MaxPageBean;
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
import com.evtenia.dingdinglaoshi.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shared ResultCallback for the GET_PAINT, CURRENT_PAGE and CHAT_LIST requests sent with this;
 * other requests use their own anonymous callbacks.
 */
public class LiveDrawingPresenter implements ResultCallback {
	private LiveClassView view;
	private CourseDetailInfo courseDetail;
	private String teamId;
	private String userId;

	private String drawingId;
	private OutlineInfo outlineInfo;
	private long startTimeMillis;
	/**
	 * Image bound to each page; entries come from paint polls or a successful page bind and are
	 * dropped when the server reports no image or a type 20 message arrives.
	 */
	private Map<Integer, NewPaintBean> pageImages = new HashMap<>();
	/**
	 * Rotation, scale and offset per page, created lazily the first time a page gets an operation.
	 */
	private Map<Integer, CoachImageOperation> pageOperations = new HashMap<>();
	private Map<Integer, List<TextTagInfo>> pageTextTags = new HashMap<>();

	/**
	 * Operation last handed to the view; it is updated from pageOperations whenever the current
	 * page's image is redrawn.
	 */
	private CoachImageOperation currentOperation = new CoachImageOperation();
	private int currentPage = 1;
	private Timer pollTimer;
	/**
	 * paint_id sent on the next GET_PAINT request; reset to 0 on every page change so the new
	 * page's paints load from the start.
	 */
	private int lastPaintId = 0;
	/**
	 * Time of the last throttled paint request; scheduleRefresh and fetchPaints keep requests at
	 * least 1000 ms apart.
	 */
	private long lastRefreshTime;

	/**
	 * Newest-first chat list; the view holds this same list, so later additions appear after
	 * refreshChatList.
	 */
	private List<LiveChatInfo> chatMessages;

	public LiveDrawingPresenter(LiveClassView view, CourseDetailInfo courseDetail) {
		lastRefreshTime = 0;
		this.lastPaintId = 0;
		lastRefreshTime = 0;
		this.chatMessages = new ArrayList<>();
		this.view = view;
		this.courseDetail = courseDetail;
		this.userId = UserPrefs.getInstance().getUserId();
		this.drawingId = "";
		currentPage = 1;
		view.setChatList(chatMessages);
	}

	/**
	 * An empty id is ignored; the timer is created only once, first firing after 1 s and then
	 * every 10 s, until stopPolling or release clears it.
	 */
	public void startSession(String drawingId) {
		if (!TextUtils.isEmpty(drawingId)) {
			this.drawingId = drawingId;
			if (this.pollTimer == null) {
				this.pollTimer = new Timer();
				pollTimer.schedule(new RefreshTask(), 1000, 10000);
			}
		}
	}

	/**
	 * Sets startTimeMillis, which later gates fetchPageChange, the elapsed times sent to the
	 * server and whether saveImagesToPage reports the page or only switches locally.
	 */
	public void initLesson(String teamId, OutlineInfo outline) {
		this.startTimeMillis = System.currentTimeMillis();
		this.teamId = teamId;
		this.outlineInfo = outline;
		currentPage = 1;

		loadChatHistory();
	}

	/**
	 * Setting the timer to null lets a later startSession start a new one.
	 */
	public void stopPolling() {
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer.purge();
			pollTimer = null;
		}
	}

	/**
	 * Removing pending messages stops queued polls and delayed refreshes from running after
	 * release.
	 */
	public void release() {
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer.purge();
			pollTimer = null;
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}

	/**
	 * Dispatches on the message type: 1 rotate, 2 scale, 3 move, 102 all three at once, 4 clear a
	 * page's drawing, 20 clear drawing and image, 50 chat, 120 refresh paints, 121 re-read the
	 * current page; any other type is ignored.
	 */
	public void onCoachMessage(CoachMessage message) {
		if (message != null) {
			int type = message.getType();
			if (type == 1) {
				// Java's % keeps the sign, so 450 becomes 90 while -90 stays -90.
				int degree = message.getDegree();
				degree %= 360;
				int page = message.getPage();
				CoachImageOperation operation = pageOperations.get(page);
				if (operation == null) {
					operation = new CoachImageOperation();
					pageOperations.put(page, operation);
				}
				operation.setDegree(degree);
				// The change is stored for its page every time, but the image is redrawn only when
				// that page is on screen and has an image.
				if (currentPage == page) {
					currentOperation.setOperation(pageOperations.get(currentPage));
					if (pageImages.get(currentPage) != null) {
						view.loadImage(pageImages.get(currentPage).getImgurl(), currentOperation);
					}
				}
			} else if (type == 4) {

				// Text tags for the page are dropped; whether the drawing is cleared at once or
				// the other page is handed to setPalettePage depends on whether it is the page on
				// screen.
				pageTextTags.remove(message.getPage());
				if (message.getPage() != currentPage) {
					view.setPalettePage(message.getPage());

				} else {
					view.clearPalette();
				}
			} else if (type == 2) {
				int page = message.getPage();
				double scale = message.getScale();
				// A zero or negative scale would hide or flip the image, so it falls back to 1.
				if (scale <= 0) {
					scale = 1;
				}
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
				// Offsets arrive in the sender's units and are converted by the view into this
				// canvas's coordinates before being stored.
				double x = view.toCanvasX((float) message.getTranslateX());
				double y = view.toCanvasY((float) message.getTranslateY());
				CoachImageOperation operation = pageOperations.get(page);
				if (operation == null) {
					operation = new CoachImageOperation();
					pageOperations.put(page, operation);
				}
				operation.setTranslateX(x);
				operation.setTranslateY(y);
				if (currentPage == page) {
					currentOperation.setOperation(pageOperations.get(currentPage));
					if (pageImages.get(currentPage) != null) {
						view.loadImage(pageImages.get(currentPage).getImgurl(), currentOperation);
					}
				}
			} else if (type == 102) {
				int page = message.getPage();
				int degree = message.getDegree();
				degree %= 360;

				double x = view.toCanvasX((float) message.getTranslateX());
				double y = view.toCanvasY((float) message.getTranslateY());
				double scale = message.getScale();
				if (scale <= 0) {
					scale = 1;
				}

				CoachImageOperation operation = pageOperations.get(page);
				if (operation == null) {
					operation = new CoachImageOperation();
					pageOperations.put(page, operation);
				}
				operation.setTranslateX(x);
				operation.setTranslateY(y);
				operation.setDegree(degree);
				operation.setScale(scale);

				if (currentPage == page) {
					currentOperation.setOperation(pageOperations.get(currentPage));
					if (pageImages.get(currentPage) != null) {
						view.loadImage(pageImages.get(currentPage).getImgurl(), currentOperation);
					}
				}
			} else if (type == 50) {
				Logger.logError("讨论区信息");
				// Needs outlineInfo from initLesson; the chat goes to the top of the newest-first
				// list.
				LiveChatInfo chat = new LiveChatInfo();
				chat.setLesson_id(outlineInfo.getId());
				chat.setMessage(message.getMessage());
				chat.setName(message.getName());
				chat.setRole(message.getRole());
				chatMessages.add(0, chat);
				view.refreshChatList();
			} else if (type == 20) {
				pageTextTags.remove(message.getPage());
				pageImages.remove(message.getPage());
				if (message.getPage() != currentPage) {
					view.setPalettePage(message.getPage());

				} else {
					view.clearImage();
					view.clearPalette();
				}
			} else if (type == 120) {
				scheduleRefresh();
			} else if (type == 121) {
				fetchPageChange();
			}
		}
	}

	/**
	 * Throttles paint refreshes to one per second. Example: last request at 10,000 ms and now
	 * 10,400 ms, so message 19 is posted with a 600 ms delay and fetchPaints runs at about 11,000
	 * ms.
	 */
	private void scheduleRefresh() {
		long currentTimeMillis = System.currentTimeMillis();
		if (currentTimeMillis - lastRefreshTime >= 1000) {
			fetchPaints();
		} else {
			handler.sendEmptyMessageDelayed(19, lastRefreshTime + 1000 - currentTimeMillis);
		}
	}

	/**
	 * Requests the full chat history (chat_id 0, show_all 1) for this lesson and course; the reply
	 * reaches mergeChatList through onSuccess.
	 */
	private void loadChatHistory() {
		if (outlineInfo != null) {
			Map<String, String> params = UserPrefs.getInstance().getLoginParams();
			params.put("single_id", "" + outlineInfo.getId());
			params.put("lesson_group_id", "" + courseDetail.getId());
			params.put("chat_id", "0");
			params.put("show_all", "1");
			UploadService.getInstance().sendRequest(ApiUrls.CHAT_LIST, params, this);
		}
	}

	/**
	 * Parses the history reply, drops entries already present (by LiveChatInfo.same) and appends
	 * the rest to the end of the list.
	 */
	private void mergeChatList(String response) {
		LiveChatBean rsp = GsonUtils.fromJson(response, LiveChatBean.class);
		if (rsp != null) {
			List<LiveChatInfo> newMsgs = rsp.getChat_list();
			if (newMsgs != null && !newMsgs.isEmpty()) {
				int count = newMsgs.size();
				// Every position of newMsgs is checked against the old list, where count is the
				// new list size. After a removal, i is stepped back so the
				// element that shifted into slot i is checked next. The extra i < newMsgs.size()
				// bound keeps the index valid as removals shrink the list. Example: 3 old and 5
				// new messages gives count 5; if new[0] matches, it is removed and index 0 is
				// checked again.
				For1: for (int i = 0; i < count && i < newMsgs.size(); i++) {
					for (LiveChatInfo old : chatMessages) {
						if (old.same(newMsgs.get(i))) {
							newMsgs.remove(i);
							i--;
							continue For1;
						}
					}
				}

				chatMessages.addAll(newMsgs);

				view.refreshChatList();
			}
		}
	}

	/**
	 * Repeats the one-second check because the delayed message 19 and the timer tick can both
	 * reach it; when it passes, the time is stamped before the request is sent.
	 */
	private void fetchPaints() {
		long current = System.currentTimeMillis();
		if (current - lastRefreshTime >= 1000) {
			lastRefreshTime = current;

			Map<String, String> params = UserPrefs.getInstance().getLoginParams();
			params.put("user_id", userId);
			params.put("drawing_id", drawingId);
			params.put("page_id", "" + currentPage);
			params.put("paint_id", "" + lastPaintId);
			params.put("lesson_flag", "1");
			UploadService.getInstance().sendRequest(ApiUrls.GET_PAINT, params, this);
		}
	}

	/**
	 * Same request as fetchPaints but without the throttle and without stamping lastRefreshTime,
	 * so a page change loads at once.
	 */
	private void fetchPaintsNow() {
		Map<String, String> params = UserPrefs.getInstance().getLoginParams();
		params.put("user_id", userId);
		params.put("drawing_id", drawingId);
		params.put("page_id", "" + currentPage);
		params.put("paint_id", "" + lastPaintId);
		params.put("lesson_flag", "1");
		UploadService.getInstance().sendRequest(ApiUrls.GET_PAINT, params, this);
	}

	/**
	 * Skipped until initLesson has set the start time.
	 */
	private void fetchPageChange() {
		if (startTimeMillis > 0) {
			Map<String, String> params = UserPrefs.getInstance().getLoginParams();
			params.put("drawing_id", drawingId);
			UploadService.getInstance().sendRequest(ApiUrls.CURRENT_PAGE, params, this);
		}
	}

	/**
	 * The page is captured now so retries target the page the stroke was drawn on, even if
	 * currentPage changes while the request is pending.
	 */
	public void uploadPaint(final String paintJsonString) {
		final int page = currentPage;

		Map<String, String> params = UserPrefs.getInstance().getLoginParams();
		params.put("drawing_id", "" + drawingId);
		params.put("paint", paintJsonString);
		params.put("page_id", "" + currentPage);
		params.put("user_id", userId);
		UploadService.getInstance().sendRequest(ApiUrls.NEW_PAINT, params, new ResultCallback() {

			@Override
			public void onSuccess(int requestCode, String result) {
				sendTypeMessage(120);
				NewPaintInfo newPaint = GsonUtils.fromJson(result, NewPaintInfo.class);
				if (newPaint != null && newPaint.getCode() == 0) {
					String paintJson = newPaint.getPaint();
					PathInfo paintInfo = GsonUtils.fromJson(paintJson, PathInfo.class);
					view.applyPaintPath(paintInfo, newPaint.getPaint_id(), paintJson);
				}
			}

			@Override
			public void onFail(int requestCode, Exception e) {
				retryUpload(paintJsonString, page, 0);
			}
		});

	}

	/**
	 * retry counts 0, 1 and 2 each send a request, so a failed upload is retried at most three
	 * times after the first attempt.
	 */
	private void retryUpload(final String paintJsonString, final int page, final int retry) {
		if (retry < 3) {
			Map<String, String> params = UserPrefs.getInstance().getLoginParams();
			params.put("drawing_id", "" + drawingId);
			params.put("paint", paintJsonString);
			params.put("page_id", "" + page);
			params.put("user_id", userId);
			UploadService.getInstance().sendRequest(ApiUrls.NEW_PAINT, params, new ResultCallback() {

				@Override
				public void onSuccess(int requestCode, String result) {
					sendTypeMessage(120);
					NewPaintInfo newPaint = GsonUtils.fromJson(result, NewPaintInfo.class);
					if (newPaint != null && newPaint.getCode() == 0) {
						String paintJson = newPaint.getPaint();
						PathInfo paintInfo = GsonUtils.fromJson(paintJson, PathInfo.class);
						view.applyPaintPath(paintInfo, newPaint.getPaint_id(), paintJson);
					}
				}

				@Override
				public void onFail(int requestCode, Exception e) {
					retryUpload(paintJsonString, page, retry + 1);
				}
			});

		}
	}

	// 数据加载
	@Override
	public void onSuccess(int requestCode, String result) {
		// A null body is ignored; unknown request codes fall through silently.
		if (result != null) {
			if (requestCode == ApiUrls.GET_PAINT) {
				onPaintsLoaded(result);
			} else if (requestCode == ApiUrls.CURRENT_PAGE) {
				onPageChanged(result);
			} else if (requestCode == ApiUrls.CHAT_LIST) {
				mergeChatList(result);
			}
		}
	}

	/**
	 * Failures of polling and chat requests are dropped; the next timer tick asks again.
	 */
	@Override
	public void onFail(int requestCode, Exception e) {

	}

	/**
	 * page_id 0 means the server has no page set and leaves everything as it is; a different page
	 * switches the view, shows the cached image or clears it, and reloads paints from paint id 0.
	 */
	private void onPageChanged(String json) {
		PageBean pageBean = GsonUtils.fromJson(json, PageBean.class);
		if (pageBean != null && pageBean.getCode() == 0) {
			if (pageBean.getPage_id() == 0) {
				return;
			} else {
				if (currentPage != pageBean.getPage_id()) {
					Logger.logError("TAG", "翻页了");
					view.setCurrentPage(pageBean.getPage_id());
					currentPage = pageBean.getPage_id();
					if (pageImages.get(currentPage) != null) {
						currentOperation.setOperation(pageOperations.get(currentPage));
						view.loadImage(ApiUrls.decodeUrl(pageImages.get(currentPage).getImgurl()), currentOperation);
					} else {
						view.clearImage();
					}
					lastPaintId = 0;
					fetchPaintsNow();
				}
			}
		}
	}

	/**
	 * Replies for a page other than the current one are discarded, since a page change may have
	 * happened while the request was in flight.
	 */
	private void onPaintsLoaded(String json) {
		PaintBean paintInfo = GsonUtils.fromJson(json, PaintBean.class);
		if (paintInfo != null && paintInfo.getCode() == 0) {
			int page = paintInfo.getPage_id();

			if (page == currentPage) {

				if (paintInfo.getPaint().size() > 0) {
					// The last paint's id becomes the next request's paint_id.
					lastPaintId = paintInfo.getPaint().get(paintInfo.getPaint().size() - 1).getPaint_id();
					view.loadPaintPages(paintInfo.getPaint(), page);
				}

				if (paintInfo.getDelete() != null && paintInfo.getDelete().size() > 0) {
					for (PaintDeleteInfo del : paintInfo.getDelete()) {
						view.removePaint("" + del.getPaint_id());
					}
				}

				// 设置图片
				if (paintInfo.getImage() != null) {
					// A newly seen image is cached and drawn with the page's stored operation; an
					// already cached one goes through loadImageIfEditable with the same URL.
					if (pageImages.get(page) == null) {
						Logger.logError(LiveDrawingPresenter.class,"page " + page + "is no image");
						NewPaintBean newImg = new NewPaintBean(paintInfo.getImage().getImage_id(), paintInfo.getImage().getImgurl(),
								paintInfo.getImage().getImgsmallurl());
						pageImages.put(page, newImg);

						currentOperation.setOperation(pageOperations.get(currentPage));

						view.loadImage(ApiUrls.decodeUrl(pageImages.get(page).getImgurl()), currentOperation);
					} else {
						view.loadImageIfEditable(ApiUrls.decodeUrl(pageImages.get(page).getImgurl()), currentOperation);
						Logger.logError(LiveDrawingPresenter.class,"page " + page + " image is" + pageImages.get(page).getImgurl());
					}
				} else {
					// No image in the reply means the page has none, so the cache entry and the
					// displayed image are both removed.
					if (pageImages.get(page) != null) {
						pageImages.remove(page);
					}
					view.clearImage();
				}
			}
		}
	}

	/**
	 * Unlike buildMessage, this sets no page and takes the sender id from UserPrefs; its callback
	 * only logs the outcome.
	 */
	private void sendTypeMessage(final int type) {
		CoachMessage msg = new CoachMessage();
		msg.setIm_type("2");
		msg.setType(type);
		msg.setFromid(UserPrefs.getInstance().getUserId());
		msg.setUserid(teamId);
		msg.setDrawing_id(drawingId);
		msg.setMessage("" + type);
		IMMessage message = MessageBuilder.createTextMessage(teamId, SessionTypeEnum.Team, GsonUtils.toJson(msg));
		NIMClient.getService(MsgService.class).sendMessage(message, true).setCallback(new RequestCallback<Void>() {
			@Override
			public void onSuccess(Void param) {
				Logger.logError("live sendMessage type is  " + type);
			}

			@Override
			public void onFailed(int code) {
				Logger.logError("live sendMessage code is " + code);
			}

			@Override
			public void onException(Throwable exception) {
				Logger.logError("live sendMessage " + exception.getMessage());
			}
		});
	}

	public String getDrawingId() {
		return drawingId;
	}

	/**
	 * New chats go to index 0, keeping the list newest first.
	 */
	public void addChatMessage(LiveChatInfo chat) {
		if (chat != null) {
			chatMessages.add(0, chat);
			view.refreshChatList();
		}
	}

	public void clearCurrentPage() {
		requestClearPage();
	}

	/**
	 * The message is built before the request, so it carries the page that was current when
	 * clearing began; the drawing is cleared and broadcast only if the server returns code 0.
	 */
	private void requestClearPage() {
		final CoachMessage msg = buildMessage(4);
		Map<String, String> params = UserPrefs.getInstance().getLoginParams();
		params.put("drawing_id", drawingId);
		params.put("page_id", "" + currentPage);
		UploadService.getInstance().sendRequest(ApiUrls.CLEAN_PAGE, params, new ResultCallback() {
			@Override
			public void onSuccess(int requestCode, String result) {
				BaseResult res = GsonUtils.fromJson(result, BaseResult.class);
				if (res != null && res.getCode() == 0) {
					view.clearPalette();
					sendMessage(msg);
				}
			}

			@Override
			public void onFail(int requestCode, Exception e) {

			}
		});
	}

	/**
	 * Type 120 is broadcast whether the request succeeds or fails, so every client re-polls and
	 * picks up the server's real state.
	 */
	public void deletePaint(String paintId) {
		Map<String, String> params = UserPrefs.getInstance().getLoginParams();
		params.put("paint_id", paintId);
		UploadService.getInstance().sendRequest(ApiUrls.REVERT_PAINT, params, new ResultCallback() {

			@Override
			public void onSuccess(int requestCode, String result) {
				CoachMessage msg = buildMessage(120);
				sendMessage(msg);
			}

			@Override
			public void onFail(int requestCode, Exception e) {
				CoachMessage msg = buildMessage(120);
				sendMessage(msg);
			}
		});
	}

	/**
	 * time is milliseconds since initLesson. This request has its own callback, so the reply skips
	 * onPageChanged and a code 0 result switches pages through showPage.
	 */
	public void reportPageView(final int page) {
		long time = System.currentTimeMillis() - startTimeMillis;
		Map<String, String> params = UserPrefs.getInstance().getLoginParams();
		params.put("drawing_id", drawingId);
		params.put("page_id", "" + page);
		params.put("time", "" + time);
		UploadService.getInstance().sendRequest(ApiUrls.CURRENT_PAGE, params, new ResultCallback() {

			@Override
			public void onSuccess(int requestCode, String result) {
				BaseResult baseResult = GsonUtils.fromJson(result, BaseResult.class);
				if (baseResult != null && baseResult.getCode() == 0) {
					showPage(page);
				}
			}

			@Override
			public void onFail(int requestCode, Exception e) {

			}
		});
	}

	/**
	 * Like changePage, but also broadcasts type 121 so receivers re-read the current page, then
	 * type 102 with the image state.
	 */
	private void showPage(int page) {
		currentPage = page;
		lastPaintId = 0;
		if (pageImages.get(currentPage) != null) {
			currentOperation.setOperation(pageOperations.get(currentPage));
			view.loadImage(ApiUrls.decodeUrl(pageImages.get(currentPage).getImgurl()), currentOperation);
		} else {
			view.clearImage();
		}
		view.setCurrentPage(page);
		view.refreshPageText();
		scheduleRefresh();

		sendTypeMessage(121);
		sendCurrentState();
	}

	/**
	 * The view adjusts the current operation before it is broadcast as a type 102 message for the
	 * current page.
	 */
	public void sendCurrentState() {
		CoachMessage msg = buildMessage(102);
		msg.setImageInfo(view.adjustOperation(currentOperation));
		sendMessage(msg);
	}

	/**
	 * Local state takes nowOperation, stored for the current page and copied into
	 * currentOperation; the broadcast and the server report carry the values of operation.
	 */
	public void applyOperation(final CoachImageOperation operation, CoachImageOperation nowOperation) {
		CoachImageOperation operation2 = pageOperations.get(currentPage);
		if (operation2 == null) {
			operation2 = new CoachImageOperation();
			pageOperations.put(currentPage, operation2);
		}
		operation2.setOperation(nowOperation);
		currentOperation.setOperation(operation2);

		CoachMessage msg = buildMessage(102);
		msg.setDegree(operation.getDegree());
		msg.setScale(operation.getScale());
		msg.setTranslateX(operation.getTranslateX());
		msg.setTranslateY(operation.getTranslateY());
		sendMessage(msg);

		reportOperation(operation);
	}

	/**
	 * image_id is sent empty when the page has no cached image; the request has no callback, so
	 * its result is ignored.
	 */
	private void reportOperation(CoachImageOperation operation) {
		if (operation != null) {
			long time = System.currentTimeMillis() - startTimeMillis;
			Map<String, String> params = UserPrefs.getInstance().getLoginParams();
			params.put("drawing_id", drawingId);
			params.put("page_id", "" + currentPage);
			String imageId = "";
			if (pageImages.get(currentPage) != null) {
				imageId = pageImages.get(currentPage).getImage_id();
			}
			params.put("image_id", imageId);
			params.put("time", "" + time);
			params.put("x", "" + operation.getTranslateX());
			params.put("y", "" + operation.getTranslateY());
			params.put("scale", "" + operation.getScale());
			params.put("degree", "" + operation.getDegree());
			UploadService.getInstance().sendRequest(ApiUrls.SET_IMAGE_POSITION, params, null);
		}
	}

	/**
	 * Stamps the current page at build time; callers that need another target user overwrite
	 * userid afterwards.
	 */
	private CoachMessage buildMessage(int type) {
		CoachMessage msg = new CoachMessage();
		msg.setIm_type("2");
		msg.setType(type);
		msg.setFromid(userId);
		msg.setUserid(teamId);
		msg.setDrawing_id(drawingId);
		msg.setMessage("" + type);
		msg.setPage(currentPage);
		return msg;
	}

	/**
	 * Fire-and-forget team message carrying the CoachMessage as JSON text.
	 */
	private void sendMessage(CoachMessage msg) {
		IMMessage message = MessageBuilder.createTextMessage(teamId, SessionTypeEnum.Team, GsonUtils.toJson(msg));
		NIMClient.getService(MsgService.class).sendMessage(message, true);
	}

	/**
	 * Step one of binding an image: registers it with the drawing, then bindImage attaches it to
	 * the current page.
	 */
	public void selectImage(final String imgId) {
		Map<String, String> params = UserPrefs.getInstance().getLoginParams();
		params.put("drawing_id", "" + drawingId);
		params.put("image_id", imgId);

		UploadService.getInstance().sendRequest(ApiUrls.NEW_IMAGE, params, new ResultCallback() {

			@Override
			public void onSuccess(int requestCode, String result) {
				NewPaintBean img = GsonUtils.fromJson(result, NewPaintBean.class);

				if (img == null) {
					ToastUtils.showToast(R.string.set_image_fail);
				} else if (img.getCode() == 0) {
					bindImage(imgId, img);

				} else {
					ToastUtils.showToast(img.getError_msg());
				}
			}

			@Override
			public void onFail(int requestCode, Exception e) {
				ToastUtils.showToast(R.string.connect_error);
			}
		});

	}

	/**
	 * The page is captured so a slow reply binds the image to the page it was chosen for; it is
	 * shown only if that page is still current.
	 */
	private void bindImage(final String imgId, final NewPaintBean img) {
		final int page = currentPage;
		Map<String, String> params = UserPrefs.getInstance().getLoginParams();
		params.put("drawing_id", "" + drawingId);
		params.put("page_id", "" + currentPage);
		params.put("image_id", imgId);
		UploadService.getInstance().sendRequest(ApiUrls.SET_IMAGE_PAGE, params, new ResultCallback() {

			@Override
			public void onSuccess(int requestCode, String result) {
				// Runs on every response; on code 0 a second type 120 message, this one carrying
				// the page, is sent as well.
				sendTypeMessage(120);
				Logger.logError("TAG", "response" + result);
				BaseResult res = GsonUtils.fromJson(result, BaseResult.class);

				if (res == null) {
					ToastUtils.showToast(R.string.set_image_fail);
				} else if (res.getCode() == 0) {
					// The image is cached for the page the request was sent for, only after the
					// server binds it.
					pageImages.put(page, img);

					if (page == currentPage) {
						currentOperation.setOperation(pageOperations.get(currentPage));
						view.loadImage(img.getImgurl(), currentOperation);
					}

					sendMessage(buildMessage(120));
				} else {
					ToastUtils.showToast(res.getError_msg());
				}
			}

			@Override
			public void onFail(int requestCode, Exception e) {
				ToastUtils.showToast(R.string.connect_error);
			}
		});

	}

	/**
	 * Chain of three requests (add images, read the highest page, place the group on the page
	 * after it); the loading indicator is hidden on every ending path.
	 */
	public void addImages(final List<String> imgIds) {
		view.showLoading("处理中...");

		Map<String, String> params = UserPrefs.getInstance().getLoginParams();
		params.put("drawing_id", "" + drawingId);
		params.put("image_id_list", GsonUtils.toJson(imgIds));

		UploadService.getInstance().sendRequest(ApiUrls.NEW_IMAGES, params, new ResultCallback() {

			@Override
			public void onSuccess(int requestCode, String result) {
				BaseResult res = GsonUtils.fromJson(result, BaseResult.class);

				if (res == null) {
					view.hideLoading();
					ToastUtils.showToast(R.string.set_image_fail);
				} else if (res.getCode() == 0) {
					queryMaxPage(imgIds);
				} else {
					view.hideLoading();
					ToastUtils.showToast(res.getError_msg());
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
	 * Target page is the server's highest page plus one, for example 5 gives 6; on any failure it
	 * falls back to the current page plus one.
	 */
	private void queryMaxPage(final List<String> imgIds) {
		Map<String, String> params = UserPrefs.getInstance().getLoginParams();
		params.put("drawing_id", "" + drawingId);

		UploadService.getInstance().sendRequest(ApiUrls.GETMAXPAGEID, params, new ResultCallback() {
			@Override
			public void onSuccess(int requestCode, String result) {
				MaxPageBean res = GsonUtils.fromJson(result, MaxPageBean.class);
				if (res != null && res.getCode() == 0) {
					saveImagesToPage(imgIds, res.getMaxPage() + 1);
				} else {
					saveImagesToPage(imgIds, currentPage + 1);
				}
			}

			@Override
			public void onFail(int requestCode, Exception e) {
				saveImagesToPage(imgIds, currentPage + 1);
			}
		});

	}

	/**
	 * Once the lesson has started the page switch goes through the server with reportPageView;
	 * otherwise it only switches locally.
	 */
	private void saveImagesToPage(final List<String> imgIds, final int page) {
		Map<String, String> params = UserPrefs.getInstance().getLoginParams();
		params.put("drawing_id", "" + drawingId);
		params.put("page_id", "" + page);
		params.put("image_id_group", GsonUtils.toJson(imgIds));

		UploadService.getInstance().sendRequest(ApiUrls.SETIMAGEGROUPTOPAGE, params, new ResultCallback() {

			@Override
			public void onSuccess(int requestCode, String result) {
				view.hideLoading();
				sendTypeMessage(120);
				Logger.logError("TAG", "response" + result);
				BaseResult res = GsonUtils.fromJson(result, BaseResult.class);

				if (res == null) {
					ToastUtils.showToast(R.string.set_image_fail);
				} else if (res.getCode() != 0) {
					ToastUtils.showToast(res.getError_msg());
				} else {
					if (startTimeMillis > 0) {
						reportPageView(page);
					} else {
						changePage(page);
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
	 * Type 11 when voice is on, 8 when off, addressed to that user.
	 */
	public void sendVoiceState(LiveUserInfo user) {
		int type = 11;
		if (!user.isVoice()) {
			type = 8;
		}
		CoachMessage msg = buildMessage(type);
		msg.setUserid(user.getId());
		sendMessage(msg);
	}

	/**
	 * Type 10 when the pen is on, 7 when off.
	 */
	public void sendPenState(LiveUserInfo user) {
		int type = 10;
		if (!user.isPen()) {
			type = 7;
		}
		CoachMessage msg = buildMessage(type);
		msg.setUserid(user.getId());
		sendMessage(msg);
	}

	/**
	 * Switches pages locally and refreshes the paints without broadcasting anything.
	 */
	public void changePage(int page) {
		currentPage = page;
		lastPaintId = 0;
		view.setCurrentPage(page);
		if (pageImages.get(currentPage) != null) {
			currentOperation.setOperation(pageOperations.get(currentPage));
			view.loadImage(ApiUrls.decodeUrl(pageImages.get(currentPage).getImgurl()), currentOperation);
		} else {
			view.clearImage();
		}
		view.refreshPageText();
		scheduleRefresh();
	}

	/**
	 * Runs on the Timer's thread and only posts message 18, so the network and view calls happen
	 * on the Handler's thread.
	 */
	class RefreshTask extends TimerTask {
		@Override
		public void run() {
			handler.sendEmptyMessage(18);
		}
	}

	/**
	 * Handler() with no arguments binds to the looper of the thread that builds the presenter; 18
	 * is a timer tick that polls paints and the page, 19 is scheduleRefresh's delayed paint fetch.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 18) {
				fetchPaints();
				fetchPageChange();
			} else if (msg.what == 19) {
				fetchPaints();
			}
		}
	};

	/**
	 * clean_replay=1 is sent only when withReplay is true; on code 0 all per-page caches are
	 * emptied and the view returns to page 1.
	 */
	public void clearDrawing(boolean withReplay) {
		Map<String, String> params = UserPrefs.getInstance().getLoginParams();
		params.put("drawing_id", this.drawingId);
		if (withReplay) {
			params.put("clean_replay", "1");
		}
		UploadService.getInstance().sendRequest(ApiUrls.CLEAR_DRAWING, params, new ResultCallback() {

			@Override
			public void onSuccess(int requestCode, String result) {
				BaseResult res = GsonUtils.fromJson(result, BaseResult.class);
				if (res != null && res.getCode() == 0) {
					view.resetPalette();
					view.clearImage();
					pageTextTags.clear();
					pageImages.clear();
					pageOperations.clear();
					changePage(1);
				} else {
					ToastUtils.showToast(R.string.clean_drawing_fail);
				}
			}

			@Override
			public void onFail(int requestCode, Exception e) {
				ToastUtils.showToast(R.string.clean_drawing_fail);
			}
		});
	}

}
