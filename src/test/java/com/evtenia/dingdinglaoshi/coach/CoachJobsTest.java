/*
 * Drives the teacher side of a coaching call under Robolectric, starting each test from
 * certifiedTeacherAtHome, which logs in a student, saves a certified teacher's login and launches
 * the main screen with storage, audio and camera permissions already granted. The helpers build on
 * each other: ringing opens the online screen and delivers an incoming call into that same
 * instance, and answered taps answer and then opens the conference from the student's side with
 * request 200000. Results are checked three ways: through server requests made with send, through
 * NimPeer's record of call states and sent messages, and through the views on screen. The fields
 * are reset before every test, and chatId is set by ringing for the assertions that follow it.
 */
package com.evtenia.dingdinglaoshi.coach;

import static com.evtenia.dingdinglaoshi.AppRun.certifiedTeacher;
import static com.evtenia.dingdinglaoshi.AppRun.login;
import static com.evtenia.dingdinglaoshi.AppRun.send;
import static com.evtenia.dingdinglaoshi.Ui.blank;
import static com.evtenia.dingdinglaoshi.Ui.dialogText;
import static com.evtenia.dingdinglaoshi.Ui.draw;
import static com.evtenia.dingdinglaoshi.Ui.nextStarted;
import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.AppRun;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.Ui;
import com.evtenia.dingdinglaoshi.ui.coach.TeacherCoachActivity;
import com.evtenia.dingdinglaoshi.ui.coach.TeacherCoachEvaluateActivity;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.MyPalette;
import com.netease.nimlib.sdk.NimPeer;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One-to-one coaching, teacher side (C1-C6): a certified teacher goes online from the home tab, a
 * student's call (the NIM stand-in's other party) reaches the screen through MyApplication's
 * incoming-call observer, the whiteboard is shared, the call ends, its recording is uploaded and
 * the teacher rates the student.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoachJobsTest {

    /**
     * Login parameters of the student, used as the base form for requests made on the student's
     * behalf and as the caller's id.
     */
    private Map<String, String> student;
    /**
     * Read from the app's own prefs after launch, so its "login" entry is the same teacher id the
     * app itself reports.
     */
    private Map<String, String> teacher;
    /**
     * Main screen from setup; tests tap its coach entry and read the intents it starts.
     */
    private Activity main;
    /**
     * Chat id of the call created in ringing; it keeps Java's default of zero until ringing runs.
     */
    private long chatId;

    /**
     * Copies the viewer's params so the caller's map is not altered, adds the teacher id, and
     * returns conference_status from the "teacher" object of the request 500003 reply; the tests
     * read 0, 1 and 2 as offline, waiting and busy.
     */
    static int teacherStatus(Map<String, String> viewer, String teacherId) throws Exception {
        Map<String, String> form = new HashMap<>(viewer);
        form.put("teacher_id", teacherId);
        return send(500003, form).getJSONObject("teacher").getInt("conference_status");
    }

    /**
     * Builds the activity class named by the intent's explicit component and runs it through
     * setup, then idles 1.5 s for its startup work. The controller is returned, not just the
     * activity, so a later intent can reach the same instance through newIntent.
     */
    static ActivityController<? extends Activity> startKept(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        AppRun.idle(1500);
        return controller;
    }

    /**
     * Only JSON bodies are parsed: content that is null or does not start with "{" is skipped, so
     * plain text messages cannot throw. A body without "type" reads as -1, which never equals the
     * signal numbers 120 or 121 the tests ask for.
     */
    static boolean sentType(String peer, int type) throws Exception {
        for (IMMessage m : NimPeer.sentMessages()) {
            if (peer.equals(m.getSessionId()) && m.getContent() != null && m.getContent().startsWith("{")
                    && new JSONObject(m.getContent()).optInt("type", -1) == type) {
                return true;
            }
        }
        return false;
    }

    @Before
    public void certifiedTeacherAtHome() throws Exception {
        // The student is logged in first and only the teacher's login is saved, so the launched
        // app runs as the teacher.
        student = login(AppRun.register("STUDENT", 7));
        String phone = certifiedTeacher();
        AppRun.saveLogin(phone);
        // Granted before launch so the app finds them already held when the call screens start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        main = AppRun.launch();
        teacher = UserPrefs.getInstance().getLoginParams();
    }

    /** Teacher home tab › 辅导: online (status 1) with the tip; 下线 confirmed: offline (0) and the screen closes. */
    @Test
    public void c1_teacherGoesOnlineThenOffline() throws Exception {
        Ui.tap(main.findViewById(R.id.tv_coach));
        Activity coach = AppRun.follow(main);
        assertTrue(coach instanceof TeacherCoachActivity);
        // Nothing in the test reports the status, so the coach screen's own start must have set it
        // to 1; the query is made as the student.
        assertEquals(1, teacherStatus(student, teacher.get("login")));
        assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains("您已处于上线状态"));

        Ui.tap(coach.findViewById(R.id.tv_close));
        Dialog offline = ShadowDialog.getLatestDialog();
        assertTrue(dialogText(offline).contains("下线"));
        Ui.tap(offline.findViewById(R.id.confirm));
        // Waits on finishing instead of a fixed idle, and the status is read only after that, once
        // the screen has closed.
        AppRun.idleUntil(coach::isFinishing);
        assertTrue(coach.isFinishing());
        assertEquals(0, teacherStatus(student, teacher.get("login")));
    }

    /** The online screen and a student's incoming call delivered to it (SINGLE_TOP: onNewIntent). */
    private ActivityController<? extends Activity> ringing(String drawingId) throws Exception {
        Ui.tap(main.findViewById(R.id.tv_coach));
        // startKept rather than AppRun.follow, so the same instance can later receive the call
        // through onNewIntent.
        ActivityController<? extends Activity> controller = startKept(nextStarted(main));
        // Caller details sent with the call; drawing_id ties the call to the board page that later
        // tests query from the server.
        JSONObject info = new JSONObject().put("id", student.get("login")).put("name", "小明")
                .put("grade", "7").put("drawing_id", drawingId);
        // The student rings the teacher; chatId is kept so callState and hangUp can address this
        // call.
        chatId = NimPeer.incomingCall(student.get("login"), info.toString()).getChatId();
        AppRun.idle(200);
        // Robolectric only records the start, so the call intent is read back and delivered by
        // hand to the kept controller.
        Intent call = nextStarted(controller.get());
        assertNotNull(call);
        controller.newIntent(call);
        AppRun.idle(1500);
        return controller;
    }

    /** Answered, and the student's app opened the conference (200000) as it does on the answer. */
    private Activity answered(String drawingId) throws Exception {
        Activity coach = ringing(drawingId).get();
        Ui.tap(coach.findViewById(R.id.answer));
        // Built on the student's params because the conference is opened as the student's app
        // would open it after the answer.
        Map<String, String> conf = new HashMap<>(student);
        conf.put("teacher_id", teacher.get("login"));
        conf.put("drawing_id", drawingId);
        conf.put("calling_time", "2026-01-01 10:00:00");
        conf.put("answer_time", "2026-01-01 10:00:05");
        conf.put("subject", "2");
        conf.put("is_appointment", "0");
        // The tests treat code 0 as an accepted request.
        assertEquals(0, send(200000, conf).getInt("code"));
        AppRun.idle(1500);
        return coach;
    }

    /** C2: the call shows the student with the refusal countdown, status 2 (busy); answering makes the call active. */
    @Test
    public void c2_teacherReceivesAndAnswersCall() throws Exception {
        Activity coach = ringing("d" + System.nanoTime()).get();
        assertEquals(View.VISIBLE, coach.findViewById(R.id.wait_view).getVisibility());
        assertTrue(((TextView) coach.findViewById(R.id.tv_name)).getText().toString().contains("小明"));
        // Ringing alone, before any answer, already reports the teacher as busy.
        assertEquals(2, teacherStatus(student, teacher.get("login")));

        Ui.tap(coach.findViewById(R.id.answer));
        AppRun.idle(1000);
        // NimPeer reports "active" once the answer has reached the call.
        assertEquals("active", NimPeer.callState(chatId));
        assertEquals(View.GONE, coach.findViewById(R.id.wait_view).getVisibility());
    }

    /** Refusing ends the call and puts the teacher back to waiting (status 1). */
    @Test
    public void c2_refusedCallEndsAndTeacherWaitsAgain() throws Exception {
        Activity coach = ringing("d" + System.nanoTime()).get();
        Ui.tap(coach.findViewById(R.id.answer_refuse));
        AppRun.idle(1000);
        assertEquals("ended", NimPeer.callState(chatId));
        assertEquals(1, teacherStatus(student, teacher.get("login")));
        // The screen stays open after the refusal so the teacher can take the next call.
        assertFalse(coach.isFinishing());
    }

    /** A second call while one is held is refused with control command 9 and opens nothing. */
    @Test
    public void c2_incomingCallWhileChattingIsRejected() throws Exception {
        Activity coach = answered("d" + System.nanoTime());
        // A second caller with a payload that holds only a drawing id arrives while the first call
        // is held.
        long second = NimPeer.incomingCall("someone-else", "{\"drawing_id\":\"x\"}").getChatId();
        AppRun.idle(200);
        assertTrue(NimPeer.controlCommands(second).contains((byte) 9));
        // No intent started by the coach screen shows the second call opened nothing.
        assertNull(nextStarted(coach));
    }

    /** C3: a stroke drawn goes to the server (400001) with signal 120; the student's stroke arrives by 120 and the server. */
    @Test
    public void c3_strokesSharedBothWays() throws Exception {
        String drawingId = "d" + System.nanoTime();
        Activity coach = answered(drawingId);
        MyPalette palette = coach.findViewById(R.id.mypalette);
        // One stroke through three points, (20,20), (80,90) and (140,160).
        draw(palette, 20, 20, 80, 90, 140, 160);
        AppRun.idle(1500);
        // Reads page 1 from its first stroke (paint_id 0) as the student; exactly one stroke,
        // owned by the teacher, shows the drawing reached the server.
        Map<String, String> get = new HashMap<>(student);
        get.put("drawing_id", drawingId);
        get.put("page_id", "1");
        get.put("paint_id", "0");
        get.put("user_id", student.get("login"));
        JSONArray paints = send(400002, get).getJSONArray("paint");
        assertEquals(1, paints.length());
        assertEquals(teacher.get("login"), paints.getJSONObject(0).getString("user_id"));
        assertTrue(sentType(student.get("login"), 120));

        // The teacher undoes the stroke; the student's own stroke arrives.
        Ui.tap(coach.findViewById(R.id.iv_revert));
        AppRun.idle(1500);
        // The undo removes the stroke on the server too, not only on the board.
        assertEquals(0, send(400002, get).getJSONArray("paint").length());
        assertTrue(blank(palette));
        // The student's stroke reuses the teacher's stroke data under the student's id; the 120
        // message that follows makes the teacher's board fetch it from the server.
        Map<String, String> paint = new HashMap<>(student);
        paint.put("drawing_id", drawingId);
        paint.put("page_id", "1");
        paint.put("user_id", student.get("login"));
        paint.put("paint", paints.getJSONObject(0).getString("paint"));
        assertEquals(0, send(400001, paint).getInt("code"));
        Thread.sleep(1100); // past the one-request-a-second throttle, which reads the wall clock
        NimPeer.receiveText(student.get("login"), SessionTypeEnum.P2P,
                new JSONObject().put("im_type", "1").put("type", 120).put("message", "120")
                        .put("drawing_id", drawingId).put("page", 1).toString());
        // Longer idle because the board is redrawn only after a server fetch started by the
        // signal.
        AppRun.idle(2500);
        assertFalse(blank(palette));

        // Next page: both boards follow (400003 and signal 121).
        Ui.tap(coach.findViewById(R.id.iv_next_page));
        AppRun.idle(1500);
        // Pages count from 1, so one next-page tap gives page 2, which is empty.
        assertEquals(2, palette.getCurPage());
        assertTrue(blank(palette));
        Map<String, String> page = new HashMap<>(student);
        page.put("drawing_id", drawingId);
        // The server's current page for this drawing moved to 2 as well.
        assertEquals(2, send(400003, page).getInt("page_id"));
        assertTrue(sentType(student.get("login"), 121));
    }

    /** C5 + C6: the student hangs up; the recording is uploaded and linked before the rating, which puts the teacher back online. */
    @Test
    public void c5_c6_hangUpUploadsRecordingThenTeacherRates() throws Exception {
        String drawingId = "d" + System.nanoTime();
        Activity coach = answered(drawingId);
        // Lets the call run eight seconds before the student hangs up.
        AppRun.idle(8000);
        NimPeer.hangUp(chatId);
        // Holds the next started intent; it stays null until the rating screen is started.
        Intent[] next = new Intent[1];
        // The upload runs on worker threads in real time.
        for (long deadline = System.currentTimeMillis() + 60000; next[0] == null && System.currentTimeMillis() < deadline; ) {
            AppRun.idle(100);
            next[0] = nextStarted(coach);
        }
        // Fails when no screen was started within the 60 s wall-clock deadline.
        assertNotNull(next[0]);
        assertEquals(TeacherCoachEvaluateActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(drawingId, next[0].getStringExtra("drawing_id"));
        // The first conference in the teacher's list carries this drawing id and a non-empty
        // recording url, so the upload was linked before the rating screen opened.
        JSONObject conference = send(200002, teacher).getJSONArray("conference").getJSONObject(0);
        assertEquals(drawingId, conference.getString("drawing_id"));
        assertFalse(conference.getString("lessonaudio_url").isEmpty());

        Activity evaluate = AppRun.start(next[0].getComponent().getClassName(), next[0]);
        SeekBar score = evaluate.findViewById(R.id.seekbar);
        // The seek bar's progress is the score sent on submit.
        score.setProgress(8);
        Ui.tap(evaluate.findViewById(R.id.submit));
        AppRun.idleUntil(evaluate::isFinishing);
        assertTrue(evaluate.isFinishing());
        // After submitting, the rating screen starts the online screen again.
        Intent back = nextStarted(evaluate);
        assertEquals(TeacherCoachActivity.class.getName(), back.getComponent().getClassName());
        conference = send(200002, teacher).getJSONArray("conference").getJSONObject(0);
        // The progress of 8 set above is stored as student_score.
        assertEquals(8, conference.getInt("student_score"));
    }

    /** A one-page PDF in QQ's received-files folder, as the document picker finds it. */
    static java.io.File qqDocument(String name) throws Exception {
        // A folder under external storage; mkdirs leaves an existing folder as it is.
        java.io.File dir = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "tencent/QQfile_recv");
        dir.mkdirs();
        java.io.File pdf = new java.io.File(dir, name);
        // Files.write replaces any file of the same name, so repeated calls leave one copy.
        java.nio.file.Files.write(pdf.toPath(), ("%PDF-1.1\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
                + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\n"
                + "trailer<</Root 1 0 R>>\n%%EOF\n").getBytes("US-ASCII"));
        return pdf;
    }

    /** C11 from C4: 上传 › QQ/微信 lists the folder's documents; the one picked comes back as "result" and becomes a new page (400012-400014, 400013, 400003). */
    @Test
    public void c4_c11_pickedDocumentBecomesNewBoardPage() throws Exception {
        // Written before the call so the picker finds it when it lists the folder.
        qqDocument("讲义.pdf");
        String drawingId = "d" + System.nanoTime();
        Activity coach = answered(drawingId);
        Ui.tap(coach.findViewById(R.id.iv_image_upload));
        Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_from_tencent));
        // The picker is started for a result; request code 35 is what the returned result is
        // matched against.
        org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(coach).getNextStartedActivityForResult();
        assertEquals(35, forResult.requestCode);
        Intent pick = forResult.intent;
        // Robolectric only records the start, so the picker is started by hand from the recorded
        // intent.
        Activity picker = AppRun.start(pick.getComponent().getClassName(), pick);
        android.support.v7.widget.RecyclerView list = picker.findViewById(R.id.recycler_view);
        // Confirming with nothing selected leaves the picker open.
        Ui.tap(picker.findViewById(R.id.title_right));
        assertFalse(picker.isFinishing());
        assertEquals(1, list.getAdapter().getItemCount());
        // Measured and laid out by hand at 480 by 800 so the row exists as a child view to tap.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        Ui.tap(list.getChildAt(0));
        Ui.tap(picker.findViewById(R.id.title_right));
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("讲义.pdf", ((com.evtenia.dingdinglaoshi.bean.Document) result.getSerializableExtra("result")).getName());

        // Hands the picker's result back to the coach screen as if the picker had returned.
        shadowOf(coach).receiveResult(pick, Activity.RESULT_OK, result);
        MyPalette palette = coach.findViewById(R.id.mypalette);
        // The board reaches page 2 only after the document has been turned into a page, so the
        // test waits for that.
        AppRun.idleUntil(() -> palette.getCurPage() == 2);
        assertEquals(2, palette.getCurPage());
        Map<String, String> page = new HashMap<>(student);
        page.put("drawing_id", drawingId);
        assertEquals(2, send(400003, page).getInt("page_id"));
        page.put("page_id", "2");
        page.put("paint_id", "0");
        // Page 2's data, read from its first stroke, holds a non-empty image url for the document.
        assertFalse(send(400002, page).getJSONObject("image").optString("imgurl").isEmpty());
    }
}
