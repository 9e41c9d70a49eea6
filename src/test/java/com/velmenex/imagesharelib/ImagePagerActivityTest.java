/*
 * Robolectric test of the image pager activity on two local 60×40 PNGs, one red and one blue. It
 * checks that the pager opens on page 0 with indicator "1/2" and that the first page gets a
 * drawable. It then moves to page 1 and expects "2/2". writeImage makes the files, and awaitImage
 * waits for the asynchronous image load.
 */
package com.velmenex.imagesharelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImagePagerActivityTest {

    /** Job I1: the viewer opened on two local images shows the first, then pages to the second. */
    @Test
    public void showsFirstImageThenPagesToSecond() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] paths = {writeImage(app, "page1.png", Color.RED), writeImage(app, "page2.png", Color.BLUE)};

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // start only asks the caller to launch an intent; the test reads it from the caller's
        // shadow and builds the activity from it.
        ImagePagerActivity.start(caller, paths, paths, false);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        ImagePagerActivity activity = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        TextView indicator = activity.findViewById(R.id.indicator);

        assertEquals(0, pager.getCurrentItem());
        assertEquals("1/2", indicator.getText().toString());
        // Child 0 of the pager is the first page, whose image view is polled until its drawable is
        // set.
        assertNotNull(awaitImage(pager.getChildAt(0).findViewById(R.id.image)).getDrawable());

        pager.setCurrentItem(1);
        // Idling the main looper runs the work queued by the page change, so the indicator text is
        // updated before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/2", indicator.getText().toString());
    }

    private static String writeImage(Application app, String name, Color color) throws Exception {
        BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = image.getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, 60, 40);
        File file = new File(app.getFilesDir(), name);
        ImageIO.write(image, "png", file);
        return file.getAbsolutePath();
    }

    /** Glide decodes on its own threads and delivers on the main looper. */
    private static ImageView awaitImage(ImageView view) throws InterruptedException {
        // Each of up to 100 rounds sleeps 50 ms so background threads can progress, then runs 50
        // ms of main-looper time so their posted results land. The view is returned even if still
        // empty, which leaves the caller's assertNotNull to report the timeout.
        for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return view;
    }
}
