/*
 * Keeps a teacher online for one-on-one coaching calls. On creation it reports the online state to
 * the server, registers call, message and login observers, and asks for storage, audio and camera
 * permissions. A call starts in one of two ways: from an intent that carries call data and the
 * in-calling flag, or from a later peer-to-peer message of a set type whose sender matches the
 * stored call's account. Each observer passes its event on to CallPresenter, which owns the call
 * UI. Whenever the call state changes, conference status 1 or 2 is reported to the same online
 * URL.
 */
package com.evtenia.dingdinglaoshi.ui.coach;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.OnlineClient;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.model.AVChatAudioFrame;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats;
import com.netease.nimlib.sdk.avchat.model.AVChatOnlineAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatSessionStats;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.SplashActivity;
import com.evtenia.dingdinglaoshi.bean.SimpleUserInfo;
import com.evtenia.dingdinglaoshi.call.ScreenWakeLock;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.coach.CallPresenter;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.observer.PhoneCallStateObserver;
import com.evtenia.dingdinglaoshi.service.KeepLiveService;
import com.evtenia.dingdinglaoshi.utils.AVChatSoundPlayer;
import com.evtenia.dingdinglaoshi.utils.ChatStateManager;
import com.evtenia.dingdinglaoshi.utils.DialogUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;

