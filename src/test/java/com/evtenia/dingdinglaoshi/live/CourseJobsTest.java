/*
 * Drives the live-course screens end to end. Each test logs in through AppRun and often creates or
 * enrols in courses directly with AppRun.send request codes: 300021 creates a course from a raw
 * form, 300027 enrols. It then walks the screens with Ui taps and the LiveRun helpers. Checks
 * cover both what is shown and what the backend returns afterwards, through 300022 for the
 * teacher's list and LiveRun.course for a single course. The helpers below fill the course and
 * lesson forms through sub-screens opened by edit, setting dates in whichever dialog is latest.
 * PayTask's paid flag is static and is reset after every test.
 */
package com.evtenia.dingdinglaoshi.live;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TimePicker;

import com.alipay.sdk.app.PayTask;
import com.evtenia.dingdinglaoshi.AppRun;
import com.evtenia.dingdinglaoshi.Backend;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.Ui;
import android.content.Intent;
import com.evtenia.dingdinglaoshi.bean.CourseDetailInfo;
import com.evtenia.dingdinglaoshi.bean.OutlineInfo;
import com.evtenia.dingdinglaoshi.database.CourseDetailDao;
import com.evtenia.dingdinglaoshi.database.CourseOutlineDao;
import com.evtenia.dingdinglaoshi.receiver.MyReceiver;
import com.evtenia.dingdinglaoshi.ui.live.CourseAddActivity;
import com.evtenia.dingdinglaoshi.ui.mine.CourseCacheActivity;
import com.evtenia.dingdinglaoshi.ui.live.VideoCourseAddActivity;
import com.evtenia.dingdinglaoshi.ui.live.CourseCacheDetailActivity;
import com.evtenia.dingdinglaoshi.ui.live.LessonAddActivity;
import com.evtenia.dingdinglaoshi.ui.live.MyCourseActivity;
import com.evtenia.dingdinglaoshi.ui.live.OngoingCourseActivity;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import org.robolectric.RuntimeEnvironment;
import com.evtenia.dingdinglaoshi.ui.live.CourseDetailActivity;
import com.evtenia.dingdinglaoshi.ui.live.StudentCourseDetailActivity;
import com.evtenia.dingdinglaoshi.ui.live.StudentMainCourseDetailActivity;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import static com.evtenia.dingdinglaoshi.live.LiveRun.course;
import static com.evtenia.dingdinglaoshi.live.LiveRun.edit;
import static com.evtenia.dingdinglaoshi.live.LiveRun.find;
import static com.evtenia.dingdinglaoshi.AppRun.login;
import static com.evtenia.dingdinglaoshi.live.LiveRun.newCourse;
import static com.evtenia.dingdinglaoshi.live.LiveRun.open;
import static com.evtenia.dingdinglaoshi.AppRun.send;
import static com.evtenia.dingdinglaoshi.live.LiveRun.shows;
import static com.evtenia.dingdinglaoshi.live.LiveRun.tapRow;
import static com.evtenia.dingdinglaoshi.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live courses (L1-L18, L31-L33): lists for both roles, creating a course, details, enrolment and buying. */
@RunWith(RobolectricTestRunner.class)
public class CourseJobsTest {

    /**
     * Selects tab 0, which these tests use as the 课程 tab, then idles long enough for the list to
     * load. It returns the same activity so it can wrap AppRun.launch().
     */
    static Activity courseTab(Activity main) {
        ((FragmentTabHost) main.findViewById(R.id.tab_host)).setCurrentTab(0);
        AppRun.idle(1500);
        return main;
    }

