/*
 * Checks the image picker's camera path in Robolectric. A plain caller activity starts the picker,
 * and the picker's first grid tile opens TakePhotoActivity. A camera result carrying a file path
 * is then fed back, and the picker must finish with RESULT_OK and that one path in its
 * "select_result" list.
 */
package com.evtenia.dingdinglaoshi.multiimageselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.Ui;
import com.evtenia.dingdinglaoshi.crop.TakePhotoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MultiImageSelectorActivityTest {

    /** Job I4: a picture taken from the picker's camera tile comes back in "select_result". */
    @Test
    public void photoFromCameraTileIsReturnedAsSelection() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // start only records an intent on the caller. That intent is read back so the picker is
        // built with exactly the extras start put into it.
        MultiImageSelectorActivity.start(caller, true, 1, true, null, 11);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        MultiImageSelectorActivity picker = Robolectric.buildActivity(MultiImageSelectorActivity.class, intent).setup().get();

        GridView grid = picker.findViewById(R.id.grid);
        // Position 0 must open the camera rather than select a picture; the assertion below checks
        // this.
        Ui.tapItem(grid, 0);
        Intent camera = shadowOf(picker).getNextStartedActivity();
        assertEquals(TakePhotoActivity.class.getName(), camera.getComponent().getClassName());

        shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("path", "/sdcard/q.jpg"));

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(Collections.singletonList("/sdcard/q.jpg"),
                shadowOf(picker).getResultIntent().getStringArrayListExtra("select_result"));
    }
}
