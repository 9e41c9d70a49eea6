package com.evtenia.dingdinglaoshi.live;

import static com.evtenia.dingdinglaoshi.AppRun.send;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.AppRun;
import com.evtenia.dingdinglaoshi.Ui;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the live-course tests: accounts and courses made through the app's own requests, and view lookups. */
final class LiveRun {

    private LiveRun() {
    }

    /** The teacher's course made as CourseAddActivity sends it (300021), for grade 7 math; returns its id. */
    static int newCourse(Map<String, String> teacher, String title, String livePrice, String... lessons) throws Exception {
        Map<String, String> form = new HashMap<>(teacher);
        form.put("title", title);
        form.put("course", "数学");
        form.put("grade", "7");
        form.put("grade_group", "[7]");
        form.put("introduction", "简介" + title);
        form.put("live_price", livePrice);
        form.put("replay_price", "0.00");
        JSONArray singles = new JSONArray();
        for (String lesson : lessons) {
            singles.put(new JSONObject().put("title", lesson).put("schedule", "2030-01-01 10:00:00")
                    .put("schedule_length", 45).put("introduction", "内容" + lesson));
        }
        form.put("singles", singles.toString());
        form.put("knowledge", "[\"有理数\"]");
        assertEquals(0, send(300021, form).getInt("code"));
        JSONArray mine = send(300022, teacher).getJSONArray("lesson_group_list");
        for (int i = 0; i < mine.length(); i++) {
            if (title.equals(mine.getJSONObject(i).getString("name"))) {
                return mine.getJSONObject(i).getInt("id");
            }
        }
        throw new AssertionError("course not listed: " + title);
    }

    static JSONObject course(Map<String, String> viewer, int id) throws Exception {
        Map<String, String> form = new HashMap<>(viewer);
        form.put("lesson_group_id", "" + id);
        return send(300026, form).getJSONObject("lesson_group");
    }

    /** Starts what the screen asked to start and returns it. */
    static Activity open(Activity from) {
        Intent next = Ui.nextStarted(from);
        assertNotNull("nothing started from " + from, next);
        return AppRun.start(next.getComponent().getClassName(), next);
    }

    /** Starts the editor that the screen opened for a result, lets fill run on it, hands its result back. */
    static void edit(Activity from, Filler fill) throws Exception {
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("no editor started", next);
        Activity editor = AppRun.start(next.intent.getComponent().getClassName(), next.intent);
        fill.fill(editor);
        AppRun.idle(300);
        shadowOf(from).receiveResult(next.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        AppRun.idle(100);
    }

    interface Filler {
        void fill(Activity editor) throws Exception;
    }

    /** The first view under root of the type, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until the activity shows the text; returns the view. */
    static TextView shows(Activity activity, String text) {
        AppRun.idleUntil(() -> Ui.text(activity, text) != null);
        TextView view = Ui.text(activity, text);
        assertNotNull(activity.getClass().getSimpleName() + " does not show " + text, view);
        return view;
    }

    /** Taps the list row (the RecyclerView child) that shows the text. */
    static void tapRow(Activity activity, String text) {
        View view = shows(activity, text);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        Ui.tap(view);
        AppRun.idle(100);
    }
}
