package com.evtenia.dingdinglaoshi.record;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.AppRun;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.Ui;
import com.evtenia.dingdinglaoshi.ui.record.PrepareRecordActivity;
import com.evtenia.dingdinglaoshi.ui.record.RecordDetailActivity;
import com.evtenia.dingdinglaoshi.ui.record.RecordFirstActivity;
import com.evtenia.dingdinglaoshi.ui.record.RecordFourthActivity;
import com.evtenia.dingdinglaoshi.ui.record.RecordSecondActivity;
import com.evtenia.dingdinglaoshi.ui.record.StartRecordActivity;
import com.evtenia.dingdinglaoshi.ui.record.TeacherRecordActivity;
import com.evtenia.dingdinglaoshi.ui.replay.CoachReplayActivity;
import com.evtenia.dingdinglaoshi.utils.MediaPlayUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.MyPalette;
import com.evtenia.dingdinglaoshi.view.TouchImageView;
import com.evtenia.dingdinglaoshi.view.address.KnowledgePickerDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import static com.evtenia.dingdinglaoshi.AppRun.send;
import static com.evtenia.dingdinglaoshi.Ui.blank;
import static com.evtenia.dingdinglaoshi.Ui.text;
import static com.evtenia.dingdinglaoshi.Ui.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recording (R1-R9): a certified teacher picks book, chapter and page from the home tab's 录制,
 * records an explanation of an exam on the whiteboard, and saves or discards it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordJobsTest {

    private Activity main;
    private Map<String, String> teacher;

    /** Taps the first shown view with this text (or its clickable parent), in the showing dialog first; follows what it starts. */
    static Activity tap(Activity activity, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View v = dialog != null && dialog.isShowing() ? text(dialog.getWindow().getDecorView(), text) : null;
        if (v == null) {
            AppRun.idleUntil(() -> text(activity.getWindow().getDecorView(), text) != null);
            v = text(activity.getWindow().getDecorView(), text);
        }
        assertNotNull(text, v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        Ui.tap(v);
        AppRun.idle(1000);
        return AppRun.follow(activity);
    }

    /** Waits for the activity to start another (after its requests), and follows it. */
    static Activity started(Activity from) {
        AppRun.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return AppRun.follow(from);
    }

    /** A stroke, and the half second its upload (400001) is given. */
    static void draw(MyPalette palette, float... xy) {
        Ui.draw(palette, xy);
        AppRun.idle(500);
    }

    /** Exam 101 as the teacher's app reads it (650005). */
    JSONObject exam(int id) throws Exception {
        Map<String, String> form = new HashMap<>(teacher);
        form.put("exam_id", "" + id);
        return send(650005, form).getJSONObject("exam");
    }

    @Before
    public void certifiedTeacherAtHome() throws Exception {
        AppRun.saveLogin(AppRun.certifiedTeacher());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        main = AppRun.launch();
        teacher = UserPrefs.getInstance().getLoginParams();
    }

    /** R1-R3: 录制 › book › the chapters named, down to the page screen (RecordFourthActivity). */
    Activity pages(String... chapters) {
        Ui.tap(main.findViewById(R.id.tv_record));
        Activity first = AppRun.follow(main);
        assertTrue(first instanceof RecordFirstActivity);
        Activity at = tap(first, "七年级数学同步练习");
        assertTrue(at instanceof RecordSecondActivity);
        for (String chapter : chapters) {
            at = tap(at, chapter);
        }
        assertTrue(at instanceof RecordFourthActivity);
        return at;
    }

    /** Saves the recording and comes back to the page screen, as the system resumes it when the board closes. */
    static void saveAndReturn(Activity record, Activity fourth) {
        tap(record, "确定");
        AppRun.idleUntil(record::isFinishing);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()), record.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(fourth);
        AppRun.idleUntil(() -> text(fourth.getWindow().getDecorView(), "回放") != null);
    }

    @Test
    public void r1_r2_r3_pickBookChapterPage() {
        Activity fourth = pages("有理数", "正数和负数");
        AppRun.idleUntil(() -> text(fourth.getWindow().getDecorView(), "开始录制") != null);
        assertNotNull(text(fourth.getWindow().getDecorView(), "未录制"));
    }

    /** R4/R6/R7: 开始录制 on the exam and on the board; page 1: a stroke, clean, a stroke; page 2: two strokes, the last reverted; then stop. */
    Activity recordTwoPages(Activity fourth) {
        Activity record = started(tap(fourth, "开始录制"));
        assertTrue(record.getClass().getName(), record instanceof TeacherRecordActivity);
        Ui.tap(record.findViewById(R.id.start_record));
        AppRun.idle(3000);
        MyPalette palette = record.findViewById(R.id.mypalette);
        draw(palette, 50, 50, 120, 80, 200, 90);
        Ui.tap(record.findViewById(R.id.iv_clean));
        AppRun.idle(500);
        draw(palette, 50, 50, 120, 80, 200, 90);
        Ui.tap(record.findViewById(R.id.iv_next_page));
        AppRun.idleUntil(() -> palette.getCurPage() == 2);
        assertEquals(2, palette.getCurPage());
        draw(palette, 60, 200, 160, 220, 260, 240); // right after the turn
        draw(palette, 300, 300, 350, 350);
        Ui.tap(record.findViewById(R.id.iv_revert));
        AppRun.idle(6000); // the explanation goes on (the stand-in's silent AAC passes 1 KB after 6 s)
        Ui.tap(record.findViewById(R.id.start_record));
        AppRun.idle(500);
        return record;
    }

    /** The replay actions the server keeps for the recording of exam 101 (200009), as the replay screens fetch them. */
    JSONArray replayOf(JSONObject exam) throws Exception {
        Map<String, String> form = new HashMap<>(teacher);
        form.put("drawing_id", exam.getString("drawing_id"));
        return send(200009, form).getJSONArray("replay");
    }

    /** R9 save: the audio is uploaded and bound, the screen closes, the exam shows as recorded with both pages' strokes, clean and revert in time order; R1's book list shows the share of the book's exams recorded. */
    @Test
    public void r4_r6_r7_r9_recordAndSave() throws Exception {
        Activity fourth = pages("有理数", "正数和负数");
        saveAndReturn(recordTwoPages(fourth), fourth);
        JSONObject exam = exam(101);
        assertEquals(1, exam.getInt("has_record"));
        assertTrue(exam.getString("lessonaudio_url").startsWith("http://127.0.0.1"));
        JSONArray replay = replayOf(exam);
        StringBuilder order = new StringBuilder();
        for (int i = 0, time = 0; i < replay.length(); i++) {
            JSONObject a = replay.getJSONObject(i);
            assertTrue(a.getInt("time") >= time);
            time = a.getInt("time");
            order.append(a.getString("action")).append(a.getInt("page_id")).append(' ');
        }
        assertTrue(order.toString(), order.toString().matches(
                ".*new_image1 .*new_paint1 clean_page1 new_paint1 change_page2 new_paint2 new_paint2 revert_paint2 "));
        for (int page = 1; page <= 2; page++) { // what the clean and the revert left: one stroke a page
            Map<String, String> form = new HashMap<>(teacher);
            form.put("drawing_id", exam.getString("drawing_id"));
            form.put("page_id", "" + page);
            form.put("paint_id", "0");
            assertEquals(1, send(400002, form).getJSONArray("paint").length());
        }
        assertNotNull(text(fourth.getWindow().getDecorView(), "已录制"));
        int recorded = 0;
        for (int id = 101; id <= 108; id++) { // book 1's exams
            recorded += exam(id).getInt("has_record");
        }
        Ui.tap(main.findViewById(R.id.tv_record));
        Activity books = AppRun.follow(main);
        String progress = "录制进度：" + recorded * 100 / 8 + "%";
        AppRun.idleUntil(() -> text(books.getWindow().getDecorView(), progress) != null);
        assertNotNull(texts(books.getWindow().getDecorView()), text(books.getWindow().getDecorView(), progress));
    }

    /** R5: 推荐 on the teacher's recorded exam lists the teacher's courses; the one checked is saved as recommended (650018). */
    @Test
    public void r5_r14_recommendCoursesForExam() throws Exception {
        Map<String, String> course = new HashMap<>(teacher);
        course.put("title", "有理数精讲");
        course.put("course", "数学");
        course.put("grade", "7");
        course.put("grade_group", "[7]");
        course.put("live_price", "0.00");
        course.put("replay_price", "0.00");
        course.put("singles", "[{\"title\":\"第一讲\",\"schedule\":\"2030-01-01 10:00:00\",\"schedule_length\":45}]");
        assertEquals(0, send(300021, course).getInt("code")); // as CourseAddActivity sends it
        Activity fourth = pages("一元一次方程");
        saveAndReturn(recordTwoPages(fourth), fourth);
        tap(fourth, "推荐");
        tap(fourth, "有理数精讲");
        tap(fourth, "确定");
        Map<String, String> form = new HashMap<>(teacher);
        form.put("exam_id", "104");
        JSONArray recommended = send(650018, form).getJSONArray("recommeded_lesson_group_list");
        assertEquals(1, recommended.length());
        assertEquals("有理数精讲", recommended.getJSONObject(0).getString("name"));
        // 推荐 again: the recommended course is listed once
        tap(fourth, "推荐");
        AppRun.idleUntil(() -> Ui.dialogTexts().contains("有理数精讲"));
        assertEquals(Ui.dialogTexts(), 2, Ui.dialogTexts().split("有理数精讲").length);
        Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.id.iv_close));

        // R14: pausing its replay shows the teacher card and the course recommended; the course opens its detail
        Activity replay = tap(fourth, "回放");
        play(replay);
        AppRun.idleUntil(() -> !blank(replay.findViewById(R.id.mypalette)));
        Ui.tap(replay.findViewById(R.id.restart_or_pause));
        AppRun.idleUntil(() -> text(replay.findViewById(R.id.cl_pause), "有理数精讲") != null);
        assertNotNull(text(replay.findViewById(R.id.cl_pause), UserPrefs.getInstance().getRealName()));
        assertTrue(tap(replay, "有理数精讲").getClass().getSimpleName().matches("Student(Main)?CourseDetailActivity"));
    }

    /** R8: on a new page the camera's photo becomes the page's image; a document from the system adds a page with its converted image. */
    @Test
    public void r8_photoAndDocumentPagesWhileRecording() throws Exception {
        Activity record = started(tap(pages("一元一次方程"), "开始录制"));
        Ui.tap(record.findViewById(R.id.start_record));
        AppRun.idle(3000);
        Ui.tap(record.findViewById(R.id.iv_next_page));
        AppRun.idle(1000);
        TouchImageView image = record.findViewById(R.id.touch_image_view);
        assertTrue(image.isEmpty());
        Ui.tap(record.findViewById(R.id.iv_camera));
        ShadowActivity.IntentForResult camera = shadowOf(record).getNextStartedActivityForResult();
        assertEquals(34, camera.requestCode);
        String path = camera.intent.getStringExtra("path");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) { // the photo the camera writes there
            Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
            photo.eraseColor(android.graphics.Color.LTGRAY);
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(record);
        shadowOf(record).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("path", path));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(record);
        AppRun.idleUntil(() -> !image.isEmpty());
        assertFalse(image.isEmpty());

        Ui.pickDocument(record);
        MyPalette palette = record.findViewById(R.id.mypalette);
        AppRun.idleUntil(() -> palette.getCurPage() == 3);
        assertEquals(3, palette.getCurPage());
        AppRun.idleUntil(() -> !image.isEmpty());
        assertFalse(image.isEmpty());
    }

    /**
     * R16: the audio upload fails (the storage unreachable) and the teacher leaves with 退出; the
     * exam's replay then has no audio, the teacher is offered the local recording, and once it is
     * uploaded the replay plays.
     */
    @Test
    public void r16_missingRecordingUploadedFromReplay() throws Exception {
        Activity fourth = pages("整式的加减");
        Activity record = recordTwoPages(fourth);
        String oss = System.getProperty("oss.endpoint");
        System.setProperty("oss.endpoint", "http://127.0.0.1:9");
        try {
            tap(record, "确定");
            java.util.function.BooleanSupplier failed = () -> text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "重传") != null;
            for (int i = 0; i < 6 && !failed.getAsBoolean(); i++) { // five tries, 1.5 s apart, each with the storage SDK's own retries
                AppRun.idleUntil(failed);
            }
            assertTrue(failed.getAsBoolean());
            tap(record, "退出");
        } finally {
            System.setProperty("oss.endpoint", oss);
        }
        AppRun.idleUntil(record::isFinishing);
        assertTrue(record.isFinishing());
        assertEquals("", exam(106).optString("lessonaudio_url"));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(fourth);
        Activity replay = tap(fourth, "回放");
        play(replay);
        tap(replay, "确定"); // 检测到本地存在该课程的音频文件，是否上传
        AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof com.evtenia.dingdinglaoshi.view.LoadingDialog
                && !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(exam(106).getString("lessonaudio_url").startsWith("http://127.0.0.1"));
        play(replay);
        MyPalette palette = replay.findViewById(R.id.mypalette);
        awaitPage2(palette);
        assertEquals(2, palette.getCurPage());
    }

    /** Waits for the replay's page turn, which comes a few seconds of the audio's (wall) clock in. */
    static void awaitPage2(MyPalette palette) {
        for (int i = 0; i < 5 && palette.getCurPage() != 2; i++) {
            AppRun.idleUntil(() -> palette.getCurPage() == 2);
        }
    }

    /** R10, started as its own start says (nothing in the app starts it): grade, knowledge point (900007) and photo lead to the search (R11). */
    @Test
    public void r10_prepareQuestion() throws Exception {
        Activity prepare = AppRun.start(PrepareRecordActivity.class.getName(), new Intent(RuntimeEnvironment.getApplication(), PrepareRecordActivity.class));
        Ui.tap(prepare.findViewById(R.id.tv_choose_grade));
        Dialog grades = ShadowDialog.getLatestDialog();
        View wheel = grades.findViewById(R.id.stringWheelView);
        float bottomRow = 4.5f * 40 * prepare.getResources().getDisplayMetrics().density;
        for (int i = 0; i < 3; i++) { // each tap on the lowest row moves two grades on
            long t = SystemClock.uptimeMillis();
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, bottomRow, 0));
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, bottomRow, 0));
        }
        Ui.tap(grades.findViewById(R.id.btn_myinfo_sure));
        assertEquals("七年级", ((TextView) prepare.findViewById(R.id.tv_grade)).getText().toString());
        Ui.tap(prepare.findViewById(R.id.tv_choose_knowledge));
        AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof KnowledgePickerDialog);
        Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_myinfo_sure));
        assertEquals("有理数", ((TextView) prepare.findViewById(R.id.et_knowledge)).getText().toString());
        Ui.tap(prepare.findViewById(R.id.btn_add_image));
        ShadowActivity.IntentForResult camera = shadowOf(prepare).getNextStartedActivityForResult();
        assertEquals(17, camera.requestCode);
        shadowOf(prepare).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("path", "/sdcard/q.jpg"));
        Ui.tap(prepare.findViewById(R.id.title_right));
        Intent search = shadowOf(prepare).getNextStartedActivity();
        assertEquals(StartRecordActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("/sdcard/q.jpg", search.getStringExtra("path"));
        assertEquals(7, search.getIntExtra("grade", 0));
        assertEquals("有理数", search.getStringExtra("knowledge"));
        assertTrue(prepare.isFinishing());
    }

    /** R9 discard: 取消 in the save dialog aborts the recording; no exam of the page is recorded by this teacher. */
    @Test
    public void r9_discardLeavesNothing() throws Exception {
        Activity record = recordTwoPages(pages("有理数", "正数和负数"));
        tap(record, "取消");
        AppRun.idleUntil(record::isFinishing);
        assertTrue(record.isFinishing());
        for (int id : new int[]{101, 102}) {
            assertFalse(teacher.get("login").equals(exam(id).optString("uploader")));
        }
    }

    /** R13 from R3: 回放 on the recorded exam replays its strokes and page turns in time with the audio, to page 2; a seek back returns to page 1. */
    @Test
    public void r11_r12_r13_replayRecordedExam() throws Exception {
        Activity fourth = pages("有理数", "有理数的加法");
        saveAndReturn(recordTwoPages(fourth), fourth);
        Activity replay = tap(fourth, "回放");
        assertTrue(replay instanceof CoachReplayActivity);
        play(replay);
        MyPalette palette = replay.findViewById(R.id.mypalette);
        awaitPage2(palette);
        AppRun.idleUntil(() -> !blank(palette));
        assertEquals(2, palette.getCurPage());
        assertFalse(blank(palette));
        // seeking back to between page 1's last stroke and the page turn shows page 1 with that stroke
        JSONArray actions = replayOf(exam(103));
        int stroke = 0;
        int turn = 0;
        for (int i = 0; turn == 0; i++) {
            JSONObject a = actions.getJSONObject(i);
            stroke = "new_paint".equals(a.getString("action")) ? a.getInt("time") : stroke;
            turn = "change_page".equals(a.getString("action")) ? a.getInt("time") : 0;
        }
        int duration = MediaPlayUtils.getInstance().getDuration();
        int percent = (turn * 100 - 1) / duration;
        assertTrue(stroke + " " + turn + " " + duration, duration * percent / 100 >= stroke);
        SeekBar seek = replay.findViewById(R.id.progress);
        if (!seek.isShown()) {
            Ui.draw(palette, 10, 10); // a tap on the board brings back the controls
        }
        assertTrue(seek.isShown());
        // a finger on the bar's start drags to the percent
        float from = seek.getPaddingLeft();
        float to = from + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) * (percent + 0.2f) / 100;
        long t = SystemClock.uptimeMillis();
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, seek.getHeight() / 2f, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, seek.getHeight() / 2f, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, seek.getHeight() / 2f, 0));
        assertEquals(1, palette.getCurPage());
        assertFalse(blank(palette));

        // R12, started as a link would start it (nothing in the app does): the detail of exam 103 and its replay
        Activity detail = AppRun.start(RecordDetailActivity.class.getName(),
                new Intent(RuntimeEnvironment.getApplication(), RecordDetailActivity.class).putExtra("id", 103));
        String name = UserPrefs.getInstance().getRealName();
        assertEquals("授课老师：" + name, ((TextView) detail.findViewById(R.id.tv_teacher_name)).getText().toString());
        Ui.tap(detail.findViewById(R.id.rl_result));
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(exam(103).getString("drawing_id"), next.getStringExtra("drawing_id"));

        // R11, started as PrepareRecordActivity starts it: a photo of the question finds this recording (OCR, 600005)
        java.io.File file = Ui.textImage("(-3)+5");
        Activity found = AppRun.start(StartRecordActivity.class.getName(), new Intent(RuntimeEnvironment.getApplication(), StartRecordActivity.class)
                .putExtra("path", file.getPath()).putExtra("grade", 7).putExtra("knowledge", "有理数"));
        AppRun.idleUntil(() -> text(found.getWindow().getDecorView(), name) != null);
        assertNotNull(texts(found.getWindow().getDecorView()), text(found.getWindow().getDecorView(), name));
    }

    /** Taps the replay's start button, confirming playback off Wi-Fi when asked. */
    static void play(Activity replay) {
        Ui.tap(replay.findViewById(R.id.start));
        AppRun.idle(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains("流量")) {
            Ui.tap(dialog.findViewById(R.id.confirm));
        }
    }

}
