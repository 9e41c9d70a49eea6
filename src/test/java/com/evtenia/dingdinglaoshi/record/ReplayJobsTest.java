package com.evtenia.dingdinglaoshi.record;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.AppRun;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.Ui;
import com.evtenia.dingdinglaoshi.bean.LessonInfo;
import com.evtenia.dingdinglaoshi.bean.OutlineInfo;
import com.evtenia.dingdinglaoshi.test.LiveTestActivity;
import com.evtenia.dingdinglaoshi.test.StartLessonActivity;
import com.evtenia.dingdinglaoshi.test.Test02Activity;
import com.evtenia.dingdinglaoshi.ui.replay.ReplayVideoActivity;
import com.netease.nimlib.sdk.NimPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screens that nothing in the app starts (R19 video replay as the course screens start it, the
 * test/ screens R20, R22), started as their callers or the system would start them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReplayJobsTest {

    static Intent intent(Class<?> cls) {
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }

    /** R19: a lesson with a video URL plays it, titled with the lesson's title. */
    @Test
    public void r19_videoLessonReplay() throws Exception {
        AppRun.saveLogin(AppRun.register("STUDENT", 7));
        OutlineInfo lesson = new com.google.gson.Gson().fromJson(
                "{\"title\":\"第一课 有理数\",\"video_url\":\"http://127.0.0.1:1/v/lesson1.mp4\"}", OutlineInfo.class);
        Activity video = AppRun.start(ReplayVideoActivity.class.getName(), intent(ReplayVideoActivity.class).putExtra("lesson", lesson));
        assertEquals("第一课 有理数", ((TextView) video.findViewById(R.id.title)).getText().toString());
        assertEquals("http://127.0.0.1:1/v/lesson1.mp4", String.valueOf(shadowOf((android.widget.VideoView) video.findViewById(R.id.video_view)).getVideoURIString()));
        Ui.tap(video.findViewById(R.id.left_image));
        assertTrue(video.isFinishing());
    }

    /** R20: the fixed stroke appears on the test palette 3 s after the start, not before. */
    @Test
    public void r20_testScreenDrawsFixedStroke() {
        Activity test = AppRun.start(LiveTestActivity.class.getName(), intent(LiveTestActivity.class));
        assertTrue(Ui.blank(test.findViewById(R.id.mypalette)));
        AppRun.idle(2000);
        assertFalse(Ui.blank(test.findViewById(R.id.mypalette)));
    }

    /** R21: chapter 6 of book 1 (650006) lays its first page on the test frame layout and its second on the homework frame layout. */
    @Test
    public void r21_testScreenLaysOutChapterPages() throws Exception {
        AppRun.loggedIn("STUDENT", 7);
        Activity test = AppRun.start(Test02Activity.class.getName(), intent(Test02Activity.class));
        AppRun.idleUntil(() -> Ui.texts(test.findViewById(R.id.fl_02)).contains("作业"));
        assertEquals("|作业 第1题|", Ui.texts(test.findViewById(R.id.fl_01))); // exam 106 on page 4
        assertTrue(Ui.texts(test.findViewById(R.id.fl_02)).contains("作业 第")); // exam 107 on page 5
    }

    /** R22: a teacher's lesson room is created and joined under "name_id"; without a lesson the screen closes. */
    @Test
    public void r22_testScreenOpensLessonRoom() throws Exception {
        AppRun.loggedIn("TEACHER", 7); // signed in to NIM by the app's start
        LessonInfo lesson = new LessonInfo();
        lesson.setId((int) (System.nanoTime() % 100000));
        lesson.setName("有理数");
        AppRun.start(StartLessonActivity.class.getName(), intent(StartLessonActivity.class).putExtra("lesson", lesson));
        assertTrue(NimPeer.roomMembers("有理数_" + lesson.getId()).contains(NimPeer.account()));

        Activity none = AppRun.start(StartLessonActivity.class.getName(), intent(StartLessonActivity.class));
        assertTrue(none.isFinishing());
    }

    /** R22: a lesson left and started again joins the room that is still there (417 on creation). */
    @Test
    public void r22_lessonLeftThenStartedAgain() throws Exception {
        AppRun.loggedIn("TEACHER", 7);
        LessonInfo lesson = new LessonInfo();
        lesson.setId((int) (System.nanoTime() % 100000));
        lesson.setName("方程");
        String room = "方程_" + lesson.getId();
        ActivityController<StartLessonActivity> first = Robolectric.buildActivity(StartLessonActivity.class,
                intent(StartLessonActivity.class).putExtra("lesson", lesson)).setup();
        AppRun.idle(500);
        first.get().onBackPressed();
        first.pause().stop().destroy();
        AppRun.idle(500);
        assertFalse(NimPeer.roomMembers(room).contains(NimPeer.account()));
        AppRun.start(StartLessonActivity.class.getName(), intent(StartLessonActivity.class).putExtra("lesson", lesson));
        assertTrue(NimPeer.roomMembers(room).contains(NimPeer.account()));
    }
}
