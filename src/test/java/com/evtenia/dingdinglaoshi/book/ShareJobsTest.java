/*
 * A single Robolectric test that prepares a recorded explanation for exam 102 with two seconds of
 * audio, shares the exam from a student's page screen, and opens the link as a second student. The
 * audio is uploaded with a plain HTTP PUT to the storage slot the backend hands out, then bound to
 * the exam's drawing, so playback on the landing page has a file to run to its end. The share
 * intent's text carries the MobLink id; a regular expression extracts it, and openLink restores it
 * into the landing screen.
 */
package com.evtenia.dingdinglaoshi.book;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.AppRun;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.Ui;
import com.evtenia.dingdinglaoshi.utils.SessionAndPlaybackTest;
import com.mob.moblink.MobLink;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.evtenia.dingdinglaoshi.book.BookJobsTest.MATH_BOOK;
import static com.evtenia.dingdinglaoshi.Ui.call;
import static com.evtenia.dingdinglaoshi.Ui.click;
import static com.evtenia.dingdinglaoshi.book.BookJobsTest.clickInDialog;
import static com.evtenia.dingdinglaoshi.book.BookJobsTest.clickText;
import static com.evtenia.dingdinglaoshi.book.BookJobsTest.openPages;
import static com.evtenia.dingdinglaoshi.book.BookJobsTest.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing an exam and the shared exam's landing page (B10, B25). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class ShareJobsTest {

    @Test
    public void b10_b25_shareAnExamAndOpenTheLink() throws Exception {
        // The shared record helper is called with 102 and returns the teacher account used for the
        // calls that follow.
        String teacher = record(102);
        // its 2 s of audio, put in the storage and bound to the recording as the recording screen does (400008, 200008)
        JSONObject slot = call(teacher, 400008, "file", "lesson.wav", "usage", "audio");
        // The upload URL joins the oss.endpoint system property with the bucket and object named
        // in the slot reply; if that property is unset, the URL begins with "null" and new URL
        // throws.
        HttpURLConnection put = (HttpURLConnection) new URL(System.getProperty("oss.endpoint") + "/" + slot.getString("bucket") + "/" + slot.getString("object")).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        // wav is given the file name and 2000, the 2 s of audio noted above, and its bytes are
        // written as the PUT body.
        put.getOutputStream().write(Files.readAllBytes(Paths.get(SessionAndPlaybackTest.wav("lesson.wav", 2000))));
        assertEquals(200, put.getResponseCode());
        // The exam's drawing_id is what call 200008 binds to the uploaded file's id.
        String drawing = call(teacher, 650005, "exam_id", "102").getJSONObject("exam").getString("drawing_id");
        assertEquals(0, call(teacher, 200008, "drawing_id", drawing, "file_id", slot.getString("id")).getInt("code"));
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // A package named com.tencent.mm is registered with the shadow package manager before the
        // share choices are used.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        String phone = AppRun.register("STUDENT", 7);
        AppRun.saveLogin(phone);
        Activity pages = AppRun.follow(clickText(openPages(AppRun.launch(), "第一章"), "1.1"));
        clickText(pages, "分享");
        clickText(pages, "微信");
        Intent sent = shadowOf(pages).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The text must contain mobid=<word characters>&&id=102; group 1 is the id that openLink
        // takes, so for "mobid=abc123&&id=102" it is abc123.
        Matcher link = Pattern.compile("mobid=(\\w+)&&id=102").matcher(text);
        assertTrue(text, link.find());
        // B25: a friend who uses the app opens the link
        String friend = AppRun.register("STUDENT", 7);
        AppRun.saveLogin(friend);
        // The friend is logged in and granted storage before the link opens, and the started
        // intent is then taken from the application shadow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        MobLink.openLink(RuntimeEnvironment.getApplication(), link.group(1));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity landing = AppRun.follow(AppRun.start(opened.getComponent().getClassName(), opened));
        assertEquals("SharePracticeListActivity", landing.getClass().getSimpleName());
        assertEquals(MATH_BOOK, ((TextView) landing.findViewById(R.id.tv_book_name)).getText().toString());
        // play: the friend has not bought the book, so the explanation opens on a trial
        click(landing, R.id.start);
        clickInDialog(R.id.confirm);
        // Confirming starts a trial, which the server counts as trail_count 1; a second dialog
        // containing 流量 is confirmed only when it is showing.
        assertEquals(1, call(friend, 800004).getInt("trail_count"));
        if (Ui.dialogTexts().contains("流量")) {
            clickInDialog(R.id.confirm);
        }
        // played to its end: the finished state, not the error
        SeekBar progress = landing.findViewById(R.id.progress);
        // The wait ends when the bar reaches 100 or the error view shows, and the two asserts then
        // tell which of them ended it.
        AppRun.idleUntil(() -> progress.getProgress() == 100 || landing.findViewById(R.id.error).isShown());
        assertEquals(100, progress.getProgress());
        assertFalse(landing.findViewById(R.id.error).isShown());
        click(landing, R.id.view_book_bg);
        // view_book_bg starts the book's practice search; the class name is cut after its last dot
        // so it can be compared with the simple name.
        assertEquals("SearchPracticeActivity", shadowOf(landing).getNextStartedActivity().getComponent().getClassName().replaceAll(".*\\.", ""));
    }
}
