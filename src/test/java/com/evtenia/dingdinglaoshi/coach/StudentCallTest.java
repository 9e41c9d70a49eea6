/*
 * Drives the student side of a coaching call: setup logs in a certified teacher, reports it
 * waiting through request 120002, registers a student who follows that teacher with 500004, grants
 * permissions and launches the app as the student. Tests reach the followed teachers' list through
 * the 我的 tab and press its 辅导 button, while NimPeer plays the teacher by answering the call or
 * leaving it unanswered. Conference records are then read back as the teacher, and teacherStatus
 * lets a test change the teacher's status between the list loading and the press.
 */
package com.evtenia.dingdinglaoshi.coach;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.evtenia.dingdinglaoshi.AppRun;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.Ui;
import com.evtenia.dingdinglaoshi.ui.coach.CoachActivity;
import com.evtenia.dingdinglaoshi.ui.coach.CoachEvaluateActivity;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.MyPalette;
import com.evtenia.dingdinglaoshi.view.SimpleRatingBar;
import com.netease.nimlib.sdk.NimPeer;
import com.netease.nimlib.sdk.NimService;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static com.evtenia.dingdinglaoshi.Ui.blank;
import static com.evtenia.dingdinglaoshi.Ui.draw;
import static com.evtenia.dingdinglaoshi.AppRun.login;
import static com.evtenia.dingdinglaoshi.Ui.nextStarted;
import static com.evtenia.dingdinglaoshi.AppRun.send;
import static com.evtenia.dingdinglaoshi.coach.CoachJobsTest.sentType;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One-to-one coaching, student side (C7-C10): from the followed teachers' list the student calls a
 * certified teacher (the NIM stand-in's other party answers), shares the board, ends the call and
 * rates the teacher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StudentCallTest {

    /**
     * Login parameters of the teacher; they form the base for requests the teacher's own app would
     * send and for reading conference records.
     */
    private Map<String, String> teacher;
    /**
     * Read from the app's prefs after launch, so it matches the login the app uses.
     */
    private Map<String, String> student;
    /**
     * Main screen from setup; its tabs lead to the teacher list.
     */
    private Activity main;

    /** The teacher's own app reports its status (120002). */
    private void teacherStatus(int status) throws Exception {
        // Copies the teacher's params so the field itself is unchanged; request 120002 must answer
        // with code 0.
        Map<String, String> form = new HashMap<>(teacher);
        form.put("teacher_id", teacher.get("login"));
        form.put("conference_status", String.valueOf(status));
        assertEquals(0, send(120002, form).getInt("code"));
    }

    @Before
    public void studentFollowingCertifiedTeacher() throws Exception {
        // The teacher is set waiting before the student follows, so the list first shows an idle
        // teacher.
        teacher = login(AppRun.certifiedTeacher());
        teacherStatus(1);
        String phone = AppRun.register("STUDENT", 7);
        Map<String, String> follow = login(phone);
        follow.put("teacher_id", teacher.get("login"));
        assertEquals(0, send(500004, follow).getInt("code"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // The student's login is saved only after following, so the launched app runs as the
        // student.
        AppRun.saveLogin(phone);
        main = AppRun.launch();
        student = UserPrefs.getInstance().getLoginParams();
    }

    /**
     * Depth-first search in child index order that returns the first view with the id that is also
     * shown, or null when there is none; isShown also checks ancestors, so matches inside hidden
     * parents are passed over.
     */
    private static View find(View root, int id) {
        if (root.getId() == id && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Main › 我的 › 我的老师: the followed teachers' list, loaded. */
    private Activity myTeachers() {
        // 我的 tab (its indicator view is not in the tab widget here; the tap's own call)
        ((TabHost) main.findViewById(R.id.tab_host)).setCurrentTab(2);
        AppRun.idle(500);
        Ui.tap(main.findViewById(R.id.tv_my_teacher));
        Activity list = AppRun.follow(main);
        // Waits until a shown 辅导 button exists, which means the followed teachers have loaded.
        AppRun.idleUntil(() -> find(list.findViewById(R.id.recycler_view), R.id.tv_coach) != null);
        return list;
    }

    /** The list's 辅导 button of the teacher; returns the activity that opens. */
    private static Activity pressCoach(Activity list) {
        // Takes the first shown 辅导 button, which belongs to the one teacher followed in setup.
        Ui.tap(find(list.findViewById(R.id.recycler_view), R.id.tv_coach));
        AppRun.idle(1500);
        // Returns whatever the list started; callers check its type to see whether a call, a
        // rating or nothing opened.
        return AppRun.follow(list);
    }

    private Activity pressCoach() {
        return pressCoach(myTeachers());
    }

    /** C7 + C8: an idle teacher is dialled with the student's card; the answer starts the talk and the conference (200000). */
    @Test
    public void c7_c8_studentCallsIdleTeacherWhoAnswers() throws Exception {
        Activity call = pressCoach();
        assertTrue(call instanceof CoachActivity);
        // currentChatId is the call the app just placed, and "calling" means it has not yet been
        // answered.
        long chatId = NimService.currentChatId();
        assertEquals("calling", NimPeer.callState(chatId));

        NimPeer.answerCall(chatId, AVChatEventType.CALLEE_ACK_AGREE);
        AppRun.idle(1500);
        JSONArray conferences = send(200002, teacher).getJSONArray("conference");
        assertEquals(1, conferences.length());
        assertEquals(student.get("login"), conferences.getJSONObject(0).getString("student_id"));
        // The conference is tied to the drawing id the app stored in prefs for this call.
        assertEquals(UserPrefs.getInstance().getDrawingId(), conferences.getJSONObject(0).getString("drawing_id"));
    }

    /** C7: a teacher gone offline since the list showed, or busy, is not dialled. */
    @Test
    public void c7_busyOrOfflineTeacherIsNotCalled() throws Exception {
        Activity list = myTeachers();
        // The teacher goes offline after the list has loaded, so the app must check the status
        // again when the button is pressed.
        teacherStatus(0);
        assertFalse(pressCoach(list) instanceof CoachActivity);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.teacher_offline), ShadowToast.getTextOfLatestToast());
        // The list is closed and reloaded so the busy case starts from a fresh list.
        list.finish();
        teacherStatus(2);
        list = myTeachers();
        Ui.tap(find(list.findViewById(R.id.recycler_view), R.id.tv_coach));
        AppRun.idle(1500);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.teacher_busy), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(list));
        // A chat id of 0 shows that no call was placed in either case.
        assertEquals(0, NimService.currentChatId());
    }

    /** No answer within 60 s: the call is reported (200007) and the screen closes. */
    @Test
    public void c8_unansweredCallIsReportedAfterSixtySeconds() throws Exception {
        Activity call = pressCoach();
        // Moves the main looper's clock past the 60 s limit without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        AppRun.idle(1000);
        assertTrue(call.isFinishing());
        assertEquals("对方未接听", ShadowToast.getTextOfLatestToast());
        JSONObject c = send(200002, teacher).getJSONArray("conference").getJSONObject(0);
        // conference_status -1 is how the unanswered call is recorded.
        assertEquals(-1, c.getInt("conference_status"));
    }

    /** C9: the student's stroke reaches the server with signal 120; the teacher's stroke arrives the same way. */
    @Test
    public void c9_studentBoardSharedWithTeacher() throws Exception {
        Activity call = pressCoach();
        NimPeer.answerCall(NimService.currentChatId(), AVChatEventType.CALLEE_ACK_AGREE);
        AppRun.idle(1500);
        String drawingId = UserPrefs.getInstance().getDrawingId();
        MyPalette palette = call.findViewById(R.id.mypalette);
        draw(palette, 30, 30, 90, 120);
        AppRun.idle(1500);
        Map<String, String> get = new HashMap<>(teacher);
        get.put("drawing_id", drawingId);
        get.put("page_id", "1");
        get.put("paint_id", "0");
        JSONArray paints = send(400002, get).getJSONArray("paint");
        assertEquals(1, paints.length());
        assertTrue(sentType(teacher.get("login"), 120));

        // The board is cleared locally, so only a reload from the server can draw the stroke
        // again.
        palette.clearAll();
        assertTrue(blank(palette));
        // The teacher's stroke reuses the student's stroke data under the teacher's id, and the
        // 120 message that follows prompts the student's board to fetch it.
        Map<String, String> paint = new HashMap<>(teacher);
        paint.put("drawing_id", drawingId);
        paint.put("page_id", "1");
        paint.put("user_id", teacher.get("login"));
        paint.put("paint", paints.getJSONObject(0).getString("paint"));
        assertEquals(0, send(400001, paint).getInt("code"));
        Thread.sleep(1100); // past the one-request-a-second throttle, which reads the wall clock
        NimPeer.receiveText(teacher.get("login"), SessionTypeEnum.P2P,
                new JSONObject().put("im_type", "1").put("type", 120).put("message", "120")
                        .put("drawing_id", drawingId).put("page", 1).toString());
        AppRun.idle(2500);
        assertFalse(blank(palette));
    }

    /** C10: ending the talk opens the rating; stars and an option are sent (200001) and it closes; the session is no longer unscored. */
    @Test
    public void c10_studentEndsCallAndRatesTeacher() throws Exception {
        Activity call = pressCoach();
        NimPeer.answerCall(NimService.currentChatId(), AVChatEventType.CALLEE_ACK_AGREE);
        AppRun.idle(1500);
        // Ending needs the close button and then the confirm in its dialog.
        Ui.tap(call.findViewById(R.id.tv_close));
        Dialog end = ShadowDialog.getLatestDialog();
        Ui.tap(end.findViewById(R.id.confirm));
        AppRun.idle(500);
        Intent rate = nextStarted(call);
        assertNotNull(rate);
        assertEquals(CoachEvaluateActivity.class.getName(), rate.getComponent().getClassName());
        // The call screen closes as the rating screen is started.
        assertTrue(call.isFinishing());

        Activity evaluate = AppRun.start(rate.getComponent().getClassName(), rate);
        // Submitting with no stars or option set leaves the rating screen open.
        Ui.tap(evaluate.findViewById(R.id.submit));
        AppRun.idle(500);
        assertFalse(evaluate.isFinishing());
        ((SimpleRatingBar) evaluate.findViewById(R.id.rating_bar)).setRating(4);
        Ui.tap(evaluate.findViewById(R.id.rb_satisfy));
        Ui.tap(evaluate.findViewById(R.id.submit));
        AppRun.idleUntil(evaluate::isFinishing);
        assertTrue(evaluate.isFinishing());
        // Request 200004 lists the student's sessions still waiting for a rating, so an empty list
        // means this one was scored.
        assertEquals(0, send(200004, student).getJSONArray("conference").length());
        // The four stars set on the bar are stored as "star" on the teacher's conference.
        assertEquals(4, send(200002, teacher).getJSONArray("conference").getJSONObject(0).getInt("star"));
    }

    /** C7: an unscored session sends the student to rate it instead of calling. */
    @Test
    public void c7_unscoredSessionLeadsToRating() throws Exception {
        // A conference opened directly with request 200000 and never rated, so it stays unscored.
        Map<String, String> conf = new HashMap<>(student);
        conf.put("teacher_id", teacher.get("login"));
        conf.put("drawing_id", "old" + System.nanoTime());
        assertEquals(0, send(200000, conf).getInt("code"));
        // Pressing 辅导 opens the rating for that old session instead of placing a call.
        Activity next = pressCoach();
        assertTrue(next instanceof CoachEvaluateActivity);
        assertEquals(conf.get("drawing_id"), next.getIntent().getStringExtra("drawing_id"));
    }
}