import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class TeacherCoachActivity extends AppCompatActivity implements AVChatStateObserver,
		CallPresenter.ExitListener,
		EasyPermissions.PermissionCallbacks,
		EasyPermissions.RationaleCallbacks {
	/**
	 * Screen wake lock. It is created in initHelper, acquired in onResume, released in onPause,
	 * and destroyed and nulled in onDestroy.
	 */
	private ScreenWakeLock activityHelper;

	private CallPresenter coachPresenter;
	private Dialog dialog;
	/**
	 * Dismisses the waiting dialog 5 seconds after showWaitingDialog starts it. onTick does
	 * nothing.
	 */
	private CountDownTimer countDownTimer;
	/**
	 * Set only by handleIntent when the intent carries call data. handleMessages ignores every
	 * message until this is set, and it compares each sender with this value's account.
	 */
	private AVChatData chatData;

	/**
	 * Starts the screen with no extras, so handleIntent takes the non-call branch and reports
	 * status 1.
	 */
	public static void start(Activity activity) {
		Intent intent = new Intent(activity,TeacherCoachActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * NEW_TASK lets a non-activity Context launch the screen. Because of SINGLE_TOP, an instance
	 * already on top gets the intent through onNewIntent instead of onCreate. Both paths reach
	 * handleIntent, which reads the flag under KEY_IN_CALLING.
	 */
	public static void startInCall(Context activity,AVChatData data,boolean isInComming) {
		Intent intent = new Intent(activity,TeacherCoachActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("extra",data);
		intent.putExtra("KEY_IN_CALLING",isInComming);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window win = getWindow();
		// Turns the screen on and keeps it on while this window shows, so an incoming call is
		// visible without unlocking.
		win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_teacher_coach);
		initHelper();
		registerObservers(true);
		countDownTimer = new CountDownTimer(5 * 1000,1000) {
			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		};
		// The presenter is built before goOnline and handleIntent because the online success
		// callback and handleIntent both call into it. The activity is its ExitListener.
		coachPresenter = new CallPresenter(this,findViewById(R.id.root_view),this);
		// 告知服务器，上线
		goOnline();
		requestPermission();
		handleIntent(getIntent());
	}

	/**
	 * 服务器告知上线，并且弹窗
	 */
	private void goOnline() {
		// Sends conference_status 1 with the login params. On success it shows the presenter,
		// stores user state 1, starts the keep-alive service and shows the waiting dialog. On
		// failure it shows a toast and finishes, so the screen does not stay open offline.
		Map<String,String> params = UserPrefs.getInstance().getLoginParams();
		params.put("teacher_id",UserPrefs.getInstance().getUserId());
		params.put("conference_status","1");
		UploadService.getInstance().sendRequest(ApiUrls.TEACHER_ONLINE_URL,params,new ResultCallback() {
			@Override
			public void onSuccess(int requestId,String data) {
				if (coachPresenter != null) {
					coachPresenter.onShow();
				}
				UserPrefs.getInstance().setUserState(1);
				KeepLiveService.startKeepLive(TeacherCoachActivity.this);
				showWaitingDialog();
			}

			@Override
			public void onFail(int requestId,Exception e) {
				ToastUtils.showToast("上线失败，请检查您的网络");
				finish();
			}
		});
	}

	/**
	 * Creates the dialog once and reuses it. Each call shows the dialog again and restarts the 5
	 * second timer. A click dismisses the dialog and cancels the timer, so onFinish does not
	 * dismiss it a second time.
	 */
	private void showWaitingDialog() {
		String msg = "您已处于上线状态，请等待学生与您连线";
		if (dialog == null) {
			dialog = DialogUtils.showMessageDialog(this,"提示",msg,new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					countDownTimer.cancel();
				}
			});
		}
		dialog.show();
		countDownTimer.start();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.logError("onNewIntent");
		handleIntent(intent);
	}

	/**
	 * A non-call intent, missing data, extra JSON that does not parse, or an empty drawing id all
	 * take the same fallback: clear the chatting flag and report status 1. Only a full set of
	 * valid data starts the call and reports status 2. For example, if the extra JSON lacks a
	 * drawing id, chatData is still stored at the next step, so a later type "5" message can still
	 * start the call.
	 */
	private void handleIntent(Intent intent) {
		boolean isCallComing = intent.getBooleanExtra("KEY_IN_CALLING",false);
		if (isCallComing) {
			AVChatData data = (AVChatData) intent.getSerializableExtra("extra");
			if (data == null) {
				ChatStateManager.getInstance().setChatting(false);
				reportConferenceStatus(1);
				return;
			}
			chatData = data;
			String extra = data.getExtra();
			SimpleUserInfo userInfo = GsonUtils.fromJson(extra,SimpleUserInfo.class);
			if (userInfo == null) {
				ChatStateManager.getInstance().setChatting(false);
				reportConferenceStatus(1);
				return;
			}
			if (TextUtils.isEmpty(userInfo.getDrawing_id())) {
				ChatStateManager.getInstance().setChatting(false);
				reportConferenceStatus(1);
				return;
			}
			if (coachPresenter != null) {
				coachPresenter.startCall(data,userInfo,userInfo.getDrawing_id());
				reportConferenceStatus(2);
			}
		} else {
			ChatStateManager.getInstance().setChatting(false);
			reportConferenceStatus(1);
		}
	}

	/**
	 * Uses the same URL as goOnline but with a null callback, so the result is not handled here.
	 * The status is sent as a decimal string, so 2 is sent as "2".
	 */
	private void reportConferenceStatus(int status) {
		Map<String,String> params = UserPrefs.getInstance().getLoginParams();
		params.put("teacher_id",UserPrefs.getInstance().getUserId());
		params.put("conference_status",status + "");
		UploadService.getInstance().sendRequest(ApiUrls.TEACHER_ONLINE_URL,params,null);
	}

	/**
	 * One switch both registers (true) and unregisters (false). The same field instances are
	 * passed in both calls, so unregistering matches the earlier registration.
	 */
	private void registerObservers(boolean b) {
		AVChatManager.getInstance().observeAVChatState(this,b);
		AVChatManager.getInstance().observeCalleeAckNotification(calleeAckObserver,b);
		AVChatManager.getInstance().observeHangUpNotification(hangUpObserver,b);
		AVChatManager.getInstance().observeOnlineAckNotification(onlineAckObserver,b);
		PhoneCallStateObserver.getInstance().observePhoneCall(phoneCallObserver,b);
		NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(messageObserver,b);
		NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(onlineStatusObserver,b);
		NIMClient.getService(AuthServiceObserver.class).observeOtherClients(onlineClientsObserver,b);
	}

	/**
	 * 其他端登录
	 */
	private Observer<List<OnlineClient>> onlineClientsObserver = new Observer<List<OnlineClient>>() {
		@Override
		public void onEvent(List<OnlineClient> onlineClients) {
			if (onlineClients == null || onlineClients.isEmpty()) {
				return;
			}
			// Only the first client in the list is used. Codes 4 and 64 share a label, and any
			// code not listed keeps the generic label. The call is then hung up, and the label is
			// passed to SplashActivity.
			OnlineClient client = onlineClients.get(0);
			String os = "其他端";
			switch (client.getClientType()) {
				case 16:
					os = "网页端";
					break;
				case 4:
				case 64:
					os = "电脑端";
					break;
				case 1:
					os = "安卓端";
					break;
				case 2:
					os = "苹果端";
					break;
			}
			if (coachPresenter != null) {
				coachPresenter.hangUp();
			}
			SplashActivity.startWithKickOther(TeacherCoachActivity.this,true,os);
		}
	};

	Observer<AVChatCalleeAckEvent> calleeAckObserver = new Observer<AVChatCalleeAckEvent>() {
		@Override
		public void onEvent(AVChatCalleeAckEvent ackInfo) {
			// Ringing is stopped first in every case. A busy ack plays the busy tone but keeps the
			// screen open. A reject plays a tone, shows a toast and finishes. An agree tells the
			// presenter the call is connected.
			AVChatSoundPlayer.getInstance().stop();
			if (ackInfo.getEvent() == AVChatEventType.CALLEE_ACK_BUSY) {
				AVChatSoundPlayer.getInstance().play(AVChatSoundPlayer.RingerTypeEnum.PEER_BUSY);
			} else if (ackInfo.getEvent() == AVChatEventType.CALLEE_ACK_REJECT) {
				AVChatSoundPlayer.getInstance().play(AVChatSoundPlayer.RingerTypeEnum.PEER_REJECT);
				ToastUtils.showToast("对方未接听");
				finish();
			} else if (ackInfo.getEvent() == AVChatEventType.CALLEE_ACK_AGREE) {
				ToastUtils.showToast("已接通");
				coachPresenter.onCallConnected();
			}
		}
	};

	Observer<Integer> phoneCallObserver = new Observer<Integer>() {
		@Override
		public void onEvent(Integer integer) {
			// Only the ringer is stopped here; no call method is invoked.
			AVChatSoundPlayer.getInstance().stop();
			// 来电挂断网络电话
			Logger.logError("TeacherRecordActivity","接听电话，挂断网络电话");
		}
	};

	Observer<AVChatCommonEvent> hangUpObserver = new Observer<AVChatCommonEvent>() {
		@Override
		public void onEvent(AVChatCommonEvent avChatHangUpInfo) {
			// Stops any ringing before the presenter hangs up, so no tone keeps playing after the
			// call ends.
			AVChatSoundPlayer.getInstance().stop();
			ToastUtils.showToast("通话结束");
			coachPresenter.hangUp();
		}
	};

	/**
	 * 其他端在线
	 */
	Observer<AVChatOnlineAckEvent> onlineAckObserver = new Observer<AVChatOnlineAckEvent>() {
		@Override
		public void onEvent(AVChatOnlineAckEvent ackInfo) {
			AVChatSoundPlayer.getInstance().stop();
			String client = null;
			// Maps the client code to a platform label. Codes not listed leave client null, and
			// then no toast is shown. Any event other than the agree ack is reported as a
			// rejection.
			switch (ackInfo.getClientType()) {
				case 1:
					client = "Android";
					break;
				case 2:
					client = "iOS";
					break;
				case 4:
					client = "Windows";
					break;
				case 16:
					client = "Web";
					break;
			}
			if (client != null) {
				ToastUtils.showToast("通话已在" + client + "端被"
						+ (ackInfo.getEvent() == AVChatEventType.CALLEE_ONLINE_CLIENT_ACK_AGREE ?
						"接听！" : "拒绝！"));
			}
		}
	};

	/**
	 * 网络状态变化
	 */
	private Observer<StatusCode> onlineStatusObserver = new Observer<StatusCode>() {
		@Override
		public void onEvent(StatusCode statusCode) {
			// Only status codes for which wontAutoLogin is true end the session. Those hang up the
			// call and return to SplashActivity.
			if (statusCode.wontAutoLogin()) {
				coachPresenter.hangUp();
				SplashActivity.start(TeacherCoachActivity.this,true);
			}
		}
	};

	Observer<List<IMMessage>> messageObserver = new Observer<List<IMMessage>>() {
		@Override
		public void onEvent(List<IMMessage> imMessages) {
			// The activity's own handling runs first, and then the presenter gets the same list.
			handleMessages(imMessages);
			coachPresenter.onMessages(imMessages);
		}
	};

	/**
	 * 处理新的消息
	 */
	private void handleMessages(List<IMMessage> messages) {
		// 没有通话数据时不处理
		if (chatData == null) {
			return;
		}
		if (messages == null || messages.isEmpty()) {
			return;
		}
		// Only the last message in a batch is examined. For example, if a batch ends with an
		// image, the method returns without looking at the earlier text messages.
		IMMessage message = messages.get(messages.size() - 1);
		MsgTypeEnum type = message.getMsgType();
		if (type == MsgTypeEnum.text || type == MsgTypeEnum.custom) {
			// 1对1课程，群聊信息忽略
			if (message.getSessionType() != SessionTypeEnum.P2P) {
				Logger.logError(CallPresenter.class,"1对1课程中，非p2p消息忽略");
				return;
			}
		} else {
			return;
		}
		if (!TextUtils.equals(message.getSessionId(),chatData.getAccount())) {
			Logger.logError(CallPresenter.class,"不是当前老师发的消息呢 id is " + message.getSessionId() + ",account is " + chatData.getAccount());
			return;
		}
		Logger.logError("msg content is " + message.getContent());
		Logger.logError("msg type is " + type);
		Logger.logError("msg is " + message.getTeamMsgAckCount());
		SimpleUserInfo info = GsonUtils.fromJson(message.getContent(),SimpleUserInfo.class);
		// Only an im_type of exactly "5" starts the call. It uses the stored chatData together
		// with the drawing id parsed from this message, and reports status 2.
		if (info != null && "5".equals(info.getIm_type())) {
			if (coachPresenter != null) {
				coachPresenter.startCall(chatData,info,info.getDrawing_id());
				reportConferenceStatus(2);
			}
		}
	}

	/**
	 * 通讯事件
	 */
	@Override
	public void onJoinedChannel(int code,String audioFile,String videoFile,int elapsed) {
		Logger.logError("TeacherRecordActivity","onJoinedChannel code = " + code);
	}

	@Override
	public void onUserJoined(String account) {
		// Audio recording starts when the other party joins. The file path of the finished
		// recording arrives later in onAudioRecordingCompletion.
		boolean result = AVChatManager.getInstance().startAudioRecording();
		Logger.logError("recording = " + result);
	}

	@Override
	public void onUserLeave(String account,int i) {
		Logger.logError("TeacherRecordActivity","account = " + account + ",event = " + i);
	}

	@Override
	public void onLeaveChannel() {
		// Leaving the channel tears down the presenter's call state, whichever side ended the
		// call.
		coachPresenter.onDestroyCall();
	}

	/**
	 * An empty body; AVChatStateObserver requires this callback, and so do the other empty ones
	 * below.
	 */
	@Override
	public void onProtocolIncompatible(int i) {

	}

	@Override
	public void onDisconnectServer(int i) {
		ToastUtils.showToast("网络连接超时");
	}

	@Override
	public void onNetworkQuality(String s,int i,AVChatNetworkStats networkStats) {

	}

	@Override
	public void onCallEstablished() {
		// Sound is routed to the speaker once the call is set up, and then the presenter resumes
		// its call view.
		AVChatManager.getInstance().setSpeaker(true);
		if (coachPresenter != null) {
			coachPresenter.resumeCall();
		}
	}

	@Override
	public void onDeviceEvent(int i,String s) {

	}

	@Override
	public void onTakeSnapshotResult(String s,boolean b,String file) {

	}

	@Override
	public void onConnectionTypeChanged(int i) {

	}

	@Override
	public void onAVRecordingCompletion(String accId,String filePath) {

	}

	@Override
	public void onAudioRecordingCompletion(String file) {
		// Passes the recording path started in onUserJoined to the presenter.
		coachPresenter.setAudioPath(file);
	}

	@Override
	public void onLowStorageSpaceWarning(long l) {

	}

	@Override
	public void onAudioMixingProgressUpdated(long progressMs,long durationMs) {

	}

	@Override
	public void onFirstVideoFrameAvailable(String s) {

	}

	@Override
	public void onFirstVideoFrameRendered(String s) {

	}

	@Override
	public void onVideoFrameResolutionChanged(String s,int width,int height,int rotate) {

	}

	@Override
	public void onVideoFpsReported(String s,int i) {

	}

	@Override
	public boolean onVideoFrameFilter(AVChatVideoFrame avChatVideoFrame,boolean b) {
		return false;
	}

	@Override
	public boolean onAudioFrameFilter(AVChatAudioFrame avChatAudioFrame) {
		return false;
	}

	@Override
	public void onAudioDeviceChanged(int i) {

	}

	@Override
	public void onReportSpeaker(Map<String,Integer> map,int i) {

	}

	@Override
	public void onAudioMixingEvent(int i) {

	}

	@Override
	public void onSessionStats(AVChatSessionStats avChatSessionStats) {
		Logger.logError("sessionStates = " + avChatSessionStats.isSessionStopped());
	}

	@Override
	public void onLiveEvent(int i) {

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The wake lock is acquired on each resume and released on each pause, so it is held only
		// while the screen is in the foreground.
		if (activityHelper != null) {
			activityHelper.acquire();
		}
		if (coachPresenter != null) {
			coachPresenter.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (activityHelper != null) {
			activityHelper.release();
		}
	}

	@Override
	public void onBackPressed() {
		// While a presenter exists, which is always true after onCreate, Back only shows the
		// offline or leave dialog. The screen is closed through onExit instead.
		if (coachPresenter != null) {
			coachPresenter.showCloseDialog();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the keep-alive service that goOnline started. The teardown then unregisters all
		// observers, destroys the wake lock, cancels the timer, releases the presenter and clears
		// the chatting flag.
		KeepLiveService.stopKeepLive(this);
		super.onDestroy();
		registerObservers(false);
		if (activityHelper != null) {
			activityHelper.destroy();
			activityHelper = null;
		}
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
		if (coachPresenter != null) {
			coachPresenter.release();
		}
		ChatStateManager.getInstance().setChatting(false);
	}

	protected void initHelper() {
		// The null guard makes repeated calls reuse one wake lock.
		if (activityHelper == null) {
			activityHelper = new ScreenWakeLock(this);
		}
	}

	@Override
	public void onExit() {
		// Called by the presenter to close the screen, alongside the finishes after an online
		// failure and a callee reject.
		finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) {
		super.onRequestPermissionsResult(requestCode,permissions,grantResults);
		// Passes the result to EasyPermissions. It dispatches to the callbacks below, and when
		// every permission is granted for request code 1 it runs requestPermission again through
		// the AfterPermissionGranted annotation.
		EasyPermissions.onRequestPermissionsResult(requestCode,permissions,grantResults,this);
	}

	@AfterPermissionGranted(1)
	private void requestPermission() {
		String[] perms = {
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.RECORD_AUDIO,Manifest.permission.CAMERA
		};
		// Asks only when at least one of the three permissions is missing. Request code 1 must
		// match the annotation value.
		if (!EasyPermissions.hasPermissions(this,perms)) {
			EasyPermissions.requestPermissions(this,"辅导需要权限，前往申请",1,perms);
		}
	}

	@Override
	public void onPermissionsGranted(int i,@NonNull List<String> list) {
		Logger.logError("onPermissionsGranted");
	}

	@Override
	public void onPermissionsDenied(int requestCode,@NonNull List<String> perms) {
		Logger.logError("onPermissionsDenied");
		ToastUtils.showToast("权限已拒绝，辅导可能无法正常进行");
		// 权限被永久拒绝时弹出设置对话框
		if (EasyPermissions.somePermissionPermanentlyDenied(this,perms)) {
			new AppSettingsDialog.Builder(this)
					.build()
					.show();
		}
	}

	@Override
	public void onRationaleAccepted(int i) {
		Logger.logError("onRationaleAccepted");
	}

	@Override
	public void onRationaleDenied(int i) {
		Logger.logError("onRationaleDenied");
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,@Nullable Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
		if (coachPresenter != null) {
			// Passes every result on unchanged; the presenter decides which request codes it
			// handles.
			coachPresenter.handleActivityResult(requestCode,resultCode,data);
		}
	}
}
