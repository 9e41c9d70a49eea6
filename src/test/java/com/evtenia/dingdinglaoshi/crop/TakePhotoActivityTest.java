/*
 * Opens the camera screen under Robolectric with a "path" extra pointing into the app cache, then
 * taps the take-photo control. It checks that the screen finishes with RESULT_OK, hands back the
 * same path under "path", and leaves a regular file at that path.
 */
package com.evtenia.dingdinglaoshi.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TakePhotoActivityTest {

    /** Job I3: the camera screen writes the photo to the given path and returns that path. */
    @Test
    public void photoIsWrittenToTheGivenPathAndReturned() {
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "question.jpg");
        // The screen reads its destination from the "path" extra, and the result must echo exactly
        // this absolute string.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TakePhotoActivity.class)
                .putExtra("path", target.getAbsolutePath());
        // setup() takes the activity through create, start and resume, so its views exist before
        // the tap.
        TakePhotoActivity activity = Robolectric.buildActivity(TakePhotoActivity.class, intent).setup().get();

        Ui.tap(activity.findViewById(R.id.tv_take_photo));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(target.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("path"));
        assertTrue(target.isFile());
    }
}
