/*
 * Robolectric tests for screens reached without in-app navigation: a student's practice books
 * screen started by class name, the course landing page reached through a shared MobLink link, and
 * a search fragment hosted in a bare AppCompatActivity. Accounts and data are first set up with
 * Ui.call against the backend, then each screen is opened and checked through its visible texts.
 * sharedLink files the scene a sharer would file, waits for its id, switches the login to the
 * student and opens the link, returning the screen the restore starts. Both course tests create a
 * course with one future lesson and read its id from the teacher's course list.
 */
package com.evtenia.dingdinglaoshi.book;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.AppRun;
import com.evtenia.dingdinglaoshi.Backend;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.Ui;
import com.evtenia.dingdinglaoshi.ui.search.SearchFragment;
import com.mob.moblink.ActionListener;
import com.mob.moblink.MobLink;
import com.mob.moblink.Scene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import static com.evtenia.dingdinglaoshi.book.BookJobsTest.MATH_BOOK;
import static com.evtenia.dingdinglaoshi.Ui.call;
import static com.evtenia.dingdinglaoshi.Ui.click;
import static com.evtenia.dingdinglaoshi.book.BookJobsTest.clickText;
import static com.evtenia.dingdinglaoshi.book.BookJobsTest.find;
import static com.evtenia.dingdinglaoshi.book.BookJobsTest.next;
import static com.evtenia.dingdinglaoshi.Ui.texts;
import static com.evtenia.dingdinglaoshi.book.BookJobsTest.userId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Screens nothing in the app starts (B3, B27) and the shared course landing page (B26). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class LandingJobsTest {

    @Test
    public void b3_studentPracticeBooksFollowThePickedGrade() throws Exception {
        String phone = AppRun.register("STUDENT", 7);
        // Call 600007 adds book 1 for the student, so the list first shows MATH_BOOK before the
        // grade is changed.
        call(phone, 600007, "book_id_list", "[1]");
        AppRun.saveLogin(phone);
        AppRun.launch();
        Activity books = AppRun.start("com.evtenia.dingdinglaoshi.ui.book.StudentBookActivity", new Intent());
        assertTrue(texts(books), texts(books).contains(MATH_BOOK));
        click(books, R.id.tv_grade);
        // The grade picker is a PopupWindow, so it is taken from the application shadow's latest
        // popup rather than from the activity's views.
        PopupWindow grades = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Ui.tap(find(grades.getContentView(), "一年级"));
        // Picking 一年级 reloads the list; the wait lets it refresh, after which the book added above
        // must be gone.
        AppRun.idle(1000);
        assertTrue(texts(books), !texts(books).contains(MATH_BOOK));
    }

    @Test
    public void b26_sharedCourseLanding() throws Exception {
        String teacher = AppRun.register("TEACHER", 7);
        // Live and replay are both free here; grade_group and singles are passed as JSON text,
        // with one lesson scheduled in the future.
        assertEquals(0, call(teacher, 300021, "title", "有理数专题课", "course", "数学", "grade", "7", "grade_group", "[7]",
                "introduction", "三节课讲透有理数", "live_price", "0", "replay_price", "0",
                "singles", "[{\"title\":\"第一讲\",\"schedule\":\"2099-01-01 08:00\"}]").getInt("code"));
        // The new course's id is read from the first entry of the teacher's lesson_group_list.
        String course = call(teacher, 300022).getJSONArray("lesson_group_list").getJSONObject(0).getString("id");
        // The student is registered here but is only logged in inside sharedLink, after the scene
        // has been filed under the teacher.
        Activity landing = sharedLink(teacher, course, AppRun.register("STUDENT", 7));
        assertEquals("ShareCourseDetailActivity", landing.getClass().getSimpleName());
        assertEquals("有理数专题课", ((TextView) landing.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(texts(landing), texts(landing).contains("第一讲"));
    }

    @Test
    public void b26_freeLiveCourseEnrolsTheStudentForTheLiveLessons() throws Exception {
        String teacher = AppRun.register("TEACHER", 7);
        // Live is free while the replay costs 9.9, the case in which buying before the start
        // enrols the student for the live lessons.
        assertEquals(0, call(teacher, 300021, "title", "有理数专题课", "course", "数学", "grade", "7", "grade_group", "[7]",
                "introduction", "三节课讲透有理数", "live_price", "0", "replay_price", "9.9",
                "singles", "[{\"title\":\"第一讲\",\"schedule\":\"2099-01-01 08:00\"}]").getInt("code"));
        String course = call(teacher, 300022).getJSONArray("lesson_group_list").getJSONObject(0).getString("id");
        String student = AppRun.register("STUDENT", 7);
        Activity landing = sharedLink(teacher, course, student);
        // 购买 on a course not yet started: the live lessons are free, the replay is not
        click(landing, R.id.next_step);
        // If the next screen is not the student course detail, the latest toast text is shown as
        // the failure message.
        assertEquals(ShadowToast.getTextOfLatestToast(), "StudentCourseDetailActivity", next(landing));
        // is_live 1 in the student's view of the course records the live enrolment.
        assertEquals(1, call(student, 300026, "lesson_group_id", course).getJSONObject("lesson_group").getInt("is_live"));
    }

    /** The student opens the teacher's shared link of the course, as MobLink restores the scene. */
    private static Activity sharedLink(String teacher, String course, String student) throws Exception {
        // the sharer's app files the scene as StudentCourseDetailActivity does
        HashMap<String, Object> params = new HashMap<>();
        // The scene carries the sharer's user id, the course id and an empty flag under path
        // /course; openLink later restores these into the started intent.
        params.put("user_id", userId(teacher));
        params.put("course_id", course);
        params.put("flag", "");
        Scene scene = new Scene();
        scene.path = "/course";
        scene.params = params;
        // getMobID answers through a callback, so the id is kept in a one-slot array the listener
        // can write to, and idleUntil polls until it is set; onError leaves it null.
        final String[] mobId = new String[1];
        MobLink.getMobID(scene, new ActionListener() {
            public void onResult(Object data) {
                mobId[0] = (String) data;
            }

            public void onError(Throwable t) {
            }
        });
        AppRun.idleUntil(() -> mobId[0] != null);
        // The login switches to the student only after the scene has been filed under the teacher.
        AppRun.saveLogin(student);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        MobLink.openLink(RuntimeEnvironment.getApplication(), mobId[0]);
        // openLink starts the restored screen through the application, so its intent is taken from
        // the application shadow and started by class name with its extras.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return AppRun.follow(AppRun.start(opened.getComponent().getClassName(), opened));
    }

    @Test
    public void b27_searchTeachersByKeyword() throws Exception {
        String teacher = AppRun.register("TEACHER", 7);
        // Call 110000 files the teacher's details with a school name that contains the search
        // keyword 育才; the backend then approves the certification before the search runs.
        call(teacher, 110000, "jiao_ling", "5", "course", "数学", "grade", "7", "school_name", "育才中学");
        Backend.get().approveCertification(userId(teacher));
        AppRun.loggedIn("STUDENT", 7);
        // SearchFragment is added to a plain AppCompatActivity set up by Robolectric, and
        // commitNow makes its views exist before findViewById runs.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SearchFragment()).commitNow();
        AppRun.idle(500);
        ((EditText) host.findViewById(R.id.et_search)).setText("育才");
        click(host, R.id.tv_search);
        // The expected name is read from a login as the teacher, so the check matches whatever
        // real_name the server holds.
        String name = Ui.login(teacher, AppRun.PASSWORD).getJSONObject("user").getString("real_name");
        assertTrue(texts(host), texts(host).contains(name));
        clickText(host, name);
        assertEquals("TeacherInfoActivity", next(host));
    }
}
