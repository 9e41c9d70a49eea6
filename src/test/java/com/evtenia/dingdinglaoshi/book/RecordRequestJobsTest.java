/*
 * Robolectric tests for recording requests and the pushes that open them. A student's request for
 * exam 105 appears on a certified teacher's request screen, reached both from the home tab and
 * from a pushed notification. A record_complete push leads a student from the finished explanation
 * to replay. openPush hands a JSON extra to MyReceiver in the form the push library uses for an
 * opened notification, then starts whatever screen the receiver asked for.
 */
package com.evtenia.dingdinglaoshi.book;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evtenia.dingdinglaoshi.AppRun;
import com.evtenia.dingdinglaoshi.Backend;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.Ui;
import com.evtenia.dingdinglaoshi.receiver.MyReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import static com.evtenia.dingdinglaoshi.book.BookJobsTest.MATH_BOOK;
import static com.evtenia.dingdinglaoshi.Ui.call;
import static com.evtenia.dingdinglaoshi.Ui.click;
import static com.evtenia.dingdinglaoshi.book.BookJobsTest.clickInDialog;
import static com.evtenia.dingdinglaoshi.book.BookJobsTest.next;
import static com.evtenia.dingdinglaoshi.book.BookJobsTest.record;
import static com.evtenia.dingdinglaoshi.Ui.tab;
import static com.evtenia.dingdinglaoshi.Ui.texts;
import static com.evtenia.dingdinglaoshi.book.BookJobsTest.userId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recording requests for the teacher, and the pushes that open them (B22-B24). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class RecordRequestJobsTest {

    @Test
    public void b22_b23_teacherSeesTheRecordingRequests() throws Exception {
        String student = AppRun.register("STUDENT", 7);
        // Call 650015 files the student's request for exam 105 before any teacher exists.
        call(student, 650015, "exam_id", "105");
        // The student's real_name is the text both request screens are checked to show.
        String studentName = Ui.login(student, AppRun.PASSWORD).getJSONObject("user").getString("real_name");
        String teacher = AppRun.register("TEACHER", 7);
        call(teacher, 110000, "jiao_ling", "5", "course", "数学", "grade", "7", "school_name", "一中");
        // The teacher files details with call 110000 and is approved in the backend before logging
        // in and opening the recording entry.
        Backend.get().approveCertification(userId(teacher));
        AppRun.saveLogin(teacher);
        Activity main = AppRun.launch();
        Activity books = AppRun.follow(click(tab(main, 1), R.id.tv_record));
        assertEquals("RecordFirstActivity", books.getClass().getSimpleName());
        assertTrue(texts(books), texts(books).contains(MATH_BOOK));
        // iv_record on the book list is clicked before the tv_need_record entry that opens the
        // requests screen.
        click(books, R.id.iv_record);
        Activity requests = AppRun.follow(click(books, R.id.tv_need_record));
        assertEquals("NeedRecordActivity", requests.getClass().getSimpleName());
        assertTrue(texts(requests), texts(requests).contains(studentName));
        // B23: the same request pushed to the teacher
        Activity pushed = AppRun.follow(openPush("{\"type\":\"record_request\",\"id\":105,\"book_id\":1}"));
        assertEquals("JumpNeedRecordActivity", pushed.getClass().getSimpleName());
        assertTrue(texts(pushed), texts(pushed).contains(studentName));
    }

    @Test
    public void b24_studentOpensTheFinishedExplanationFromAPush() throws Exception {
        // The shared record helper is called with 103, the exam that the record_complete push
        // names.
        record(103);
        AppRun.loggedIn("STUDENT", 7);
        Activity done = AppRun.follow(openPush("{\"type\":\"record_complete\",\"id\":103,\"book_id\":1}"));
        assertEquals("JumpRecordCompleteActivity", done.getClass().getSimpleName());
        click(done, R.id.tv_coach);
        // Choosing the coach option asks for confirmation in a dialog before replay starts.
        clickInDialog(R.id.confirm);
        assertEquals("CoachReplayActivity", next(done));
    }

    /** The push service hands the opened notification to the app's receiver; returns the screen it starts. */
    static Activity openPush(String extra) {
        Bundle bundle = new Bundle();
        // The payload goes under the push library's extra key and opened-notification action,
        // which is the form in which MyReceiver reads it.
        bundle.putString("cn.jpush.android.EXTRA", extra);
        new MyReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").putExtras(bundle));
        // The receiver starts its screen on the application context, so the intent is read from
        // the application shadow and started by class name; if the receiver starts nothing,
        // started is null and this line throws.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return AppRun.start(started.getComponent().getClassName(), started);
    }
}
