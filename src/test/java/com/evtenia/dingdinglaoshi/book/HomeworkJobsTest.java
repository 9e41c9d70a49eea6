/*
 * Robolectric tests that drive the homework flow through real screens, then check the outcome with
 * Ui.call requests made under each registered account. The first test walks a teacher from the
 * home tab through book choice, unit, chapter, exam ticking and the settings screen. It then
 * checks that the server holds exactly one assignment with exams 101 and 102 and the typed
 * message. The second seeds an assignment by direct call, shows it unread in a following student's
 * list, opens its detail and sees the server report it read, then opens the teacher's record. The
 * third checks which publish requests get code 1 and that a non-follower's list stays empty.
 */
package com.evtenia.dingdinglaoshi.book;

import android.app.Activity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.evtenia.dingdinglaoshi.AppRun;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.Ui;
import com.evtenia.dingdinglaoshi.bean.AssignmentBean;
import com.evtenia.dingdinglaoshi.bean.AssignmentInfo;
import com.evtenia.dingdinglaoshi.ui.book.HomeworkDetailActivity;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;

import static com.evtenia.dingdinglaoshi.book.BookJobsTest.MATH_BOOK;
import static com.evtenia.dingdinglaoshi.book.BookJobsTest.all;
import static com.evtenia.dingdinglaoshi.Ui.call;
import static com.evtenia.dingdinglaoshi.Ui.click;
import static com.evtenia.dingdinglaoshi.book.BookJobsTest.clickText;
import static com.evtenia.dingdinglaoshi.Ui.tab;
import static com.evtenia.dingdinglaoshi.Ui.texts;
import static com.evtenia.dingdinglaoshi.book.BookJobsTest.userId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The teacher's homework chain and the homework lists of both roles (B14-B21). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class HomeworkJobsTest {

    /**
     * One test covers B14 to B18 because each screen is reached only from the one before it, so
     * the state chosen on one screen carries into the next.
     */
    @Test
    public void b14_b15_b16_b17_b18_publishHomeworkThroughTheChain() throws Exception {
        // register returns the account string that later identifies this user in call and
        // saveLogin; saving the login before launch makes the app open as the teacher.
        String teacher = AppRun.register("TEACHER", 7);
        AppRun.saveLogin(teacher);
        // Tab index 1, then the homework entry; follow is handed the screen that made the start
        // and yields the started screen, whose class the next line pins by simple name.
        Activity publish = AppRun.follow(click(tab(AppRun.launch(), 1), R.id.tv_homework));
        assertEquals("PublishHomeworkActivity", publish.getClass().getSimpleName());
        // B15: choose the book (request 17), its result goes back to the publish screen
        click(publish, R.id.tv_first);
        // peek leaves the started intent queued, so the follow below can still open the chooser;
        // the recorded intent and code 17 are what receiveResult answers later.
        ShadowActivity.IntentForResult request = shadowOf(publish).peekNextStartedActivityForResult();
        assertEquals(17, request.requestCode);
        Activity choose = AppRun.follow(publish);
        clickText(choose, MATH_BOOK);
        click(choose, R.id.btn_choose);
        // The chooser's result code and intent are fed back to the publish screen by hand, and the
        // idle gives it time to show the chosen book before the text check.
        shadowOf(publish).receiveResult(request.intent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        AppRun.idle(300);
        assertTrue(texts(publish), texts(publish).contains(MATH_BOOK));
        // B16: units, then the unit's chapters
        Activity units = AppRun.follow(click(publish, R.id.rl_book));
        assertEquals("HomeworkUnitListActivity", units.getClass().getSimpleName());
        Activity chapters = AppRun.follow(clickText(units, "第一章"));
        assertEquals("HomeworkChapterListActivity", chapters.getClass().getSimpleName());
        // B17: tick the two exams of 1.1
        Activity exams = AppRun.follow(clickText(chapters, "1.1"));
        assertEquals("ChooseHomeworkActivity", exams.getClass().getSimpleName());
        // all gathers every view with id ll_top under the decor view into the list; tapping each
        // one ticks every exam row of 1.1, which the server check at the end expects to be 101 and
        // 102.
        for (View top : all(exams.getWindow().getDecorView(), R.id.ll_top, new ArrayList<>())) {
            Ui.tap(top);
        }
        // B18: deadline tomorrow, a message, publish
        Activity setting = AppRun.follow(click(exams, R.id.btn_choose));
        assertEquals("HomeWorkSettingActivity", setting.getClass().getSimpleName());
        ((EditText) setting.findViewById(R.id.edit_content)).setText("做完第一节");
        click(setting, R.id.ll_course_date);
        // The deadline is one day after the device clock so it lies in the future; on the last day
        // of a month Calendar.add rolls it over to the 1st of the next month.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // The views under the date dialog's decor view are filtered to the first DatePicker; get()
        // throws if the dialog holds none.
        DatePicker date = (DatePicker) all(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                View.NO_ID, new ArrayList<>()).stream().filter(v -> v instanceof DatePicker).findFirst().get();
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        clickText(setting, "确定");
        clickText(setting, "发布作业");
        // After publishing, the settings screen starts the publish screen again; the greedy regex
        // cuts everything up to the last dot, so ".ui.book.PublishHomeworkActivity" becomes
        // "PublishHomeworkActivity".
        assertEquals("PublishHomeworkActivity", shadowOf(setting).getNextStartedActivity().getComponent().getShortClassName().replaceAll(".*\\.", ""));
        // The teacher's assignment list on the server is the proof of publishing: exactly one
        // entry, its exam ids serialised as [101,102], and the message typed above.
        JSONArray made = call(teacher, 650008).getJSONArray("assignment_list");
        assertEquals(1, made.length());
        assertEquals("[101,102]", made.getJSONObject(0).getJSONArray("exam_id_list").toString());
        assertEquals("做完第一节", made.getJSONObject(0).getString("message"));
    }

    @Test
    public void b19_b20_b21_homeworkReachesTheFollowerAndIsMarkedRead() throws Exception {
        String teacher = AppRun.register("TEACHER", 7);
        String student = AppRun.register("STUDENT", 7);
        // The student follows the teacher with call 500004 before the assignment exists; the third
        // test shows that a student who does not follow gets nothing.
        call(student, 500004, "teacher_id", userId(teacher));
        // Publishing by direct call skips the UI chain; code 0 is the success value these tests
        // expect, and 1 is the refusal value.
        assertEquals(0, call(teacher, 650007, "book_id", "1", "message", "第二章作业", "schedule", "2099-01-01 08:00",
                "exam_id_list", "[104,105]").getInt("code"));
        // B20, B21: the student's list shows it unread; the detail marks it read on the server
        AppRun.saveLogin(student);
        Activity list = AppRun.follow(clickText(tab(AppRun.launch(), 2), "作业"));
        assertEquals("StudentHomeWorkActivity", list.getClass().getSimpleName());
        assertTrue(texts(list), texts(list).contains("第二章作业"));
        // already_read is 0 before the detail is opened, which is the baseline for the change
        // checked after it.
        assertEquals(0, call(student, 650009).getJSONArray("assignment_list").getJSONObject(0).getInt("already_read"));
        Activity detail = AppRun.follow(clickText(list, "老师留言"));
        assertEquals("HomeworkDetailActivity", detail.getClass().getSimpleName());
        // the system hands the detail a copy made before the list marks its row read, so the
        // screen is opened here with the row as the server sent it
        AssignmentInfo unread = GsonUtils.fromJson(call(student, 650009).toString(), AssignmentBean.class).getAssignment_list().get(0);
        assertEquals(0, unread.getAlready_read());
        HomeworkDetailActivity.start(list, unread);
        // follow on list runs the detail that start launched; opening it is what turns
        // already_read to 1 on the server.
        AppRun.follow(list);
        assertEquals(1, call(student, 650009).getJSONArray("assignment_list").getJSONObject(0).getInt("already_read"));
        // B19: the teacher's record of published homework
        AppRun.saveLogin(teacher);
        // Saving the teacher's login and launching again switches the account; the 留作业记录 row opens
        // the list of homework the teacher published.
        Activity made = AppRun.follow(clickText(tab(AppRun.launch(), 2), "留作业记录"));
        assertEquals("HomeWorkActivity", made.getClass().getSimpleName());
        assertTrue(texts(made), texts(made).contains("第二章作业"));
        assertEquals("HomeworkDetailActivity", AppRun.follow(clickText(made, "第二章作业")).getClass().getSimpleName());
    }

    @Test
    public void homeworkReachesOnlyFollowersAndNeedsATeacherAndExams() throws Exception {
        String teacher = AppRun.register("TEACHER", 7);
        String other = AppRun.register("STUDENT", 7);
        // An empty exam_id_list gets code 1 even when the teacher sends it.
        JSONObject empty = call(teacher, 650007, "book_id", "1", "message", "", "schedule", "2099-01-01 08:00", "exam_id_list", "[]");
        assertEquals(1, empty.getInt("code"));
        // A student sending the same request with one exam also gets code 1.
        assertEquals(1, call(other, 650007, "book_id", "1", "message", "", "schedule", "2099-01-01 08:00", "exam_id_list", "[101]").getInt("code"));
        // The teacher with one exam succeeds, so the two refusals above come from the empty exam
        // list and the role alone.
        assertEquals(0, call(teacher, 650007, "book_id", "1", "message", "", "schedule", "2099-01-01 08:00", "exam_id_list", "[101]").getInt("code"));
        // This student never followed the teacher, so their list stays empty even though an
        // assignment was just published.
        assertEquals(0, call(other, 650009).getJSONArray("assignment_list").length());
    }
}
