/*
 * Exercises the student and teacher sides of following and coaching, reaching the screens from
 * MainActivity taps and from AppJumpActivity deep links. Accounts and relations are set up with
 * direct send requests (follows, coached) and then found on screen through texts, shows and
 * rowWith, which walk the view tree and scroll RecyclerViews to bind off-screen rows. click and
 * AppRun.follow carry navigation from one activity to the next. Because the backend is shared by
 * the whole run, lists may hold other tests' data, so checks look for this test's generated names
 * instead of counting rows.
 */
package com.evtenia.dingdinglaoshi.teacher;

import static com.evtenia.dingdinglaoshi.AppRun.certifiedTeacher;
import static com.evtenia.dingdinglaoshi.AppRun.login;
import static com.evtenia.dingdinglaoshi.AppRun.send;
import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.AppJumpActivity;
import com.evtenia.dingdinglaoshi.AppRun;
import com.evtenia.dingdinglaoshi.Backend;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.Ui;
import com.evtenia.dingdinglaoshi.network.HttpManager;
import com.evtenia.dingdinglaoshi.ui.recommend.MyFollowTeacherActivity;
import com.evtenia.dingdinglaoshi.ui.recommend.SearchTeacherActivity;
import com.evtenia.dingdinglaoshi.ui.recommend.StudentCoachHistoryActivity;
import com.evtenia.dingdinglaoshi.ui.recommend.TeacherCoachHistoryActivity;
import com.evtenia.dingdinglaoshi.ui.recommend.TeacherInfoActivity;
import com.evtenia.dingdinglaoshi.ui.recommend.TeacherListActivity;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Teachers (T5-T11): followed teachers, finding a teacher by id, follow and unfollow, the deep-link
 * teacher list, the teacher profile and both coaching histories, reached from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class TeacherJobsTest {

    /**
     * The display name is "测试" plus the phone from index 7 on, so phone "12345678901" gives
     * "测试8901"; a phone shorter than 7 characters throws.
     */
    static String nameOf(String phone) {
        return "测试" + phone.substring(7);
    }

    /**
     * Walks the tree depth-first and joins the text of each shown TextView with '|'; hidden views
     * and their text are skipped, and a layout with "A" then "B" gives "A|B|".
     */
    static String texts(View view) {
        StringBuilder b = new StringBuilder();
        if (view instanceof TextView && view.isShown()) {
            b.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                b.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return b.toString();
    }

    /**
     * Starts from the decor view so dialogs inside the window and the action bar are included.
     */
    static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** Whether the screen comes to show the text; a list is scrolled through (the backend is shared by the whole run). */
    static boolean shows(Activity activity, String text) {
        // Each idleUntil round retries both checks, so text from a request still loading, or a row
        // beyond the screen, can still be found.
        return AppRun.idleUntil(() -> texts(activity).contains(text) || scrolledTo(activity.getWindow().getDecorView(), text));
    }

    /**
     * A RecyclerView holds only its bound rows, so each position is scrolled to and laid out
     * before its text is read; the recursion below also reaches lists nested in other views.
     */
    static boolean scrolledTo(View view, String text) {
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                // Measures and lays the list out at its current size, because scrollToPosition
                // alone does not bind the new rows until a layout pass runs.
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                if (texts(list).contains(text)) {
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (scrolledTo(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The list row (a RecyclerView child) holding the text. */
    static View rowWith(View view, String text) {
        // A row is a ViewGroup directly under a RecyclerView whose text contains the target; the
        // first match in depth-first order wins, and null comes back when none is bound.
        if (view instanceof ViewGroup && view.getParent() instanceof RecyclerView && texts(view).contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View row = rowWith(((ViewGroup) view).getChildAt(i), text);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }

    /** Shows tab i of MainActivity (the tab views are not TabWidget children under Robolectric). */
    static Activity tab(Activity main, int i) {
        ((FragmentTabHost) main.findViewById(R.id.tab_host)).setCurrentTab(i);
        // Tabs are fragments of the same activity, so main itself is returned; the tests use index
        // 2 for 我的.
        AppRun.idle(300);
        return main;
    }

    static Activity click(Activity from, View view) {
        Ui.tap(view);
        AppRun.idle(300);
        // peek leaves the intent queued, so AppRun.follow can still use it; with nothing started,
        // the tap stayed on the same screen and from is returned.
        Intent next = shadowOf(from).peekNextStartedActivity();
        return next == null ? from : AppRun.follow(from);
    }

    static boolean follows(Map<String, String> student, String teacherId) throws Exception {
        // Fetches the student's followed teachers and scans them linearly by user_id.
        JSONArray list = send(500002, student).getJSONArray("teacher_list");
        for (int i = 0; i < list.length(); i++) {
            if (teacherId.equals(list.getJSONObject(i).getString("user_id"))) {
                return true;
            }
        }
        return false;
    }

    /** A finished coaching session between them, as the student's app opens and rates it (200000, 200001). */
    static void coached(Map<String, String> student, String teacherId, String drawingId) throws Exception {
        // Copies the student's login params and sends two requests, one opening the session and
        // one closing and rating it; each must return code 0, or the test fails at setup.
        Map<String, String> conf = new HashMap<>(student);
        conf.put("teacher_id", teacherId);
        conf.put("drawing_id", drawingId);
        conf.put("calling_time", "2026-01-01 10:00:00");
        conf.put("answer_time", "2026-01-01 10:00:05");
        conf.put("subject", "2");
        assertEquals(0, send(200000, conf).getInt("code"));
        Map<String, String> done = new HashMap<>(student);
        // The drawing id links both requests to the same session, so callers pass a fresh
        // nanoTime-based id.
        done.put("drawing_id", drawingId);
        done.put("length", "300");
        done.put("teacher_score", "5");
        done.put("star", "5");
        assertEquals(0, send(200001, done).getInt("code"));
    }

    /** T5, T6, T7: 我的 › 我的老师 › add › find the teacher by id › follow; back in the list; unfollow. */
    @Test
    public void t5_t6_t7_findFollowAndUnfollowATeacher() throws Exception {
        String teacherPhone = certifiedTeacher();
        String teacherId = login(teacherPhone).get("login");
        Activity main = AppRun.loggedIn("STUDENT", 7);
        // The login params saved by loggedIn, used to query follows as this student.
        Map<String, String> me = UserPrefs.getInstance().getLoginParams();

        Activity mine = tab(main, 2);
        Activity follow = click(mine, main.findViewById(R.id.tv_my_teacher));
        assertTrue(follow instanceof MyFollowTeacherActivity);
        // Fresh student: the teacher must not be listed before following.
        assertFalse(texts(follow).contains(nameOf(teacherPhone)));

        Activity search = click(follow, follow.findViewById(R.id.title_right));
        assertTrue(search instanceof SearchTeacherActivity);
        ((EditText) search.findViewById(R.id.et_search)).setText(teacherId);
        // The search is by user id, the value of the "login" entry.
        Ui.tap(search.findViewById(R.id.tv_search));
        assertTrue(shows(search, nameOf(teacherPhone)));
        View row = rowWith(search.getWindow().getDecorView(), nameOf(teacherPhone));
        Ui.tap(row.findViewById(R.id.follow));
        // A failing request counts as not yet followed, so the wait simply retries.
        assertTrue(AppRun.idleUntil(() -> {
            try {
                return follows(me, teacherId);
            } catch (Exception e) {
                return false;
            }
        }));

        // The row's button label changes to 取消关注 once the follow is applied.
        assertTrue(shows(search, "取消关注"));
        // The row is looked up again because the list may have rebound its views.
        Ui.tap(rowWith(search.getWindow().getDecorView(), nameOf(teacherPhone)).findViewById(R.id.follow));
        assertTrue(AppRun.idleUntil(() -> {
            try {
                return !follows(me, teacherId);
            } catch (Exception e) {
                return true;
            }
        }));
    }

    /** T5, T9: a followed teacher listed; its row opens the profile, whose 取消关注 unfollows. */
    @Test
    public void t9_profileOfAFollowedTeacher() throws Exception {
        String teacherPhone = certifiedTeacher();
        String teacherId = login(teacherPhone).get("login");
        String studentPhone = AppRun.register("STUDENT", 7);
        Map<String, String> me = login(studentPhone);
        Map<String, String> f = new HashMap<>(me);
        f.put("teacher_id", teacherId);
        // The follow is made directly on the backend, so the list shows the teacher at first open.
        assertEquals(0, send(500004, f).getInt("code"));
        AppRun.saveLogin(studentPhone);
        Activity main = AppRun.launch();

        Activity follow = click(main, tab(main, 2).findViewById(R.id.tv_my_teacher));
        assertTrue(shows(follow, nameOf(teacherPhone)));
        Activity info = click(follow, rowWith(follow.getWindow().getDecorView(), nameOf(teacherPhone)));
        assertTrue(info instanceof TeacherInfoActivity);
        assertTrue(shows(info, nameOf(teacherPhone)));
        // The dumped screen text doubles as the failure message.
        assertTrue(texts(info), texts(info).contains("第一中学"));

        // Because the teacher is already followed, this button unfollows.
        Ui.tap(info.findViewById(R.id.tv_follow));
        assertTrue(AppRun.idleUntil(() -> {
            try {
                return !follows(me, teacherId);
            } catch (Exception e) {
                return false;
            }
        }));
    }

    /** T9: a profile linked by the teacher's short id follows that teacher by its user id. */
    @Test
    public void t9_profileLinkedByShortIdFollowsTheTeacher() throws Exception {
        String teacherPhone = certifiedTeacher();
        String teacherId = login(teacherPhone).get("login");
        // The short id is the user object's "id" field, which differs from the user_id used to
        // follow.
        String shortId = Ui.login(teacherPhone, AppRun.PASSWORD).getJSONObject("user").getString("id");
        String studentPhone = AppRun.register("STUDENT", 7);
        Map<String, String> me = login(studentPhone);
        AppRun.saveLogin(studentPhone);
        AppRun.launch();
        // The deep link's args are a JSON string carrying the action and the teacher's short id.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), AppJumpActivity.class).putExtra("type", 2)
                .putExtra("args", new JSONObject().put("action", "tutor_detail").put("id", shortId).toString());
        // AppJumpActivity is started and then followed to the screen it opens.
        Activity info = AppRun.follow(AppRun.start(AppJumpActivity.class.getName(), link));
        assertTrue(info instanceof TeacherInfoActivity);
        assertTrue(shows(info, nameOf(teacherPhone)));

        Ui.tap(info.findViewById(R.id.tv_follow));
        assertTrue(AppRun.idleUntil(() -> {
            try {
                return follows(me, teacherId);
            } catch (Exception e) {
                return false;
            }
        }));
    }

    /** Following twice is refused; unfollowing a teacher not followed is refused; a student cannot be followed. */
    @Test
    public void t7_followRules() throws Exception {
        String teacherId = login(certifiedTeacher()).get("login");
        Map<String, String> me = login(AppRun.register("STUDENT", 7));
        Map<String, String> other = login(AppRun.register("STUDENT", 7));
        Map<String, String> f = new HashMap<>(me);
        f.put("teacher_id", teacherId);
        assertEquals(0, send(500004, f).getInt("code"));
        // Code 1 marks a refused request: this follow is a duplicate.
        assertEquals(1, send(500004, f).getInt("code"));
        assertEquals(0, send(500005, f).getInt("code"));
        // The second unfollow is refused because the follow was already removed.
        assertEquals(1, send(500005, f).getInt("code"));
        // Another student's user id is used as the teacher, and that follow is refused.
        f.put("teacher_id", other.get("login"));
        assertEquals(1, send(500004, f).getInt("code"));
    }

    /** T8: with the app logged in, the deep link tutor_list opens the teacher list, which shows each teacher of its ids. */
    @Test
    public void t8_deepLinkTeacherList() throws Exception {
        String a = certifiedTeacher();
        String b = certifiedTeacher();
        AppRun.saveLogin(AppRun.register("STUDENT", 7));
        AppRun.launch();
        // The ids are both teachers' user ids joined by a comma.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), AppJumpActivity.class).putExtra("type", 2)
                .putExtra("args", new JSONObject().put("action", "tutor_list")
                        .put("ids", login(a).get("login") + "," + login(b).get("login")).toString());
        Activity list = AppRun.follow(AppRun.start(AppJumpActivity.class.getName(), link));
        // On failure, the message names the activity that actually opened.
        assertTrue(String.valueOf(list), list instanceof TeacherListActivity);
        assertTrue(shows(list, nameOf(a)));
        assertTrue(shows(list, nameOf(b)));
    }

    /** T10: 我的 › 我的辅导 lists the student's finished session with its teacher. */
    @Test
    public void t10_studentCoachHistory() throws Exception {
        String teacherPhone = certifiedTeacher();
        String studentPhone = AppRun.register("STUDENT", 7);
        coached(login(studentPhone), login(teacherPhone).get("login"), "d" + System.nanoTime());
        AppRun.saveLogin(studentPhone);
        Activity main = AppRun.launch();

        Activity history = click(main, tab(main, 2).findViewById(R.id.tv_my_coach));
        assertTrue(history instanceof StudentCoachHistoryActivity);
        assertTrue(shows(history, nameOf(teacherPhone)));
    }

    /** T11: teacher home › 辅导记录 lists the session with its student. */
    @Test
    public void t11_teacherCoachHistory() throws Exception {
        String teacherPhone = certifiedTeacher();
        String studentPhone = AppRun.register("STUDENT", 7);
        coached(login(studentPhone), login(teacherPhone).get("login"), "d" + System.nanoTime());
        // Granted before launch so the teacher home opens without a storage prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppRun.saveLogin(teacherPhone);
        Activity main = AppRun.launch();

        Activity history = click(main, main.findViewById(R.id.tv_coach_history));
        assertTrue(history instanceof TeacherCoachHistoryActivity);
        assertTrue(shows(history, nameOf(studentPhone)));
    }
}
