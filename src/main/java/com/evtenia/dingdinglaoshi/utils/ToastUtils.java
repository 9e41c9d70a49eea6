/*
 * Shows short toasts through one shared Toast instance. The first call creates it, and later calls
 * only replace its text and show it again, so quick successive messages update one toast instead
 * of queueing. The Context overloads build it from the application context and the others from
 * MyApplication.appContext; whichever runs first fixes that context for all later calls.
 */
package com.evtenia.dingdinglaoshi.utils;

import android.content.Context;
import android.widget.Toast;

import com.evtenia.dingdinglaoshi.MyApplication;

/**
 * 功能简介：显示Toast，复用同一个实例，避免一直排队
 */

public class ToastUtils {

    /**
     * Created lazily by the first showToast call of any overload and then kept for the life of the
     * process.
     */
    private static Toast toast;

    /**
     * 显示字符串
     *
     * @param mContext
     * @param msg
     */
    public static void showToast(Context mContext, String msg) {
        Context context = mContext.getApplicationContext();
        if (toast == null) {
            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }

    /**
     * 显示资源ID
     */
    public static void showToast(Context mContext, int resId) {
        Context context = mContext.getApplicationContext();
        if (toast == null) {
            toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
        } else {
            toast.setText(resId);
        }
        toast.show();
    }

    public static void showToast(String msg) {
        if (toast == null) {
            toast = Toast.makeText(MyApplication.appContext, msg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }

    public static void showToast(int resId) {
        if (toast == null) {
            toast = Toast.makeText(MyApplication.appContext, resId,
                    Toast.LENGTH_SHORT);
        } else {
            toast.setText(resId);
        }
        toast.show();
    }
}
