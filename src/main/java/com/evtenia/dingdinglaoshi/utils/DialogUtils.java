package com.evtenia.dingdinglaoshi.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.CourseConfirmInfo;
import com.evtenia.dingdinglaoshi.callback.PrivacyPolicySpan;
import com.evtenia.dingdinglaoshi.callback.ServiceTermsSpan;
import com.evtenia.dingdinglaoshi.callback.UserAgreementSpan;

/**
 * The app's small dialogs. Each is shown at once and returned, so that callers can show it again.
 * A button dismisses its dialog, then hands its view to the listener, which tells the buttons
 * apart by id: R.id.confirm / R.id.cancel, R.id.tv_from_system / tv_from_tencent / tv_clean.
 */
public class DialogUtils {

    /** A message with 取消 and 确定. */
    public static Dialog showConfirmDialog(Context context, CharSequence message, View.OnClickListener listener) {
        return showConfirmDialog(context, message, null, null, listener);
    }

    /** A message with the two buttons named as given (null keeps 取消 / 确定). */
    public static Dialog showConfirmDialog(Context context, CharSequence message, String cancelText,
                                           String confirmText, View.OnClickListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_two_btn, null);
        ((TextView) view.findViewById(R.id.content)).setText(message);
        if (cancelText != null) {
            ((TextView) view.findViewById(R.id.cancel)).setText(cancelText);
        }
        if (confirmText != null) {
            ((TextView) view.findViewById(R.id.confirm)).setText(confirmText);
        }
        return show(context, view, listener, R.id.cancel, R.id.confirm);
    }

    /** A new course's details, line by line, to submit (confirm) or edit further (cancel). */
    public static Dialog showConfirmDialog(Context context, CourseConfirmInfo info, View.OnClickListener listener) {
        String text = info.getTitle() + "\n" + info.getCoursePrice() + "\n" + info.getReplayPrice() + "\n"
                + info.getGradeAndSubject() + "\n" + info.getOutline() + "\n" + info.getTeacher() + "\n"
                + info.getIntroduce() + "\n" + info.getKnowledge();
        Dialog dialog = showConfirmDialog(context, text, "返回修改", "确认提交", listener);
        ((TextView) dialog.findViewById(R.id.content)).setGravity(Gravity.START);
        return dialog;
    }

    /** Asks whether to open the books already reported (confirm) or report a missing one (cancel). */
    public static Dialog createChoiceDialog(Activity activity, View.OnClickListener listener) {
        return showConfirmDialog(activity, "没有找到您要的书？", activity.getString(R.string.report_book),
                activity.getString(R.string.reported_book), listener);
    }

    /** The user agreement and policies (each name opens its page), to accept (confirm) or refuse (cancel). */
    public static Dialog showDialog(Activity activity, View.OnClickListener listener) {
        SpannableStringBuilder text = new SpannableStringBuilder("欢迎使用" + activity.getString(R.string.app_name) + "！请您仔细阅读");
        text.append("《用户协议》", new UserAgreementSpan(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.append("《隐私政策》", new PrivacyPolicySpan(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.append("《第三方服务和隐私政策》", new ServiceTermsSpan(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Dialog dialog = showConfirmDialog(activity, text.append("，同意后即可开始使用我们的服务。"), "不同意", "同意", listener);
        ((TextView) dialog.findViewById(R.id.content)).setMovementMethod(LinkMovementMethod.getInstance());
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /** A titled message with one 确定 button; the listener may be null. */
    public static Dialog showMessageDialog(Context context, String title, String message, View.OnClickListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_tip, null);
        TextView titleView = (TextView) view.findViewById(R.id.title);
        if (title == null) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }
        ((TextView) view.findViewById(R.id.content)).setText(message);
        return show(context, view, listener, R.id.confirm);
    }

    public static Dialog showMessageDialog(Context context, String message, View.OnClickListener listener) {
        return showMessageDialog(context, null, message, listener);
    }

    /** Where a whiteboard image comes from: the phone's gallery or the QQ/WeChat files. */
    public static Dialog showImageSourceDialog(Context context, View.OnClickListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_image_source, null);
        return show(context, view, listener, R.id.tv_from_system, R.id.tv_from_tencent, R.id.cancel);
    }

    /** As showImageSourceDialog, with a third choice that clears the board. */
    public static Dialog showImageSourceWithCleanDialog(Context context, View.OnClickListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_image_source, null);
        view.findViewById(R.id.tv_clean).setVisibility(View.VISIBLE);
        return show(context, view, listener, R.id.tv_from_system, R.id.tv_from_tencent, R.id.tv_clean, R.id.cancel);
    }

    private static Dialog show(Context context, View view, final View.OnClickListener listener, int... buttonIds) {
        final Dialog dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(view);
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        };
        for (int id : buttonIds) {
            view.findViewById(id).setOnClickListener(click);
        }
        dialog.show();
        return dialog;
    }
}
