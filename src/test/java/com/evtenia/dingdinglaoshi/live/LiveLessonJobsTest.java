package com.evtenia.dingdinglaoshi.live;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.AppRun;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.Ui;
import com.evtenia.dingdinglaoshi.bean.OutlineInfo;
import com.evtenia.dingdinglaoshi.database.CourseDetailDao;
import com.evtenia.dingdinglaoshi.database.CourseOutlineDao;
import com.evtenia.dingdinglaoshi.ui.coach.LiveActivity;
import com.evtenia.dingdinglaoshi.ui.coach.LiveEvaluateActivity;
import com.evtenia.dingdinglaoshi.ui.coach.TeacherLiveActivity;
import com.evtenia.dingdinglaoshi.ui.coach.TeacherLiveEvaluateActivity;
import com.evtenia.dingdinglaoshi.ui.replay.ReplayActivity;
import com.evtenia.dingdinglaoshi.utils.MediaPlayUtils;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static com.evtenia.dingdinglaoshi.live.LiveRun.course;
import static com.evtenia.dingdinglaoshi.AppRun.login;
import static com.evtenia.dingdinglaoshi.live.LiveRun.newCourse;
import static com.evtenia.dingdinglaoshi.live.LiveRun.open;
import static com.evtenia.dingdinglaoshi.AppRun.send;
import static com.evtenia.dingdinglaoshi.live.LiveRun.shows;
import static com.evtenia.dingdinglaoshi.live.LiveRun.tapRow;
import static com.evtenia.dingdinglaoshi.Ui.blank;
import static com.evtenia.dingdinglaoshi.Ui.dialogText;
import static com.evtenia.dingdinglaoshi.Ui.draw;
import static com.evtenia.dingdinglaoshi.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Live lessons (L19-L30): the teacher starts, teaches and ends a lesson of their course; the
 * student joins it from the bought course. The other side is the NIM stand-in's NimPeer and the
 * other user's own requests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveLessonJobsTest {

    private String teacherPhone;
    private String studentPhone;
    private Map<String, String> teacher;
    private Map<String, String> student;
    private int courseId;
    private String lessonId;
    private String title;

    @Before
    public void courseWithEnrolledStudent() throws Exception {
        teacherPhone = AppRun.certifiedTeacher();
        teacher = login(teacherPhone);
        title = "直播课" + System.nanoTime() % 1000000;
        courseId = newCourse(teacher, title, "0.00", "第一课", "第二课");
        lessonId = course(teacher, courseId).getJSONArray("singles").getJSONObject(0).getString("id");
        studentPhone = AppRun.register("STUDENT", 7);
        student = login(studentPhone);
        Map<String, String> enrol = new HashMap<>(student);
        enrol.put("lesson_group_id", "" + courseId);
        enrol.put("is_live", "1");
        assertEquals(0, send(300027, enrol).getInt("code"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    static boolean sent(String session, int type) throws Exception {
        for (IMMessage m : NimPeer.sentMessages()) {
            if (session.equals(m.getSessionId()) && m.getContent() != null && m.getContent().startsWith("{")
                    && new JSONObject(m.getContent()).optInt("type", -1) == type) {
                return true;
            }
        }
        return false;
    }

    private JSONObject lesson(Map<String, String> viewer) throws Exception {
        return course(viewer, courseId).getJSONArray("singles").getJSONObject(0);
    }

    private int paints(int page) throws Exception {
        Map<String, String> form = new HashMap<>(teacher);
        form.put("drawing_id", courseId + "_" + lessonId);
        form.put("page_id", "" + page);
        form.put("paint_id", "0");
        return send(400002, form).getJSONArray("paint").length();
    }

    /** Teacher › 课程 › the course › 开始授课: the live screen with its tip; 授课 starts the class. */
    private Activity teacherInClass() throws Exception {
        Activity live = teacherOnLiveScreen();
        Ui.tap(live.findViewById(R.id.start_live));
        AppRun.idleUntil(() -> NimPeer.roomMembers(lessonId) != null);
        AppRun.idle(1000);
        return live;
    }

    /** The user's start › 课程 › the course › the button: the screen it opens. */
    private Activity fromCourse(String phone, String button) throws Exception {
        AppRun.saveLogin(phone);
        Activity main = CourseJobsTest.courseTab(AppRun.launch());
        tapRow(main, title);
        Activity detail = open(main);
        Ui.tap(shows(detail, button));
        return open(detail);
    }

    private Activity teacherOnLiveScreen() throws Exception {
        Activity live = fromCourse(teacherPhone, "开始授课");
        assertTrue(live instanceof TeacherLiveActivity);
        assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains("您现在可以上传课程资料"));
        return live;
    }

    /** L19: before class the teacher puts a document (picked from the system) on the board: converted, its page image set (400012-400013). */
    @Test
    public void l19_teacherPreparesBoardWithDocument() throws Exception {
        Activity live = teacherOnLiveScreen();
        Ui.pickDocument(live);
        AppRun.idle(4000); // upload, convert, then the page set (asking for a page earlier would make it)
        assertEquals(1, pageImages());
    }

    private int pageImages() {
        int images = 0;
        try {
            for (int page = 0; page < 8; page++) {
                Map<String, String> form = new HashMap<>(teacher);
                form.put("drawing_id", courseId + "_" + lessonId);
                form.put("page_id", "" + page);
                form.put("paint_id", "0");
                images += send(400002, form).isNull("image") ? 0 : 1;
            }
        } catch (Exception e) {
            return -1;
        }
        return images;
    }

    /**
     * L19-L22: the class starts (AV room named by the lesson, team, 300024, intro chat); a student
     * joining the room is added to the team and counted; a stroke reaches the server; the join
     * notice and a pen request list the student, and tapping them grants the pen (type 7).
     */
    @Test
    public void l19_l20_l21_l22_teacherStartsClassTeachesAndGrantsPen() throws Exception {
        Activity live = teacherInClass();
        JSONObject started = lesson(teacher);
        assertEquals(1, started.getInt("status"));
        String teamId = started.getString("meeting_id");
        assertTrue(NimPeer.roomMembers(lessonId).contains(teacher.get("login")));
        assertTrue(sent(teamId, 50));

        String studentId = student.get("login");
        NimPeer.joinRoom(lessonId, studentId);
        AppRun.idle(300);
        assertTrue(NimPeer.teamMembers(teamId).contains(studentId));
        assertTrue(((TextView) live.findViewById(R.id.tv_count)).getText().toString().contains("1"));

        MyPalette palette = live.findViewById(R.id.mypalette);
        draw(palette, 100, 100, 200, 150, 300, 200);
        AppRun.idleUntil(() -> {
            try {
                return paints(palette.getCurPage()) > 0;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(1, paints(palette.getCurPage()));

        NimPeer.receiveText(studentId, SessionTypeEnum.P2P, new JSONObject().put("id", studentId).put("name", "小红")
                .put("grade", "7").put("im_type", "2").put("type", 100).toString());
        NimPeer.receiveText(studentId, SessionTypeEnum.P2P, new JSONObject().put("type", 5).put("fromid", studentId).toString());
        AppRun.idle(300);
        Ui.tap(live.findViewById(R.id.iv_pen_apply));
        AppRun.idle(300);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Ui.tap(text(popup.getContentView(), "小红"));
        AppRun.idle(300);
        assertTrue(sent(teamId, 7));
    }

    /**
     * L21: a page turned to shows its strokes, also those stored before the last stroke seen on
     * the page left (the board asks for strokes newer than the last one it has of that page).
     */
    @Test
    public void l21_teacherTurnsToPageWithEarlierStrokes() throws Exception {
        Activity live = teacherInClass();
        String teamId = lesson(teacher).getString("meeting_id");
        for (int page : new int[]{2, 1}) { // page 2's stroke gets the lower id
            Map<String, String> paint = new HashMap<>(teacher);
            paint.put("drawing_id", courseId + "_" + lessonId);
            paint.put("page_id", "" + page);
            paint.put("user_id", teacher.get("login"));
            paint.put("paint", "{\"sendTime\":\"1\",\"lineWidth\":4,\"lineColor\":-65536,\"lineData\":[{\"x\":10,\"y\":10},{\"x\":200,\"y\":200}]}");
            assertEquals(0, send(400001, paint).getInt("code"));
        }
        MyPalette palette = live.findViewById(R.id.mypalette);
        Thread.sleep(1100); // past the one-request-a-second throttle, which reads the wall clock
        NimPeer.receiveText(teamId, SessionTypeEnum.Team, new JSONObject().put("type", 120).toString());
        assertTrue(AppRun.idleUntil(() -> !blank(palette)));

        Ui.tap(live.findViewById(R.id.iv_next_page));
        assertTrue(AppRun.idleUntil(() -> palette.getCurPage() == 2));
        Thread.sleep(1100);
        NimPeer.receiveText(teamId, SessionTypeEnum.Team, new JSONObject().put("type", 120).toString());
        AppRun.idleUntil(() -> !blank(palette));
        assertFalse(blank(palette));
    }

    /** L23-L24: 下课 confirmed ends the lesson (300025), the recording is uploaded, the rating screen rates the students (300029). */
    @Test
    public void l23_l24_teacherEndsClassAndRatesStudents() throws Exception {
        Activity live = teacherInClass();
        String teamId = lesson(teacher).getString("meeting_id");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)); // a minute of class, recorded
        Ui.tap(live.findViewById(R.id.start_live));
        Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm));
        AppRun.idleUntil(live::isFinishing);
        assertTrue(live.isFinishing());
        assertEquals(2, lesson(teacher).getInt("status"));
        assertNull(NimPeer.teamMembers(teamId));
        Activity rate = open(live);
        assertTrue(rate instanceof TeacherLiveEvaluateActivity);
        ((SeekBar) rate.findViewById(R.id.seekbar)).setProgress(8);
        ((EditText) rate.findViewById(R.id.et_evaluate)).setText("认真");
        Ui.tap(rate.findViewById(R.id.submit));
        AppRun.idleUntil(rate::isFinishing);
        assertTrue(rate.isFinishing());
    }

    /** Teacher side of a started lesson made by the teacher's own requests and NimPeer; returns the team id. */
    private String startedByTeacher() throws Exception {
        String teacherId = teacher.get("login");
        NimPeer.createRoom(lessonId);
        NimPeer.joinRoom(lessonId, teacherId);
        String teamId = NimPeer.createTeam(teacherId);
        Map<String, String> form = new HashMap<>(teacher);
        form.put("lesson_group_id", "" + courseId);
        form.put("single_id", lessonId);
        form.put("meeting_id", teamId);
        form.put("drawing_id", courseId + "_" + lessonId);
        assertEquals(0, send(300024, form).getInt("code"));
        return teamId;
    }

    /** Student › 课程 › the bought course › 加入: in the team and the room, the teacher notified (type 100), the join reported. */
    private Activity studentInLesson() throws Exception {
        Activity live = fromCourse(studentPhone, "加入");
        assertTrue(live instanceof LiveActivity);
        AppRun.idle(1500);
        return live;
    }

    /**
     * L25-L28: the student joins; the teacher's stroke (400001 + signal 120) shows on the board;
     * a chat line is sent to the team and kept, the teacher's line shows; the pen request goes to
     * the teacher and after the grant the student's stroke is kept.
     */
    @Test
    public void l25_l26_l27_l28_studentJoinsWatchesChatsAndDraws() throws Exception {
        String teamId = startedByTeacher();
        Activity live = studentInLesson();
        String studentId = student.get("login");
        String teacherId = teacher.get("login");
        assertTrue(NimPeer.teamMembers(teamId).contains(studentId));
        assertTrue(NimPeer.roomMembers(lessonId).contains(studentId));
        assertTrue(sent(teacherId, 100));

        MyPalette palette = live.findViewById(R.id.mypalette);
        assertTrue(blank(palette));
        Map<String, String> paint = new HashMap<>(teacher);
        paint.put("drawing_id", courseId + "_" + lessonId);
        paint.put("page_id", "" + palette.getCurPage());
        paint.put("user_id", teacherId);
        paint.put("paint", "{\"sendTime\":\"1\",\"lineWidth\":4,\"lineColor\":-65536,\"lineData\":[{\"x\":10,\"y\":10},{\"x\":200,\"y\":200}]}");
        assertEquals(0, send(400001, paint).getInt("code"));
        NimPeer.receiveText(teamId, SessionTypeEnum.Team, new JSONObject().put("type", 120).put("fromid", teacherId).toString());
        AppRun.idleUntil(() -> !blank(palette));
        assertFalse(blank(palette));

        ((EditText) live.findViewById(R.id.edit)).setText("老师好");
        Ui.tap(live.findViewById(R.id.tv_send));
        AppRun.idle(500);
        assertTrue(sent(teamId, 50));
        Map<String, String> chats = new HashMap<>(student);
        chats.put("single_id", lessonId);
        chats.put("lesson_group_id", "" + courseId);
        chats.put("chat_id", "0");
        assertTrue(send(300006, chats).getJSONArray("chat_list").toString().contains("老师好"));
        NimPeer.receiveText(teamId, SessionTypeEnum.Team, new JSONObject().put("type", 50).put("fromid", teacherId)
                .put("name", "王老师").put("role", "TEACHER").put("message", "同学们好").toString());
        shows(live, "同学们好");

        Ui.tap(live.findViewById(R.id.iv_pen));
        AppRun.idle(300);
        assertTrue(sent(teacherId, 5));
        NimPeer.receiveText(teamId, SessionTypeEnum.Team, new JSONObject().put("type", 7).put("fromid", teacherId)
                .put("userid", studentId).toString());
        AppRun.idle(300);
        draw(palette, 50, 300, 150, 350, 250, 320);
        AppRun.idle(1500);
        assertEquals(2, paints(palette.getCurPage()));
    }

    /**
     * L27: a teacher's line that comes live while the student's screen opens, before the chat
     * history is back, shows once, though the history holds it too (after an earlier line).
     */
    @Test
    public void l27_liveLineAlsoInHistoryShowsOnce() throws Exception {
        String teamId = startedByTeacher();
        for (String line : new String[]{"第一句", "同学们好"}) {
            Map<String, String> chat = new HashMap<>(teacher);
            chat.put("lesson_group_id", "" + courseId);
            chat.put("single_id", lessonId);
            chat.put("message", line);
            assertEquals(0, send(300005, chat).getInt("code"));
        }
        AppRun.saveLogin(studentPhone);
        Activity main = CourseJobsTest.courseTab(AppRun.launch());
        tapRow(main, title);
        Activity detail = open(main);
        Ui.tap(shows(detail, "加入"));
        ActivityController<LiveActivity> joining = Robolectric.buildActivity(LiveActivity.class, Ui.nextStarted(detail)).create();
        NimPeer.receiveText(teamId, SessionTypeEnum.Team, new JSONObject().put("type", 50).put("fromid", teacher.get("login"))
                .put("name", "测试" + teacherPhone.substring(7)).put("role", "TEACHER").put("message", "同学们好").toString());
        Activity live = joining.start().postCreate(null).resume().visible().topActivityResumed(true).get();
        shows(live, "第一句");
        assertEquals(1, Ui.texts(live).split("同学们好", -1).length - 1);
    }

    /** L29-L30: the teacher leaving the room ends the lesson; the student is taken to the rating, which is taken once. */
    @Test
    public void l29_l30_lessonEndsAndStudentRates() throws Exception {
        startedByTeacher();
        Activity live = studentInLesson();
        NimPeer.leaveRoom(lessonId, teacher.get("login"));
        AppRun.idle(300);
        assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains("直播课已结束"));
        AppRun.idleUntil(live::isFinishing);
        Activity rate = open(live);
        assertTrue(rate instanceof LiveEvaluateActivity);
        ((RatingBar) rate.findViewById(R.id.rating_bar)).setRating(4);
        Ui.tap(((RadioButton) rate.findViewById(R.id.rb_satisfy)));
        Ui.tap(rate.findViewById(R.id.submit));
        AppRun.idleUntil(rate::isFinishing);
        assertTrue(rate.isFinishing());
        Map<String, String> scored = new HashMap<>(student);
        scored.put("lesson_id", lessonId);
        assertEquals(1, send(300009, scored).getInt("is_scored"));
    }

    /** L29: a kicked student (type 105) leaves at once, without the rating, and the kick is kept. */
    @Test
    public void l29_kickedStudentLeavesWithoutRating() throws Exception {
        String teamId = startedByTeacher();
        Activity live = studentInLesson();
        NimPeer.receiveText(teamId, SessionTypeEnum.Team, new JSONObject().put("type", 105)
                .put("fromid", teacher.get("login")).put("userid", student.get("login")).toString());
        AppRun.idleUntil(live::isFinishing);
        assertTrue(live.isFinishing());
        android.content.Intent next = Ui.nextStarted(live);
        assertTrue(next == null || !LiveEvaluateActivity.class.getName().equals(next.getComponent().getClassName()));
        assertTrue(UserPrefs.getInstance().getKickoffLiveList().contains(lessonId));
    }

    /** Confirms the latest dialog when it is showing and its text holds the word (the mobile-data questions). */
    private static void confirmIfAsked(String word) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialogText(dialog).contains(word)) {
            Ui.tap(dialog.findViewById(R.id.confirm));
            AppRun.idle(100);
        }
    }

    /**
     * R15, R17, R18: the teacher draws a stroke in class (its intro line said, a student's line
     * sent), ends it after a minute and the recording is uploaded (300019). The student's 课程回放
     * replays it: the stroke comes on the palette when the audio reaches the stroke's time. The
     * intro tab names the lesson; its download keeps the audio (CourseOutlineDao status 2, the file
     * there). The discussion tab lists both lines, 只看老师 the teacher's alone.
     */
    @Test
    @Config(qualifiers = "h720dp") // a phone's height, so that the tab below the board has room for its list
    public void r15_r17_r18_studentReplaysTaughtLesson() throws Exception {
        Activity live = teacherInClass();
        draw(live.findViewById(R.id.mypalette), 100, 100, 200, 150, 300, 200);
        AppRun.idle(500);
        Map<String, String> chat = new HashMap<>(student);
        chat.put("lesson_group_id", "" + courseId);
        chat.put("single_id", lessonId);
        chat.put("message", "老师好");
        assertEquals(0, send(300005, chat).getInt("code"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Ui.tap(live.findViewById(R.id.start_live));
        Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm));
        AppRun.idleUntil(live::isFinishing);
        Ui.nextStarted(live); // the teacher's rating screen, not taken here
        Map<String, String> form = new HashMap<>(student);
        form.put("drawing_id", lesson(student).getString("drawing_id"));
        JSONArray actions = send(300020, form).getJSONArray("replay");
        int strokeTime = -1;
        for (int i = actions.length() - 1; i >= 0; i--) {
            strokeTime = "new_paint".equals(actions.getJSONObject(i).getString("action")) ? actions.getJSONObject(i).getInt("time") : strokeTime;
        }

        Activity replay = fromCourse(studentPhone, "课程回放");
        assertTrue(replay instanceof ReplayActivity);
        MyPalette palette = replay.findViewById(R.id.mypalette);
        Ui.tap(replay.findViewById(R.id.start));
        confirmIfAsked("流量");
        AppRun.idleUntil(() -> MediaPlayUtils.getInstance().getDuration() > 0);
        assertTrue(MediaPlayUtils.getInstance().getCurrentPosition() < strokeTime);
        assertTrue(blank(palette));
        AppRun.idleUntil(() -> !blank(palette));
        assertFalse(blank(palette));
        assertTrue(MediaPlayUtils.getInstance().getCurrentPosition() >= strokeTime);

        shows(replay, title + "-第一课");
        Ui.tap(replay.findViewById(R.id.iv_download));
        confirmIfAsked("移动数据");
        AppRun.idleUntil(() -> {
            OutlineInfo kept = CourseOutlineDao.getInstance().getOutline(lessonId);
            return kept != null && kept.getStatus() == 2;
        });
        OutlineInfo kept = CourseOutlineDao.getInstance().getOutline(lessonId);
        assertEquals(2, kept.getStatus());
        assertTrue(new java.io.File(kept.getSavePath()).length() > 1024);
        assertTrue(CourseDetailDao.getInstance().hasCourse(courseId));

        ((TabLayout) replay.findViewById(R.id.tab_layout)).getTabAt(1).select();
        shows(replay, "老师好");
        shows(replay, "内容第一课");
        Ui.tap(((CheckBox) replay.findViewById(R.id.checkbox)));
        AppRun.idleUntil(() -> text(replay, "老师好") == null);
        assertNull(text(replay, "老师好"));
        shows(replay, "内容第一课");
    }
}