    /**
     * Works on whatever dialog opened last. A DatePicker, if present, is set to tomorrow; a
     * TimePicker, if present, is set to hour:minute. Then 确定 is tapped. A date-only dialog ignores
     * the hour and minute arguments.
     */
    private static void pick(int hour, int minute) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        DatePicker date = find(dialog.getWindow().getDecorView(), DatePicker.class);
        if (date != null) {
            Calendar tomorrow = Calendar.getInstance();
            // Calendar.add rolls over month and year, so on 31 December this gives 1 January of
            // the next year.
            tomorrow.add(Calendar.DAY_OF_MONTH, 1);
            date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        }
        TimePicker time = find(dialog.getWindow().getDecorView(), TimePicker.class);
        if (time != null) {
            time.setCurrentHour(hour);
            time.setCurrentMinute(minute);
        }
        Ui.tap(text(dialog.getWindow().getDecorView(), "确定"));
        // A short idle lets the dialog close and the chosen value reach its field before the next
        // tap.
        AppRun.idle(100);
    }

    private static void addOutline(Activity add, String title) throws Exception {
        // tv_add_outline opens the lesson form as a sub-screen, and edit runs the outline filler
        // on it.
        Ui.tap(add.findViewById(R.id.tv_add_outline));
        edit(add, outline(title));
    }

    private static LiveRun.Filler outline(String title) {
        // Fills a lesson form: date tomorrow, start 10:00, end 10:45, which gives the 45-minute
        // schedule_length asserted later. It then sets the title, sets the content to "内容" plus
        // the title, and submits with next_step.
        return outline -> {
            Ui.tap(outline.findViewById(R.id.ll_course_date));
            pick(0, 0);
            Ui.tap(outline.findViewById(R.id.ll_course_start));
            pick(10, 0);
            Ui.tap(outline.findViewById(R.id.ll_course_end));
            pick(10, 45);
            ((EditText) outline.findViewById(R.id.et_title)).setText(title);
            ((EditText) outline.findViewById(R.id.edit_content)).setText("内容" + title);
            Ui.tap(outline.findViewById(R.id.next_step));
        };
    }

    /** Title, prices 19.9/5, grades 七年级 and 八年级 (a primary grade refused) with 数学, introduction and a knowledge point. */
    private static void fillCourse(Activity add) throws Exception {
        Ui.tap(add.findViewById(R.id.ll_course_title));
        edit(add, e -> {
            ((EditText) e.findViewById(R.id.edit)).setText("有理数专题");
            Ui.tap(e.findViewById(R.id.title_right));
        });
        Ui.tap(add.findViewById(R.id.ll_course_price));
        edit(add, e -> {
            ((EditText) e.findViewById(R.id.edit)).setText("19.9");
            ((EditText) e.findViewById(R.id.edit_replay)).setText("5");
            Ui.tap(e.findViewById(R.id.title_right));
        });
        Ui.tap(add.findViewById(R.id.ll_course_grade));
        edit(add, e -> {
            GridView grades = e.findViewById(R.id.grade_grid);
            // Grid position n is grade n+1: positions 6 and 7 become grade_group [7,8] in the
            // first test, and position 0 is 一年级 in the next one. Subject position 1 is 数学.
            Ui.tapItem(grades, 6);
            Ui.tapItem(grades, 7);
            Ui.tapItem(grades, 2); // another school period: refused
            Ui.tapItem((GridView) e.findViewById(R.id.subject_grid), 1);
            Ui.tap(e.findViewById(R.id.next_step));
        });
        Ui.tap(add.findViewById(R.id.ll_course_introduce));
        edit(add, e -> {
            ((EditText) e.findViewById(R.id.edit)).setText("初一有理数");
            Ui.tap(e.findViewById(R.id.title_right));
        });
        Ui.tap(add.findViewById(R.id.ll_course_knowledge));
        edit(add, e -> {
            // Only 正数和负数 ends up in the saved knowledge list, as the creation test asserts.
            tapRow(e, "有理数");
            tapRow(e, "正数和负数");
            Ui.tap(e.findViewById(R.id.title_right));
        });
    }

    @After
    public void unpaid() {
        // The paid flag is static, so without this reset a test that pays would make later
        // payments succeed too.
        PayTask.setPaidForTest(false);
    }

    private static String unique(String name) {
        // Appends the last six digits of nanoTime so titles from different tests and runs stay
        // distinct in shared lists. For example, "付费课" becomes "付费课123456".
        return name + System.nanoTime() % 1000000;
    }

    private static Map<String, String> enrol(String studentPhone, int id) throws Exception {
        // Logs the student in and enrols them in the live course through 300027, which must answer
        // code 0. It returns the student's login parameters for later backend checks.
        Map<String, String> student = login(studentPhone);
        // The form is a copy, so the returned login map does not carry the enrolment fields.
        Map<String, String> form = new HashMap<>(student);
        form.put("lesson_group_id", "" + id);
        form.put("is_live", "1");
        assertEquals(0, send(300027, form).getInt("code"));
        return student;
    }

    /** Teacher › 课程 › 添加: title, price, grades, introduction, knowledge point and two lessons; confirmed, listed with both lessons. */
    @Test
    public void l2_l3_l5_l6_l7_teacherCreatesLiveCourse() throws Exception {
        AppRun.saveLogin(AppRun.certifiedTeacher());
        Activity main = courseTab(AppRun.launch());
        // On the course tab, tv_screen is the add button for a certified teacher.
        Ui.tap(main.findViewById(R.id.tv_screen));
        Activity add = open(main);
        assertTrue(add instanceof CourseAddActivity);

        fillCourse(add);
        // The summary shows the first grade followed by 等, then the subject. The refused primary
        // grade does not appear.
        assertEquals("七年级等、数学", ((android.widget.TextView) add.findViewById(R.id.grade_content)).getText().toString());
        addOutline(add, "第一课");
        addOutline(add, "第二课");
        // The course-cache flag is set while the form is being filled, meaning a draft is kept. It
        // must be cleared once the course is submitted.
        assertTrue(UserPrefs.getInstance().isCourseCache());

        Ui.tap(add.findViewById(R.id.next_step));
        Dialog confirm = ShadowDialog.getLatestDialog();
        Ui.tap(confirm.findViewById(R.id.confirm));
        // Submission finishes the screen asynchronously, so the test idles until it does before
        // checking anything.
        AppRun.idleUntil(add::isFinishing);
        assertTrue(add.isFinishing());
        assertTrue(!UserPrefs.getInstance().isCourseCache());

        // The test reads index 0 of the teacher's list as the course just created.
        JSONObject made = send(300022, UserPrefs.getInstance().getLoginParams()).getJSONArray("lesson_group_list").getJSONObject(0);
        assertEquals("有理数专题", made.getString("name"));
        // The entered 19.9 comes back with two decimals.
        assertEquals("19.90", made.getString("live_price"));
        assertEquals("[7,8]", made.getJSONArray("grade_group").toString());
        assertEquals("[\"正数和负数\"]", made.getJSONArray("knowledge").toString());
        assertEquals(2, made.getJSONArray("singles").length());
        // 10:00 to 10:45 gives 45 minutes.
        assertEquals(45, made.getJSONArray("singles").getJSONObject(0).getInt("schedule_length"));
        // Drains the screens the main activity has already started, so the tab switch below starts
        // from an empty queue. The empty loop body is the whole point.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        ((FragmentTabHost) main.findViewById(R.id.tab_host)).setCurrentTab(2);
        // Leaving to tab 2 and returning through courseTab reloads the course tab, which must then
        // list the new course.
        courseTab(main);
        shows(main, "有理数专题");
    }

    /** L5 reopened with 一年级 and 数学: the primary grade still limits the subjects, so 物理 is not taken. */
    @Test
    public void l5_reopenedPrimaryGradeKeepsTheSubjectLimit() throws Exception {
        AppRun.saveLogin(AppRun.certifiedTeacher());
        Activity main = courseTab(AppRun.launch());
        Ui.tap(main.findViewById(R.id.tv_screen));
        Activity add = open(main);
        Ui.tap(add.findViewById(R.id.ll_course_grade));
        edit(add, e -> {
            // Position 0 is 一年级 and subject position 1 is 数学, so the first pass is accepted as is.
            Ui.tapItem((GridView) e.findViewById(R.id.grade_grid), 0);
            Ui.tapItem((GridView) e.findViewById(R.id.subject_grid), 1);
            Ui.tap(e.findViewById(R.id.next_step));
        });
        Ui.tap(add.findViewById(R.id.ll_course_grade)); // reopened with 一年级 and 数学
        edit(add, e -> {
            Ui.tapItem((GridView) e.findViewById(R.id.subject_grid), 3); // 物理: refused
            Ui.tap(e.findViewById(R.id.next_step));
        });
        // After reopening, the subject part is still only 数学.
        assertEquals("一年级、数学", ((android.widget.TextView) add.findViewById(R.id.grade_content)).getText().toString());
    }

    /** An uncertified teacher is told to wait for approval; nothing opens. */
    @Test
    public void l2_uncertifiedTeacherMayNotAddCourse() throws Exception {
        // loggedIn signs in a teacher who is not certified, unlike AppRun.certifiedTeacher().
        Activity main = courseTab(AppRun.loggedIn("TEACHER", 7));
        Ui.tap(main.findViewById(R.id.tv_screen));
        assertEquals("审核通过后才能添加课程哦~", ShadowToast.getTextOfLatestToast());
        // nextStarted returns null here, so the tap started no screen at all.
        assertNull(Ui.nextStarted(main));
    }

    /**
     * Student › 课程 lists the grade-7 course but not a grade-10 one; the free course is enrolled
     * once (报名 → bought detail), a second enrolment is refused; more detail shows the
     * introduction (L12).
     */
    @Test
    public void l1_l15_l16_l14_l12_studentEnrolsFreeCourse() throws Exception {
        Map<String, String> teacher = login(AppRun.certifiedTeacher());
        String free;
        // Creates a free course (price "0.00") with two lessons. The title is kept in free for
        // later lookups.
        int id = newCourse(teacher, free = unique("免费方程课"), "0.00", "第一课", "第二课");
        Map<String, String> high = new HashMap<>(teacher);
        high.put("title", "高一函数课");
        high.put("course", "数学");
        high.put("grade", "10");
        // Grade group [10] keeps this course out of the list for a grade-7 student, which the next
        // assertions rely on.
        high.put("grade_group", "[10]");
        high.put("introduction", "函数");
        high.put("live_price", "0");
        high.put("replay_price", "0");
        // singles is sent as a JSON string holding one lesson with a fixed future schedule and a
        // 45-minute length.
        high.put("singles", new JSONArray().put(new JSONObject().put("title", "一").put("schedule", "2030-01-01 10:00:00")
                .put("schedule_length", 45).put("introduction", "一")).toString());
        assertEquals(0, send(300021, high).getInt("code"));

        Activity main = courseTab(AppRun.loggedIn("STUDENT", 7));
        Map<String, String> student = UserPrefs.getInstance().getLoginParams();
        shows(main, free);
        // text returns null when no view shows that text.
        assertNull(text(main, "高一函数课"));
        tapRow(main, free);
        Activity detail = open(main);
        assertTrue(detail instanceof StudentMainCourseDetailActivity);
        shows(detail, "第一课");
        // next_step is 报名. For a free course it enrols at once: the unbought detail finishes and
        // opens the bought detail.
        Ui.tap(detail.findViewById(R.id.next_step));
        AppRun.idle(1000);
        assertTrue(detail.isFinishing());
        Activity bought = open(detail);
        assertTrue(bought instanceof StudentCourseDetailActivity);
        shows(bought, "第二课");
        // Read with the student's own parameters, bought is 1 for this course.
        assertEquals(1, course(student, id).getInt("bought"));
        Map<String, String> again = new HashMap<>(student);
        again.put("lesson_group_id", "" + id);
        again.put("is_live", "1");
        // The same 300027 request sent again is refused with error_msg 您已报名.
        assertEquals("您已报名", send(300027, again).getString("error_msg"));
        // The teacher still sees a bought_count of 1, so the refused repeat was not counted.
        assertEquals(1, course(teacher, id).getInt("bought_count"));

        Ui.tap(bought.findViewById(R.id.ll_more_layout));
        Activity more = open(bought);
        // The more-detail screen is expected to show "简介" followed by the course title.
        shows(more, "简介" + free);

    }

    /** L9-L11: the teacher adds a lesson (添加中断课程, 300030), deletes one (管理, 300032) and sees the enrolled student with the amount. */
    @Test
    public void l9_l10_l11_teacherManagesLessonsAndSeesEnrolment() throws Exception {
        String phone = AppRun.certifiedTeacher();
        Map<String, String> teacher = login(phone);
        String title = unique("几何课");
        int id = newCourse(teacher, title, "0.00", "一", "二");
        // A fresh grade-7 student is registered and enrolled through the backend before the
        // teacher opens the app.
        String studentPhone = AppRun.register("STUDENT", 7);
        enrol(studentPhone, id);
        AppRun.saveLogin(phone);
        Activity main = courseTab(AppRun.launch());
        tapRow(main, title);
        Activity detail = open(main);
        assertTrue(detail instanceof CourseDetailActivity);
        // Lesson rows read as "n-title", so "2-二" is the second lesson.
        shows(detail, "2-二");
        // title_right opens the add-lesson form, filled by the same outline filler. The new lesson
        // then appears as "3-三".
        Ui.tap(detail.findViewById(R.id.title_right));
        edit(detail, outline("三"));
        shows(detail, "3-三");

        // Management mode shows a delete icon on each lesson row.
        Ui.tap(detail.findViewById(R.id.tv_manager));
        View row = shows(detail, "2-二");
        // Climbs from the matched text up to the direct child of ll_course_container. That child
        // is the whole row, so the delete icon found under it belongs to lesson 二.
        while (row.getParent() != detail.findViewById(R.id.ll_course_container)) {
            row = (View) row.getParent();
        }
        Ui.tap(row.findViewById(R.id.iv_delete));
        Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm));
        AppRun.idle(500);
        JSONArray singles = course(teacher, id).getJSONArray("singles");
        // Deleting 二 leaves 一 and 三, so index 1 must be 三.
        assertEquals(2, singles.length());
        assertEquals("三", singles.getJSONObject(1).getString("title"));

        // ll_enroll_layout opens the list of enrolled students.
        Ui.tap(detail.findViewById(R.id.ll_enroll_layout));
        Activity enrolled = open(detail);
        // The student is listed as 测试 followed by the phone from index 7 on. For example,
        // 13800001234 gives 测试1234.
        shows(enrolled, "测试" + studentPhone.substring(7));
    }

    /** L18: Student › 我的 › 我的课程 lists the bought course; tapping it opens its bought detail (L14), whose share opens the share panel (L17). */
    @Test
    public void l18_l14_l17_myBoughtCoursesAndShare() throws Exception {
        Map<String, String> teacher = login(AppRun.certifiedTeacher());
        String title = unique("已购课");
        int id = newCourse(teacher, title, "0.00", "一");
        String phone = AppRun.register("STUDENT", 7);
        enrol(phone, id);
        AppRun.saveLogin(phone);
        Activity main = AppRun.launch();
        ((FragmentTabHost) main.findViewById(R.id.tab_host)).setCurrentTab(2);
        AppRun.idle(1000);
        Ui.tap(main.findViewById(R.id.tv_my_course));
        Activity mine = open(main);
        tapRow(mine, title);
        Activity bought = open(mine);
        assertTrue(bought instanceof StudentCourseDetailActivity);
        // The bought course's single lesson is shown as "1-一".
        shows(bought, "1-一");

        Ui.tap(bought.findViewById(R.id.iv_share));
        AppRun.idle(500);
        android.app.AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        // The share panel is an AlertDialog whose list starts with 微信.
        assertEquals("微信", share.getListView().getAdapter().getItem(0));
    }

    /**
     * L16 paid: 报名 on a priced course opens the order; an unpaid order gives nothing; paid and
     * credited by the staff, the course is bought and its detail opens.
     */
    @Test
    public void l16_paidCourseIsBoughtOnlyWhenPaid() throws Exception {
        Map<String, String> teacher = login(AppRun.certifiedTeacher());
        String title = unique("付费课");
        int id = newCourse(teacher, title, "9.90", "一");
        Activity main = courseTab(AppRun.loggedIn("STUDENT", 7));
        Map<String, String> student = UserPrefs.getInstance().getLoginParams();
        tapRow(main, title);
        Activity detail = open(main);
        shows(detail, "9.9");
        Ui.tap(detail.findViewById(R.id.next_step));
        // On a priced course, 报名 starts the order screen for a result. The test runs that screen
        // itself from the same intent.
        org.robolectric.shadows.ShadowActivity.IntentForResult pay = shadowOf(detail).getNextStartedActivityForResult();
        Activity order = AppRun.start(pay.intent.getComponent().getClassName(), pay.intent);
        Ui.tap(order.findViewById(R.id.alipay));
        // PayTask is not marked paid yet, so this payment must leave the order open and the course
        // unbought.
        Ui.tap(order.findViewById(R.id.tv_pay));
        AppRun.idle(1000);
        assertTrue(!order.isFinishing());
        assertEquals(0, course(student, id).getInt("bought"));

        // With the paid flag set, the second tap finishes the order.
        PayTask.setPaidForTest(true);
        Ui.tap(order.findViewById(R.id.tv_pay));
        AppRun.idleUntil(order::isFinishing);
        // Crediting the latest order on the backend stands for the staff confirming payment, and
        // it is what makes bought become 1.
        Backend.get().markOrderPaid(Backend.get().lastOrderId());
        // Hands the order's result back to the detail screen as the framework would. The detail
        // then finishes and opens the bought detail.
        shadowOf(detail).receiveResult(pay.intent, shadowOf(order).getResultCode(), shadowOf(order).getResultIntent());
        assertTrue(detail.isFinishing());
        assertTrue(open(detail) instanceof StudentCourseDetailActivity);
        assertEquals(1, course(student, id).getInt("bought"));
    }

    /** L15 opened by an S19 lesson_start push (only the id): 报名 tapped before the course has loaded does nothing; the course then shows. */
    @Test
    public void l15_l16_s19_enrolTappedBeforeThePushedCourseLoads() throws Exception {
        int id = newCourse(login(AppRun.certifiedTeacher()), unique("推送课"), "0.00", "第一课");
        AppRun.loggedIn("STUDENT", 7);
        // Drains the screens started so far, so the one started by the push is the next in the
        // queue.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        // A JPush notification-opened intent whose extra JSON carries only type lesson_start and
        // the course id. MyReceiver starts a screen for it.
        new MyReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED")
                .putExtra("cn.jpush.android.EXTRA", "{\"type\":\"lesson_start\",\"lesson_group_id\":" + id + "}"));
        Intent pushed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity detail;
        synchronized (Backend.get()) { // the backend answers nothing meanwhile: the course (300026) is still loading
            detail = AppRun.start(pushed.getComponent().getClassName(), pushed);
            // The tap happens while the course data has not arrived yet.
            Ui.tap(detail.findViewById(R.id.next_step));
        }
        // Once the lock is released the course loads and lists 第一课. The earlier tap started
        // nothing, as nextStarted shows.
        shows(detail, "第一课");
        assertNull(Ui.nextStarted(detail));
    }

    /** L13: a cached course (its lessons downloaded as a replay download keeps them) opens from the cache list (M10); a lesson opens its replay; more detail (L12). */
    @Test
    public void l13_cachedCourseDetail() throws Exception {
        String phone = AppRun.certifiedTeacher();
        Map<String, String> teacher = login(phone);
        String title = unique("缓存课");
        int id = newCourse(teacher, title, "0.00", "一", "二");
        // Turns the backend's course JSON into a CourseDetailInfo with Gson and stores it in the
        // offline cache, as a download would.
        CourseDetailInfo info = GsonUtils.fromJson(course(teacher, id).toString(), CourseDetailInfo.class);
        CourseDetailDao.getInstance().saveCourse(info);
        for (OutlineInfo lesson : info.getSingles()) {
            // Each lesson gets a real temp file, because the cache lists only downloaded lessons
            // whose file exists.
            java.io.File audio = java.io.File.createTempFile("lesson", ".aac");
            String url = "http://audio.example/" + lesson.getId() + ".aac";
            CourseOutlineDao.getInstance().saveOutline(lesson, url, audio.getPath(), id);
            // State 2 marks the lesson as downloaded.
            CourseOutlineDao.getInstance().updateState(url, 2);
        }
        AppRun.saveLogin(phone);
        AppRun.launch();
        // M10 (我的 › 课程缓存) is another group's job: its screen is started as that row starts it.
        Activity cache = AppRun.start(CourseCacheActivity.class.getName(), new Intent(RuntimeEnvironment.getApplication(), CourseCacheActivity.class));
        tapRow(cache, title);
        Activity detail = open(cache);
        assertTrue(detail instanceof CourseCacheDetailActivity);
        // "-二" matches the row of the second lesson, whatever its number prefix.
        shows(detail, "-二");
        Ui.tap(shows(detail, "课程回放"));
        // Compares only the simple class name by dropping everything up to the last dot. For
        // example, ".ui.live.ReplayActivity" becomes "ReplayActivity".
        assertEquals("ReplayActivity", Ui.nextStarted(detail).getComponent().getShortClassName().replaceAll(".*\\.", ""));
        Ui.tap(detail.findViewById(R.id.ll_more_layout));
        shows(open(detail), "简介" + title);
    }

    /** L31 and L33, the old screens, from their own start: 进行中 opens the (empty) ongoing list; a single lesson is created (300000). */
    @Test
    public void l31_l33_oldCourseScreens() throws Exception {
        String phone = AppRun.certifiedTeacher();
        AppRun.saveLogin(phone);
        AppRun.launch();
        Activity mine = AppRun.start(MyCourseActivity.class.getName(), new Intent(RuntimeEnvironment.getApplication(), MyCourseActivity.class));
        Ui.tap(mine.findViewById(R.id.ongoing_layout));
        // 进行中 must start OngoingCourseActivity.
        assertEquals(OngoingCourseActivity.class.getName(), Ui.nextStarted(mine).getComponent().getClassName());

        Activity add = AppRun.start(LessonAddActivity.class.getName(), new Intent(RuntimeEnvironment.getApplication(), LessonAddActivity.class));
        String title = unique("单节课");
        ((EditText) add.findViewById(R.id.name)).setText(title);
        Ui.tap(add.findViewById(R.id.title_right));
        // Submitting with only a name is refused with the need_lesson_introduce toast.
        assertEquals(add.getString(R.string.need_lesson_introduce), ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.introduce)).setText("一节课");
        ((EditText) add.findViewById(R.id.subject)).setText("数学");
        ((EditText) add.findViewById(R.id.grade)).setText("7");
        ((EditText) add.findViewById(R.id.date)).setText("2030-01-01 10:00:00");
        ((EditText) add.findViewById(R.id.length)).setText("45");
        // With every field filled, submission finishes the screen once the backend call is done.
        Ui.tap(add.findViewById(R.id.title_right));
        AppRun.idleUntil(add::isFinishing);
        assertTrue(add.isFinishing());
        // The teacher's course list, read as raw JSON text, must contain the new title.
        assertTrue(send(300022, login(phone)).toString().contains(title));
    }

    /** L4, L8: 添加课程 (its Settings row is hidden): a recorded course whose lesson carries the picked file, uploaded (400008 + OSS); its lesson is listed as ended with the video. */
    @Test
    public void l4_l8_teacherCreatesRecordedCourse() throws Exception {
        AppRun.saveLogin(AppRun.certifiedTeacher());
        Activity main = AppRun.launch();
        // The picked file is placed where the scanner screen looks for it, which tapRow confirms
        // below.
        java.io.File dir = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "tencent/QQfile_recv");
        dir.mkdirs();
        // Five characters of three UTF-8 bytes each, repeated 300 times, gives 4500 bytes. These
        // are compared byte for byte after upload.
        byte[] video = "第一课录像".repeat(300).getBytes("UTF-8");
        java.nio.file.Files.write(new java.io.File(dir, "第一课录像.pdf").toPath(), video);
        // Settings keeps its 添加课程 row hidden: the screen is started by its own start method
        VideoCourseAddActivity.start(main);
        Activity add = open(main);
        fillCourse(add);
        Ui.tap(add.findViewById(R.id.tv_add_outline));
        edit(add, e -> {
            outline("第一课").fill(e);
            // After the filler's next_step the lesson form is still open, since no video has been
            // picked yet.
            assertTrue(!e.isFinishing());
            Ui.tap(e.findViewById(R.id.ll_course_video));
            edit(e, scanner -> {
                tapRow(scanner, "第一课录像.pdf");
                Ui.tap(scanner.findViewById(R.id.title_right));
            });
            Ui.tap(e.findViewById(R.id.next_step));
            // The second next_step uploads the file, so the test waits until the form finishes.
            AppRun.idleUntil(e::isFinishing);
        });
        Ui.tap(add.findViewById(R.id.next_step));
        Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm));
        AppRun.idleUntil(add::isFinishing);
        assertTrue(add.isFinishing());
        JSONObject lesson = send(300022, UserPrefs.getInstance().getLoginParams()).getJSONArray("lesson_group_list")
                .getJSONObject(0).getJSONArray("singles").getJSONObject(0);
        // Status 2 is how the lesson is listed as ended.
        assertEquals(2, lesson.getInt("status"));
        // Downloads the stored video_url and checks it matches the bytes written.
        try (java.io.InputStream in = new java.net.URL(lesson.getString("video_url")).openStream()) {
            assertTrue(java.util.Arrays.equals(video, in.readAllBytes()));
        }
    }

    /** L3's draft: what was entered survives leaving the screen and is restored on 恢复; ticking 不再提示 drops it. */
    @Test
    public void l3_draftIsRestoredOrDropped() throws Exception {
        AppRun.saveLogin(AppRun.certifiedTeacher());
        Activity main = courseTab(AppRun.launch());
        Ui.tap(main.findViewById(R.id.tv_screen));
        Activity add = open(main);
        Ui.tap(add.findViewById(R.id.ll_course_title));
        edit(add, e -> {
            ((EditText) e.findViewById(R.id.edit)).setText("草稿课");
            Ui.tap(e.findViewById(R.id.title_right));
        });
        // Leaves without submitting, so the entered title stays as a draft.
        add.finish();
        Activity again = AppRun.start(CourseAddActivity.class.getName(), new Intent(main, CourseAddActivity.class));
        // The restarted screen offers to restore the draft, and confirm is 恢复.
        Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm));
        assertEquals("草稿课", ((android.widget.TextView) again.findViewById(R.id.course_content)).getText().toString());
        again.finish();
        Activity third = AppRun.start(CourseAddActivity.class.getName(), new Intent(main, CourseAddActivity.class));
        Dialog restore = ShadowDialog.getLatestDialog();
        // cb_not_load is 不再提示. Ticking it and then cancelling must clear the title and the draft
        // flag.
        Ui.tap(restore.findViewById(R.id.cb_not_load));
        Ui.tap(restore.findViewById(R.id.cancel));
        AppRun.idle(100);
        assertEquals("", ((android.widget.TextView) third.findViewById(R.id.course_content)).getText().toString());
        assertTrue(!UserPrefs.getInstance().isCourseCache());
    }
}
