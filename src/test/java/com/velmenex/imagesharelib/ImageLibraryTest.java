/*
 * Robolectric tests for the image library's two viewer-and-loader jobs. One checks that the
 * stitched viewer joins two solid-colour PNGs top over bottom, and that its download button saves
 * that join. The other uploads a photo, then loads the served copy as a circle and reads back its
 * cache. writeImage makes the input files in the app's files directory, and their paths feed the
 * activities, the upload task and the loader. Async work is awaited with AppRun.idleUntil, and
 * each wait is wrapped in assertTrue so a false result fails the test.
 */
package com.velmenex.imagesharelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.widget.ImageView;

import com.evtenia.dingdinglaoshi.AppRun;
import com.evtenia.dingdinglaoshi.bean.UploadUtils;
import com.evtenia.dingdinglaoshi.network.ContentImageUploadTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageLibraryTest {

    /** Job I2: a cross-page exam shows its two halves joined into one image and saves the join. */
    @Test
    public void i2_stitchedViewerJoinsBothHalvesAndSavesThem() throws Exception {
        // The top is 60×40 red and the bottom 60×30 blue, so the join should be 60 wide and 70
        // high, red on rows 0–39 and blue on rows 40–69.
        String top = writeImage("top.png", 60, 40, Color.RED);
        String bottom = writeImage("bottom.png", 60, 30, Color.BLUE);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // start only asks the caller to launch an intent; the test takes that intent from the
        // caller's shadow and builds the viewer from it itself.
        ImagePagerSplicingActivity.start(caller, new String[]{top}, new String[]{bottom}, true);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        ImagePagerSplicingActivity viewer = Robolectric.buildActivity(ImagePagerSplicingActivity.class, intent).setup().get();

        final ImageView image = viewer.findViewById(R.id.pager).findViewById(R.id.image);
        // The image arrives asynchronously, so the test waits until the view holds a
        // BitmapDrawable before casting it.
        assertTrue(AppRun.idleUntil(() -> image.getDrawable() instanceof BitmapDrawable));
        Bitmap joined = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(60, joined.getWidth());
        assertEquals(40 + 30, joined.getHeight());
        // Point (30,10) falls in the top's 40 rows and must be opaque red; point (30,60) is on row
        // 60, inside the bottom's rows 40–69, and must be opaque blue.
        assertEquals(0xffff0000, joined.getPixel(30, 10));
        assertEquals(0xff0000ff, joined.getPixel(30, 60));

        viewer.findViewById(R.id.pic_down).performClick();
        // The expected file sits under external storage in
        // ImageConfig.appName/ImageConfig.imageFolder and carries the bottom half's file name,
        // bottom.png.
        File saved = new File(Environment.getExternalStorageDirectory(), ImageConfig.appName + "/" + ImageConfig.imageFolder + "/bottom.png");
        Bitmap jpeg = BitmapFactory.decodeFile(saved.getPath());
        // The saved file must decode to the joined size, 60 by 70, not to either half alone.
        assertEquals(60, jpeg.getWidth());
        assertEquals(70, jpeg.getHeight());
    }

    /** Job I6: an uploaded photo's percent-encoded URL is loaded as a circle of the given size and cached as the served bytes. */
    @Test
    public void i6_loadsServedImageAsCircleAndCachesIt() throws Exception {
        // A logged-in state is set through AppRun before the upload task is built and run.
        AppRun.loggedIn("STUDENT", 7);
        String photo = writeImage("head.png", 80, 80, Color.GREEN);
        // The listener may be called on another thread, so the result goes through an
        // AtomicReference that the polling test thread can see.
        final AtomicReference<UploadUtils> uploaded = new AtomicReference<>();
        ContentImageUploadTask task = new ContentImageUploadTask(photo);
        task.setListener(new ContentImageUploadTask.ContentUploadListener() {
            public void onStart(String filePath) {
            }

            public void onSuccess(UploadUtils utils, String filePath) {
                uploaded.set(utils);
            }

            public void onFailure(String filePath) {
            }
        });
        task.execute();
        assertTrue(AppRun.idleUntil(() -> uploaded.get() != null));
        // The served URL is rebuilt from the upload answer, with every "head" turned into "%68ead"
        // ('h' percent-encoded). The loader must therefore reach the same resource through an
        // escaped path.
        final String url = ("https://" + uploaded.get().getUpload_url() + "/" + uploaded.get().getObject()).replace("head", "%68ead");

        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        ImageLoader.getInstance().loadCircle(view.getContext(), url, view, 20);
        assertTrue(AppRun.idleUntil(() -> view.getDrawable() instanceof RoundedBitmapDrawable));
        RoundedBitmapDrawable circle = (RoundedBitmapDrawable) view.getDrawable();
        assertTrue(circle.isCircular());
        // The bitmap width must equal dp2px of 20, so the size passed to loadCircle is taken in
        // dp.
        assertEquals(ImageLoader.getInstance().dp2px(view.getContext(), 20), circle.getBitmap().getWidth());

        final AtomicReference<File> cached = new AtomicReference<>();
        // getCachedFile runs on its own thread while the test thread polls the reference through
        // idleUntil.
        new Thread(() -> cached.set(ImageLoader.getInstance().getCachedFile(view.getContext(), url))).start();
        assertTrue(AppRun.idleUntil(() -> cached.get() != null));
        // The cached file must match the uploaded PNG byte for byte: the served bytes, not the
        // re-drawn circle.
        assertArrayEquals(Files.readAllBytes(new File(photo).toPath()), Files.readAllBytes(cached.get().toPath()));
    }

    /**
     * Fills a w×h RGB image with one colour, writes it as PNG under the app's files directory
     * (replacing any file of that name) and returns the absolute path.
     */
    static String writeImage(String name, int w, int h, Color color) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = image.getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, w, h);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        ImageIO.write(image, "png", file);
        assertNotNull(file);
        return file.getAbsolutePath();
    }
}
