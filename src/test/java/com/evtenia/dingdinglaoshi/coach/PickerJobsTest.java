/*
 * Checks two file pickers that are started without any call, each through AppRun.start. The first
 * seeds a download folder with a document and an audio file, opens the picker from the video
 * outline screen, and checks that the one listed file can be picked and is handed back and shown
 * as chosen. The second starts the explorer directly with logging switched on and looks for its
 * count line among Robolectric's captured logs.
 */
package com.evtenia.dingdinglaoshi.coach;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.AppRun;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.Ui;
import com.evtenia.dingdinglaoshi.bean.Document;
import com.evtenia.dingdinglaoshi.ui.coach.FileExplorerActivity;
import com.evtenia.dingdinglaoshi.ui.live.VideoOutlineAddActivity;
import com.evtenia.dingdinglaoshi.utils.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The file pickers that are not reached through a call: C12 (video lesson outline) and C13 (debug explorer). */
@RunWith(RobolectricTestRunner.class)
public class PickerJobsTest {

    /** C12: the outline's 视频 row opens the picker (request 1); WeChat's download folder is listed and the pick comes back as "result". */
    @Test
    public void c12_pickFileForVideoLesson() throws Exception {
        File dir = new File(android.os.Environment.getExternalStorageDirectory(), "tencent/MicroMsg/Download");
        dir.mkdirs();
        // Both files hold the same three bytes, so the single item listed shows the picker chooses
        // by file name, not content.
        java.nio.file.Files.write(new File(dir, "lesson.pptx").toPath(), new byte[]{1, 2, 3});
        java.nio.file.Files.write(new File(dir, "song.mp3").toPath(), new byte[]{1, 2, 3});
        Activity outline = AppRun.start(VideoOutlineAddActivity.class.getName(),
                new Intent(RuntimeEnvironment.getApplication(), VideoOutlineAddActivity.class));
        Ui.tap(outline.findViewById(R.id.ll_course_video));
        ShadowActivity.IntentForResult forResult = shadowOf(outline).getNextStartedActivityForResult();
        assertEquals(1, forResult.requestCode);

        Activity picker = AppRun.start(forResult.intent.getComponent().getClassName(), forResult.intent);
        RecyclerView list = picker.findViewById(R.id.recycler_view);
        // The listing fills in asynchronously, so the test waits for a first item before asserting
        // there is exactly one.
        AppRun.idleUntil(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        Ui.tap(list.getChildAt(0));
        Ui.tap(picker.findViewById(R.id.title_right));
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("lesson.pptx", ((Document) result.getSerializableExtra("result")).getName());

        // Returning the result with RESULT_OK makes the outline mark the video row as chosen.
        shadowOf(outline).receiveResult(forResult.intent, Activity.RESULT_OK, result);
        TextView video = outline.findViewById(R.id.video_content);
        assertEquals("已选择", video.getText().toString());
    }

    /** C13: nothing starts the explorer; started on its own, it loads the media store's documents and logs their count. */
    @Test
    public void c13_fileExplorerLogsDocuments() {
        Logger.enabled = true; // a debug build's logging
        // The finally block turns logging back off even if the start throws, so later tests run
        // without it.
        try {
            AppRun.start(FileExplorerActivity.class.getName(),
                    new Intent(RuntimeEnvironment.getApplication(), FileExplorerActivity.class));
        } finally {
            Logger.enabled = false;
        }
        boolean logged = false;
        // Any captured line starting with 数据长度： passes; the count it reports is not checked.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logged |= item.msg != null && item.msg.startsWith("数据长度：");
        }
        assertTrue(logged);
    }
}
