package com.evtenia.dingdinglaoshi.account;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.AppRun;
import com.evtenia.dingdinglaoshi.Backend;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.network.HttpManager;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertNotNull;

/** Taps and reads on the screens of the account tests, as a user would. */
final class Ui {

    private Ui() {
    }

    /** Selects tab i of MainActivity, as a tap on its indicator does (Robolectric's TabHost keeps no TabWidget children). */
    static Activity tab(Activity main, int i) {
        ((FragmentTabHost) main.findViewById(R.id.tab_host)).setCurrentTab(i);
        AppRun.idle(800);
        return main;
    }

    static Activity click(Activity activity, int id) {
        View v = activity.findViewById(id);
        assertNotNull(activity.getResources().getResourceEntryName(id), v);
        v.performClick();
        AppRun.idle(1000);
        return activity;
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Taps the first shown view with this text (or its clickable parent), in the showing dialog first. */
    static Activity clickText(Activity activity, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View v = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
        if (v == null) {
            v = find(activity.getWindow().getDecorView(), text);
        }
        assertNotNull(text + " not in " + texts(activity), v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        AppRun.idle(1000);
        return activity;
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    /** The texts of the dialog showing, or "" when none shows. */
    static String dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append('|').append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Logs the user in through the app's login request and sends one request as that user. */
    static JSONObject call(String phone, int id, String... params) throws Exception {
        JSONObject user = login(phone, AppRun.PASSWORD).getJSONObject("user");
        Map<String, String> form = new HashMap<>();
        form.put("login", user.getString("user_id"));
        form.put("passwd", user.getString("yx_token"));
        for (int i = 0; i < params.length; i += 2) {
            form.put(params[i], params[i + 1]);
        }
        return new JSONObject(HttpManager.getInstance().requestSync(id, form));
    }

    /** The backend's reply to the login request (100000) with this account. */
    static JSONObject login(String account, String password) throws Exception {
        Backend.get();
        Map<String, String> form = new HashMap<>();
        form.put("login", account);
        form.put("passwd", password);
        return new JSONObject(HttpManager.getInstance().requestSync(100000, form));
    }
}
