/*
 * Receives push-service broadcasts, logs each action with its extras, and when a notification is
 * tapped opens a screen chosen by the message type and the user's role. onReceive dispatches on
 * the intent action. extrasToString formats the bundle for the log line. openMessageTarget parses
 * the EXTRA JSON into a JpushBean and starts the matching activity. Any exception thrown while
 * handling is caught in onReceive and dropped.
 */
package com.evtenia.dingdinglaoshi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.evtenia.dingdinglaoshi.bean.JpushBean;
import com.evtenia.dingdinglaoshi.ui.book.JumpNeedRecordActivity;
import com.evtenia.dingdinglaoshi.ui.book.JumpRecordCompleteActivity;
import com.evtenia.dingdinglaoshi.ui.live.CourseDetailActivity;
import com.evtenia.dingdinglaoshi.ui.live.StudentMainCourseDetailActivity;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class MyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            // The extras are formatted for every broadcast before the action is checked, so a
            // missing extras bundle throws here and handling ends in the catch below.
            Logger.logDebug("JIGUANG-Example", "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + extrasToString(bundle));
            // Only the notification-opened action leads to navigation; every other branch just
            // logs.
            if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
                String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
                Logger.logDebug("JIGUANG-Example", "[MyReceiver] 接收Registration Id : " + regId);
            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
                Logger.logDebug("JIGUANG-Example", "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
                Logger.logDebug("JIGUANG-Example", "[MyReceiver] 接收到推送下来的通知");
                int notifactionId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
                Logger.logDebug("JIGUANG-Example", "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);

            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
                Logger.logDebug("JIGUANG-Example", "[MyReceiver] 用户点击打开了通知");
                openMessageTarget(context, bundle);
            } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
                Logger.logDebug("JIGUANG-Example", "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));

            } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
                // The connection flag is read from the intent itself and defaults to false when
                // absent.
                boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
                Logger.logWarn("JIGUANG-Example", "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
            } else {
                Logger.logDebug("JIGUANG-Example", "[MyReceiver] Unhandled intent - " + intent.getAction());
            }
        } catch (Exception e) {

        }

    }


    // 打印所有的 intent extra 数据
    private static String extrasToString(Bundle bundle) {
        // Adds one newline-prefixed "key:..., value:..." entry per bundle key, reading the
        // notification ID as an int and the connection flag as a boolean, and every other key
        // through the generic get.
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else if (key.equals("cn.jpush.android.EXTRA")) {
                // An empty or missing EXTRA string adds nothing to the output and only logs an
                // info line.
                if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
                    Logger.logInfo("JIGUANG-Example", "This message has no Extra data");
                    continue;
                }

                try {
                    // Each top-level field of the EXTRA JSON becomes its own entry under the EXTRA
                    // key; for example {"type":"a","id":"3"} yields two lines, one being
                    // key:cn.jpush.android.EXTRA, value: [type - a].
                    JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                    Iterator<String> it = json.keys();

                    while (it.hasNext()) {
                        String myKey = it.next();
                        sb.append("\nkey:" + key + ", value: [" +
                                myKey + " - " + json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    // Malformed JSON adds no EXTRA entries, and the remaining bundle keys are
                    // still formatted.
                    Logger.logError("JIGUANG-Example", "Get message extra JSON error!");
                }

            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.get(key));
            }
        }
        return sb.toString();
    }

    /**
     * The EXTRA JSON alone decides the target; when fromJson yields null, nothing is opened.
     */
    private void openMessageTarget(Context context, Bundle bundle) {
        bundle.getString("cn.jpush.android.MESSAGE");
        String extra = bundle.getString("cn.jpush.android.EXTRA");
        JpushBean bean = GsonUtils.fromJson(extra, JpushBean.class);

        if (bean == null) {
            return;
        }
        // record_request and teacher_lesson_start open only for teachers; record_complete,
        // lesson_start and new_lesson_single open only for non-teachers. A role that doesn't
        // match, or an unknown type, opens nothing.
        if ("record_request".equals(bean.getType())) {
            if (UserPrefs.getInstance().isTeacher()) {
                // Arguments go as book ID then ID here, while the record-complete screen below
                // takes ID then book ID.
                JumpNeedRecordActivity.start(context, bean.getBook_id(), bean.getId());
            }
        } else if ("record_complete".equals(bean.getType())) {
            if (!UserPrefs.getInstance().isTeacher()) {
                JumpRecordCompleteActivity.start(context, bean.getId(), bean.getBook_id());
            }
        } else if ("lesson_start".equals(bean.getType())) {
            if (!UserPrefs.getInstance().isTeacher()) {
                // lesson_start and new_lesson_single both open the student course detail, passing
                // the lesson group ID as the "id" extra.
                Intent i = new Intent(context, StudentMainCourseDetailActivity.class);
                i.putExtra("id", bean.getLessonGroupId());
                // NEW_TASK is required because the context is a receiver's, not an activity's.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        } else if ("new_lesson_single".equals(bean.getType())) {
            if (!UserPrefs.getInstance().isTeacher()) {
                Intent i = new Intent(context, StudentMainCourseDetailActivity.class);
                i.putExtra("id", bean.getLessonGroupId());
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        } else if ("teacher_lesson_start".equals(bean.getType())) {
            if (UserPrefs.getInstance().isTeacher()) {
                // Teachers get CourseDetailActivity instead, with the same "id" extra.
                Intent i = new Intent(context, CourseDetailActivity.class);
                i.putExtra("id", bean.getLessonGroupId());
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        }


    }

}
