/*
 * Robolectric tests for book reports. A student fills the report screen while the grade, course
 * and cover picker results are fed back by hand, and the server's list of the student's reports
 * confirms what was stored. The report then shows on the student's own reports screen, is approved
 * in the backend, and is liked by a second student whose two taps count once. A second test checks
 * that a report without grade and course is refused on the screen itself. cover writes a small PNG
 * into the cache so the image result carries a real file path.
 */
package com.evtenia.dingdinglaoshi.book;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;

import com.evtenia.dingdinglaoshi.AppRun;
import com.evtenia.dingdinglaoshi.Backend;
import com.evtenia.dingdinglaoshi.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static com.evtenia.dingdinglaoshi.Ui.call;
import static com.evtenia.dingdinglaoshi.Ui.click;
import static com.evtenia.dingdinglaoshi.book.BookJobsTest.clickInDialog;
import static com.evtenia.dingdinglaoshi.book.BookJobsTest.clickText;
import static com.evtenia.dingdinglaoshi.Ui.tab;
import static com.evtenia.dingdinglaoshi.Ui.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reporting a missing book, the board of reported books with likes, and my reported books (B11-B13). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class ReportJobsTest {

    @Test
    public void b11_b12_b13_reportABookThenLikeItOnTheBoard() throws Exception {
        String reporter = AppRun.register("STUDENT", 7);
        AppRun.saveLogin(reporter);
        Activity all = AppRun.follow(click(tab(AppRun.launch(), 1), R.id.iv_search_book));
        // title_right opens a dialog; after it is dismissed with cancel, the screen started from
        // the all-books list is the report screen.
        click(all, R.id.title_right);
        clickInDialog(R.id.cancel);
        Activity report = AppRun.follow(all);
        assertEquals("ReportBookActivity", report.getClass().getSimpleName());
        ((EditText) report.findViewById(R.id.et_title)).setText("八年级物理练习");
        ((EditText) report.findViewById(R.id.et_publish)).setText("科学出版社");
        // grade and course on their picker screen (request 1)
        click(report, R.id.ll_course_grade);
        // peek keeps the picker's start queued for follow, and its intent is needed later for
        // receiveResult.
        ShadowActivity.IntentForResult pick = shadowOf(report).peekNextStartedActivityForResult();
        Activity grades = AppRun.follow(report);
        clickText(grades, "七年级");
        clickText(grades, "数学");
        click(grades, R.id.next_step);
        // The picked 七年级 and 数学 come back through the result, and are checked later on the server
        // as grade 7 and course 数学.
        shadowOf(report).receiveResult(pick.intent, shadowOf(grades).getResultCode(), shadowOf(grades).getResultIntent());
        // the cover as the image picker (request 2) hands it back
        click(report, R.id.ll_image);
        // The for-result record is taken, then getNextStartedActivity pops a started intent so the
        // picker start is not returned by a later check.
        ShadowActivity.IntentForResult image = shadowOf(report).getNextStartedActivityForResult();
        assertEquals(2, image.requestCode);
        shadowOf(report).getNextStartedActivity();
        ArrayList<String> picked = new ArrayList<>();
        picked.add(cover(report));
        // The picker result is given as RESULT_OK with select_result holding one path, the PNG
        // written by cover.
        shadowOf(report).receiveResult(image.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", picked));
        clickText(report, "提交");
        // Submitting finishes the screen asynchronously, so the test waits until it is finishing;
        // if it never does, the latest toast text is the failure message.
        AppRun.idleUntil(report::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast(), report.isFinishing());
        // Call 670002 lists the reporter's books; the first entry is the one just reported.
        JSONObject mine = call(reporter, 670002).getJSONArray("bookInfos").getJSONObject(0);
        assertEquals("八年级物理练习", mine.getString("bookname"));
        assertEquals("数学", mine.getString("course"));
        assertEquals(7, mine.getInt("grade"));
        // B13: my reported books
        Activity myReports = AppRun.follow(clickText(tab(AppRun.launch(), 2), "提报的习题本"));
        assertEquals("MyReportBookActivity", myReports.getClass().getSimpleName());
        assertTrue(texts(myReports), texts(myReports).contains("八年级物理练习"));
        // B12: approved by staff, another student likes it on the board once
        Backend.get().approveBookRequest(mine.getInt("id"));
        String fan = AppRun.register("STUDENT", 7);
        AppRun.saveLogin(fan);
        Activity board = AppRun.follow(click(tab(AppRun.launch(), 1), R.id.iv_publish_book));
        assertEquals("ReportBookListActivity", board.getClass().getSimpleName());
        assertTrue(texts(board), texts(board).contains("八年级物理练习"));
        // The like button is tapped twice; the server count must stay 1, and the second tap shows
        // the already_up toast.
        click(board, R.id.tv_up);
        click(board, R.id.tv_up);
        JSONArray shown = call(fan, 670003, "grade", "7", "status", "2").getJSONArray("bookInfos");
        assertEquals(1, shown.getJSONObject(0).getInt("supporter_count"));
        assertEquals(board.getString(R.string.already_up), ShadowToast.getTextOfLatestToast());
        // a second like through the request is refused too
        assertEquals(1, call(fan, 670004, "book_request_id", mine.getString("id")).getInt("code"));
    }

    @Test
    public void reportNeedsGradeAndCourse() throws Exception {
        AppRun.loggedIn("STUDENT", 7);
        Activity report = AppRun.start("com.evtenia.dingdinglaoshi.ui.book.ReportBookActivity", new Intent());
        ((EditText) report.findViewById(R.id.et_title)).setText("无年级的书");
        // Only the title is filled; submitting shows the need_course_grade toast and the screen
        // stays open.
        clickText(report, "提交");
        assertEquals(report.getString(R.string.need_course_grade), ShadowToast.getTextOfLatestToast());
        assertTrue(!report.isFinishing());
    }

    /**
     * Writes a 60 by 80 ARGB_8888 bitmap filled with one colour as cover.png in the activity's
     * cache directory and returns its absolute path; PNG is lossless, so quality 100 has no
     * effect, and a second call overwrites the same file.
     */
    static String cover(Activity activity) throws Exception {
        File file = new File(activity.getCacheDir(), "cover.png");
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }
}
