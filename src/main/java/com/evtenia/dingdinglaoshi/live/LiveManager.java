/*
 * Runs the student's side of a live lesson. The constructor builds the chat panel, which reports
 * UI events back through the ChatEventListener callbacks, and it also builds the voice-room
 * manager and the drawing presenter on top of that panel. start must come before joinLive, because
 * it sets the lesson, the teacher peer id and the team id that later calls dereference or address.
 * Panel taps become IM messages to the teacher or to the team. Incoming IM batches are filtered by
 * session and dispatched by type to toggle permissions and chat, to kick the user out, or to feed
 * the drawing presenter. Leaving goes through exitLive, which may open the evaluation screen
 * before invoking ExitCallback.
 */
package com.evtenia.dingdinglaoshi.live;

import android.app.Dialog;
import android.content.Context;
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
import com.evtenia.dingdinglaoshi.bean.CoachMessage;
import com.evtenia.dingdinglaoshi.bean.LiveChatInfo;
import com.evtenia.dingdinglaoshi.bean.OutlineInfo;
import com.evtenia.dingdinglaoshi.bean.TextTagInfo;
import com.evtenia.dingdinglaoshi.callback.ChatEventListener;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.ui.coach.LiveEvaluateActivity;
import com.evtenia.dingdinglaoshi.utils.ActivityNavigator;
import com.evtenia.dingdinglaoshi.utils.DialogUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LiveManager implements ChatEventListener {

    private OutlineInfo lesson;
    private Context context;
    private LiveChatPanel liveView;
    private String teacherId;
    /**
     * Read once when the object is built; later identity checks in onMessage compare against this
     * snapshot for some message types and against a fresh UserPrefs lookup for others.
     */
    private String userId = UserPrefs.getInstance().getUserId();
    private ExitCallback exitCallback;
    /**
     * Both permission flags start false and are changed only by incoming coach messages in
     * onMessage; the click handlers read them to avoid repeating a request.
     */
    private boolean hasDrawPermission = false;
    private boolean hasVoicePermission = false;
    private Dialog endDialog;
    private Dialog exitDialog;
    private String teamId;
    /**
     * Toggled by team-wide message types 103/104 and by the per-user type 110; onSendText refuses
     * to send while false.
     */
    private boolean canChat = true;
    private LoadingDialog loadingDialog;
    /**
     * Starts true and is only ever set to false, either by the server's scored flag in
     * fetchEvaluateStatus or by a kickoff message; exitLive opens the evaluation screen only while
     * it is true.
     */
    private boolean canEvaluate = true;
    private long startTime = 0;
    /**
     * Bound to the main looper, so the delayed exit posted by endLive runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private int lessonGroupId;
    private CoachLivePresenter drawManager;
    private AvChatRoomManager voiceManager;

    public LiveManager(Context context, View contentView, ExitCallback exitCallback,
                       String drawPrivilege, int groupId) {
        this.context = context;
        this.lessonGroupId = groupId;
        //初始化
        liveView = new LiveChatPanel(context, contentView, this);
        voiceManager = new AvChatRoomManager(liveView);
        drawManager = new CoachLivePresenter(context, liveView, drawPrivilege, groupId);
        this.exitCallback = exitCallback;
    }

    /**
     * coachId is used only for joining the voice room, while coach becomes teacherId, the peer for
     * P2P messages; lesson must be non-null because showTitle reads its title immediately.
     */
    public void start(String coachId, String coach, String team, OutlineInfo lesson) {
        this.lesson = lesson;
        this.teacherId = coach;
        this.teamId = team;
        showTitle();
        voiceManager.joinTeamRoom(coachId, team);
        drawManager.setLesson(lesson);
    }

    /**
     * Leaves the voice room before running the common exit path.
     */
    public void stop() {
        voiceManager.leaveRoom();
        exitLive();
    }

    public void showTitle() {
        liveView.setTitle(lesson.getTitle());
    }

    /**
     * Must follow start: it dereferences lesson in fetchEvaluateStatus and sends to teacherId and
     * teamId.
     */
    public void joinLive() {
        startTime = System.currentTimeMillis();
        voiceManager.switchToAudience();
        drawManager.start(teamId);
        //通知老师加入了
        Logger.logError("\u52a0\u5165\u8bed\u97f3\u901a\u9053\u6210\u529f\uff0c\u5f00\u59cb\u53d1\u9001\u6d88\u606f\uff1a" + GsonUtils.toJson(UserPrefs.getInstance().buildSimpleUserInfo("", true)));
        // The announcement sent to the teacher is the JSON of the user's simple info, built with
        // an empty string and true, sent as a plain P2P text message.
        IMMessage message = MessageBuilder.createTextMessage(teacherId, SessionTypeEnum.P2P, GsonUtils.toJson(UserPrefs.getInstance().buildSimpleUserInfo("", true)));
        // The callback only logs, so a failed announcement does not stop the join.
        NIMClient.getService(MsgService.class).sendMessage(message, true).setCallback(new RequestCallback() {
            @Override
            public void onSuccess(Object o) {

                Logger.logError("\u8fdb\u5165\u53d1\u9001\u6210\u529f ");
            }

            @Override
            public void onFailed(int i) {
                Logger.logError("\u8fdb\u5165\u53d1\u9001\u5931\u8d25 code is " + i);

            }

            @Override
            public void onException(Throwable throwable) {
                Logger.logError("\u8fdb\u5165\u53d1\u9001\u5f02\u5e38 " + throwable.getMessage());

            }
        });
        //获取评价状态
        fetchEvaluateStatus();
        reportLessonJoin();
    }

    /**
     * 加入课班上报
     */
    private void reportLessonJoin() {
        // Skips the report when no lesson is set; the server response is ignored because no
        // callback is passed.
        if (lesson != null) {
            // The login params map is mutated in place by adding lesson_id before sending.
            Map<String, String> params = UserPrefs.getInstance().getLoginParams();
            params.put("lesson_id", "" + lesson.getId());
            UploadService.getInstance().sendRequest(ApiUrls.JOIN_LESSON, params, null);
        }
    }

    /**
     * 结束课程
     **/
    public void endLive() {
        // The dialog is shown first, then exitLive is scheduled 1500 ms later unless the user taps
        // the dialog, which cancels the pending run.
        showEndDialog();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                exitLive();
            }
        }, 1500);
    }

    /**
     * 结束课程对话框
     **/
    private void showEndDialog() {
        String desc = "\u76f4\u64ad\u8bfe\u5df2\u7ed3\u675f\uff0c\u8bf7\u53ca\u65f6\u8bc4\u4ef7";
        // The wording is chosen from canEvaluate at the moment the dialog opens, so a later server
        // response does not change it.
        if (!canEvaluate) {
            desc = "\u76f4\u64ad\u8bfe\u5df2\u7ed3\u675f";
        }
        endDialog = DialogUtils.showMessageDialog(context, "\u63d0\u793a", desc, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears every pending callback on the handler, including the delayed exit from
                // endLive, so exitLive runs once instead of twice.
                handler.removeCallbacksAndMessages(null);
                exitLive();
            }
        });
    }

    /**
     * 退出直播
     **/
    private void exitLive() {
        // Dismisses the end dialog without clearing the field; release nulls it later.
        if(endDialog != null) {
            endDialog.dismiss();
        }
        drawManager.stop();
        // For example, after the server returned is_scored 1 or after a kickoff message,
        // canEvaluate is false and only the exit callback runs.
        if (canEvaluate) {
            Bundle bundle = new Bundle();
            bundle.putString("lesson_id", "" + lesson.getId());
            ActivityNavigator.startActivity(context, LiveEvaluateActivity.class, bundle);
        }
        // Runs on every pass through exitLive, whether it started from stop, endLive or the end
        // dialog.
        exitCallback.onExit();
    }

    @Override
    public void onCloseClick() {

        String desc = " \u786e\u8ba4\u9000\u51fa\u8bfe\u7a0b\u5417\uff1f\u5982\u679c\u786e\u8ba4\u9000\u51fa\u9700\u8981\u5bf9\u8bfe\u7a0b\u8fdb\u884c\u8bc4\u4ef7\uff0c\u8bc4\u4ef7\u4e00\u65e6\u751f\u6210\u5219\u4e0d\u53ef\u66f4\u6539\u3002";
        // The confirm text asks for an evaluation only while one is still allowed.
        if (! canEvaluate) {

            desc=" \u786e\u8ba4\u9000\u51fa\u8bfe\u7a0b\u5417\uff1f";
        }
        // The dialog is created once and reused; on reuse only its text is refreshed, because
        // canEvaluate may have changed since it was first built.
        if (exitDialog == null) {
            exitDialog = showTwoButtonDialog(context, desc, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // showTwoButtonDialog calls the same listener for both buttons, so this id
                    // check keeps the cancel button from stopping the lesson.
                    if (v.getId() == R.id.confirm) {
                        stop();
                    }
                }
            });
        } else {
            TextView contentText = (TextView) exitDialog.findViewById(R.id.content);
            if (contentText != null) {
                contentText.setText(desc);
            }
            exitDialog.show();
        }

    }

    /**
    获取评价状态
     **/
    private void fetchEvaluateStatus() {
        // Only an is_scored value of 1 disables evaluation; optInt returns 0 when the key is
        // missing, and failures and parse exceptions are swallowed, so in those cases evaluation
        // stays allowed.
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("lesson_id", "" + lesson.getId());
        UploadService.getInstance().sendRequest(ApiUrls.IS_SCORED, params, new ResultCallback() {
            @Override
            public void onSuccess(int flag, String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if(jsonObject.optInt("is_scored") == 1) {
                        canEvaluate = false;
                    }
                }catch (Exception e) {}
            }
            @Override
            public void onFail(int flag, Exception e) {
            }
        });
    }

    @Override
    public void onPenClick() {
        // When permission is already held, a toast is shown and no request is sent.
        if (hasDrawPermission) {
            ToastUtils.showToast(R.string.has_draw);
            return;
        }
        // The drawing request is a type 5 CoachMessage sent P2P to teacherId with no callback, so
        // the toast below appears whatever the send result.
        CoachMessage coachMessage = new CoachMessage();
        coachMessage.setType(5);
        coachMessage.setFromid(userId);
        coachMessage.setUserid(teacherId);
        coachMessage.setIm_type("2");
        IMMessage message = MessageBuilder.createTextMessage(teacherId, SessionTypeEnum.P2P, GsonUtils.toJson(coachMessage));
        NIMClient.getService(MsgService.class).sendMessage(message, true);
        ToastUtils.showToast(R.string.request_draw_permission);

    }

    @Override
    public void onMicClick() {
        if (hasVoicePermission) {
            ToastUtils.showToast(R.string.has_voice);
            return;
        }
        // Unlike the pen request, the voice request is a type 6 message sent to the team session
        // identified by teamId, and its result is only logged.
        CoachMessage coachMessage = new CoachMessage();
        coachMessage.setType(6);
        coachMessage.setFromid(userId);
        coachMessage.setUserid(teacherId);
        coachMessage.setIm_type("2");
        Logger.logError("\u7533\u8bf7\u8bed\u97f3\u6743\u9650 teamid = " + teamId + ",message = " + GsonUtils.toJson(coachMessage));
        IMMessage message = MessageBuilder.createTextMessage(teamId, SessionTypeEnum.Team, GsonUtils.toJson(coachMessage));
        NIMClient.getService(MsgService.class).sendMessage(message, true).setCallback(new RequestCallback() {
            @Override
            public void onSuccess(Object o) {
                Logger.logError("\u53d1\u9001\u6210\u529f");
            }

            @Override
            public void onFailed(int i) {
                Logger.logError("\u53d1\u9001\u5931\u8d25code = " + i);

            }

            @Override
            public void onException(Throwable throwable) {
                Logger.logError("\u53d1\u9001\u51fa\u9519 = " + throwable);

            }
        });
        // Shown immediately after the send call, before the send result is known.
        ToastUtils.showToast(R.string.request_voice_permission);

    }

    @Override
    public void onRetractClick() {
        liveView.hideBottomBar();
    }

    @Override
    public void onSendText(final String content) {
        // canChat may have been cleared for everyone by type 103 or for this user by type 110.
        if (!canChat) {
            ToastUtils.showToast(R.string.live_cannot_chat);
            return;
        }
        CoachMessage coachMessage = new CoachMessage();
        coachMessage.setType(50);
        coachMessage.setFromid(userId);
        // For chat, userid carries the team id rather than a user, and the message also carries
        // the sender's real name and the STUDENT role.
        coachMessage.setUserid(teamId);
        coachMessage.setIm_type("2");
        coachMessage.setName(UserPrefs.getInstance().getRealName());
        coachMessage.setRole("STUDENT");
        coachMessage.setMessage(content);
        IMMessage message = MessageBuilder.createTextMessage(teamId, SessionTypeEnum.Team, GsonUtils.toJson(coachMessage));
        NIMClient.getService(MsgService.class).sendMessage(message, true).setCallback(new RequestCallback() {
            @Override
            public void onSuccess(Object o) {
                // The local echo into the chat list and the server report happen only after the IM
                // send succeeds, so a failed message never appears in the panel.
                LiveChatInfo chatInfo = new LiveChatInfo();
                chatInfo.setMessage(content);
                chatInfo.setName(UserPrefs.getInstance().getRealName());
                chatInfo.setRole("STUDENT");
                chatInfo.setLesson_id(lesson.getId());
                drawManager.addChatMessage(chatInfo);
                reportChat(content);
                Logger.logError("\u53d1\u9001\u6210\u529f");
            }

            @Override
            public void onFailed(int i) {
                Logger.logError("\u53d1\u9001\u5931\u8d25code = " + i);

            }

            @Override
            public void onException(Throwable throwable) {
                Logger.logError("\u53d1\u9001\u51fa\u9519 = " + throwable);

            }
        });
    }

    /**
     * 课程聊天上报
     *
     * @param content 文字内容
     */
    private void reportChat(String content) {
        // Reports the chat text with the lesson id under single_id together with the lesson group
        // id from the constructor; the callback ignores both outcomes.
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("single_id", "" + lesson.getId());
        params.put("lesson_group_id", "" + lessonGroupId);
        params.put("message", content);
        UploadService.getInstance().sendRequest(ApiUrls.NEW_CHAT_URL, params, new ResultCallback() {
            @Override
            public void onSuccess(int flag, String result) {
            }

            @Override
            public void onFail(int flag, Exception e) {
            }
        });
    }

    @Override
    public void onPathDrawn(String path) {
        //上传画笔
        drawManager.uploadPaint(path);
    }

    /**
     * Tears down the managers and the panel, then dismisses and nulls each dialog; handler is null
     * afterwards, so endLive must not run after release.
     */
    public void release() {
        voiceManager.release();
        drawManager.release();
        liveView.release();
        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog = null;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (endDialog != null) {
            endDialog.dismiss();
            endDialog = null;
        }
        if (handler != null) {
            // Drops any pending delayed exit before the handler reference is cleared.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

    }


    @Override
    public void onRoomError() {
        exitCallback.onExit();
    }

    @Override
    public void onPaletteScaled() {
        //添加文字
        List<TextTagInfo> lessonTextList = drawManager.getTextTags();
        if (lessonTextList != null) {
            liveView.clearTextTags();
            liveView.addTextTags(lessonTextList);
        }
    }

    /**
     * Builds a dialog from dialog_two_btn and shows it before wiring the buttons; both buttons
     * dismiss it and then call the same listener, so callers tell them apart by view id, and an
     * outside touch cancels it without calling the listener.
     */
    private Dialog showTwoButtonDialog(Context mContext, String content, final View.OnClickListener listener) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.dialog_two_btn, null);
        Dialog alertDialog = new Dialog(mContext, R.style.dialog);
        alertDialog.setContentView(v);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
        TextView contentText = (TextView) v.findViewById(R.id.content);
        // A null content keeps whatever text the layout already has.
        if (content != null) {
            contentText.setText(content);
        }
        TextView confirmButton = (TextView) v.findViewById(R.id.confirm);
        TextView cancelButton = (TextView) v.findViewById(R.id.cancel);
        final Dialog finalAlertDialog = alertDialog;
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finalAlertDialog.dismiss();
                if (listener != null) {
                    listener.onClick(view);
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finalAlertDialog.dismiss();
                if (listener != null) {
                    listener.onClick(view);
                }
            }
        });
        return alertDialog;
    }


    /**
     * Each message of a batch is handled in order.
     */
    public void onMessage(List<IMMessage> messages) {
        boolean isMyMessage = false;
        Logger.logError("\u8bfe\u7a0b\u4e2d \u6536\u5230im\u6d88\u606f ");
        if (messages != null && !messages.isEmpty()) {
            for (IMMessage message : messages) {
            MsgTypeEnum msgType = message.getMsgType();
            Logger.logError("message type is " + msgType);
            if (msgType == MsgTypeEnum.text || msgType == MsgTypeEnum.custom) {
                Logger.logError("message content is " + message.getContent());
                if (message.getSessionType() == SessionTypeEnum.Team) {
                    // isMyMessage is recomputed for each message, so one message's result never
                    // carries over to the next.
                    isMyMessage = TextUtils.equals(teamId, message.getSessionId());
                    if (!isMyMessage) {
                        Logger.logError("LiveManager", "\u4e0d\u662f\u5f53\u524d\u7fa4\u7684\u6d88\u606f\u5462 id is " + message.getSessionId());
                        continue;
                    }
                } else {
                    isMyMessage = TextUtils.equals(teacherId, message.getSessionId());
                    if (!isMyMessage) {
                        Logger.logError("LiveManager", "\u4e0d\u662f\u5f53\u524d\u8001\u5e08\u53d1\u7684\u6d88\u606f\u5462 id is " + message.getSessionId());
                        continue;
                    }
                }
                String content = message.getContent();
                // The content is parsed as CoachMessage JSON; a null result skips the message.
                CoachMessage coachMessage = GsonUtils.fromJson(content, CoachMessage.class);
                if (coachMessage != null) {
                    // Types 7, 8, 10 and 11 act only when the message targets this user, while 15,
                    // 103 and 104 apply to every receiver; type 1 and any unlisted type go to the
                    // drawing presenter.
                    switch (coachMessage.getType()) {
                        case 1://画笔消息
                            drawManager.handleCoachMessage(coachMessage);
                            break;
                        case 7://画笔权限
                            // Compared against the userId snapshot taken at construction, with the
                            // field as receiver.
                            if (userId.equals(coachMessage.getUserid())) {
                                liveView.setDrawEnabled(true);
                                hasDrawPermission = true;
                                ToastUtils.showToast(R.string.get_can_draw);
                            }
                            break;
                        case 8://语音权限
                            if (userId.equals(coachMessage.getUserid())) {
                                voiceManager.setAudienceRole(true);
                                liveView.setVoiceSelected(true);
                                hasVoicePermission = true;
                                ToastUtils.showToast(R.string.get_can_voice);
                            }
                            break;
                        case 10://取消作图权限
                            if (userId.equals(coachMessage.getUserid())) {
                                liveView.setDrawEnabled(false);
                                hasDrawPermission = false;
                                ToastUtils.showToast(R.string.lose_permission_paint);
                            }
                            break;
                        case 11://取消语音权限
                            if (userId.equals(coachMessage.getUserid())) {
                                voiceManager.setAudienceRole(false);
                                liveView.setVoiceSelected(false);
                                hasVoicePermission = false;
                                ToastUtils.showToast(R.string.lose_permission_voice);
                            }
                            break;
                        case 15://取消权限
                            // Clears voice role, draw and voice state together without checking
                            // the target user id.
                            voiceManager.setAudienceRole(false);
                            liveView.setDrawEnabled(false);
                            liveView.setVoiceSelected(false);
                            hasDrawPermission = false;
                            hasVoicePermission = false;
                            ToastUtils.showToast(R.string.lose_permission);
                            break;
                        case 103:
                            canChat = false;
                            ToastUtils.showToast(R.string.live_cannot_chat);
                            break;
                        case 104:
                            canChat = true;
                            ToastUtils.showToast(R.string.live_can_chat);
                            break;
                        case 105:
                            String id = coachMessage.getUserid();
                            // The kickoff applies only when the target matches the current user
                            // id; the lesson id is recorded in prefs and canEvaluate is cleared
                            // before stop, so exitLive skips the evaluation screen.
                            if (TextUtils.equals(id, UserPrefs.getInstance().getUserId())) {
                                ToastUtils.showToast(R.string.live_kickoff);
                                UserPrefs.getInstance().addKickoffLive("" + lesson.getId());
                                canEvaluate = false;
                                stop();
                            }
                            break;
                        case 110: //单独禁言指令
                            if (TextUtils.equals(coachMessage.getUserid(), UserPrefs.getInstance().getUserId())) {
                                // A permit of 1 allows chat; any other value, for example 0,
                                // blocks this user until a later type 104 or 110 message.
                                canChat = coachMessage.getPermit() == 1;
                                if (canChat) {
                                    ToastUtils.showToast(R.string.live_you_can_chat);
                                } else {
                                    ToastUtils.showToast(R.string.live_you_can_not_chat);
                                }
                            }
                            break;
                        default:
                            drawManager.handleCoachMessage(coachMessage);
                            break;
                    }
                }
            }
            }
        }

    }

    /**
    重置画布
     **/
    public void resetView() {
        // Delegates to the panel to redraw the palette.
        liveView.redrawPalette();
    }

    /***
     * 退出的回调
     */
    public interface ExitCallback {
        void onExit();
    }

}
