/*
 * Exercises the app's network layer: request callbacks and their thread, image upload through
 * ContentImageUploadTask, OCR through TextRequestTask, and downloads with notifications through
 * FileDownloader. Each asynchronous call is made checkable by storing its callback outcome in an
 * AtomicReference and idling with AppRun.idleUntil until that reference is set. Test images are
 * PNG files written by the image helper; uploads are fetched back from the URL built by url to
 * compare bytes. The download test obtains its source URL through the same upload helper, so it
 * relies on upload working.
 */
package com.evtenia.dingdinglaoshi.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.evtenia.dingdinglaoshi.AppRun;
import com.evtenia.dingdinglaoshi.Ui;
import com.evtenia.dingdinglaoshi.bean.CourseDetailInfo;
import com.evtenia.dingdinglaoshi.bean.OcrBean;
import com.evtenia.dingdinglaoshi.bean.OutlineInfo;
import com.evtenia.dingdinglaoshi.bean.UploadUtils;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.database.CourseDetailDao;
import com.evtenia.dingdinglaoshi.database.CourseOutlineDao;
import com.evtenia.dingdinglaoshi.utils.FileUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {

    /** Job I7: a request's reply reaches the callback on the main thread; a failed one reaches onFail; no callback is allowed. */
    @Test
    public void i7_requestRepliesOnMainThreadAndFailuresReachOnFail() throws Exception {
        final String phone = AppRun.register("STUDENT", 7);
        final AtomicReference<String> reply = new AtomicReference<>();
        final AtomicReference<Thread> thread = new AtomicReference<>();
        Map<String, String> login = new HashMap<>();
        login.put("login", phone);
        login.put("passwd", AppRun.PASSWORD);
        // The reply is stored as "requestCode response" so one string carries both; the assertions
        // later split it at the first space.
        UploadService.getInstance().sendRequest(ApiUrls.USER_LOGIN_URL, login, new ResultCallback() {
            public void onSuccess(int requestCode, String response) {
                thread.set(Thread.currentThread());
                reply.set(requestCode + " " + response);
            }

            public void onFail(int requestCode, Exception e) {
                reply.set("fail");
            }
        });
        assertTrue(AppRun.idleUntil(() -> reply.get() != null));
        // Recording the thread inside onSuccess shows the reply was delivered on the main looper,
        // not on the worker that made the request.
        assertEquals(Looper.getMainLooper().getThread(), thread.get());
        assertTrue(reply.get().startsWith(ApiUrls.USER_LOGIN_URL + " "));
        // Everything after the first space is the raw response body. For "X {"code":0}", the
        // substring starts at the brace and code reads as 0.
        assertEquals(0, new JSONObject(reply.get().substring(reply.get().indexOf(' ') + 1)).getInt("code"));

        final AtomicReference<Exception> failure = new AtomicReference<>();
        // An empty form sent to TEST_URL is expected to end in onFail; onSuccess deliberately does
        // nothing, so only a failure sets the reference.
        UploadService.getInstance().sendRequest(ApiUrls.TEST_URL, new HashMap<String, String>(), new ResultCallback() {
            public void onSuccess(int requestCode, String response) {
            }

            public void onFail(int requestCode, Exception e) {
                failure.set(e);
            }
        });
        // This request has no callback. It is processed during the same idle loop as the wait
        // below, so the test also covers a reply arriving with nothing to deliver it to.
        UploadService.getInstance().sendRequest(ApiUrls.USER_LOGIN_URL, login, null);
        assertTrue(AppRun.idleUntil(() -> failure.get() != null));
    }

    /** Job I8: a photo with a name that is not URL-safe is renamed, uploaded to the object store and served back as sent. */
    @Test
    public void i8_uploadRenamesUnsafeNameAndStoresTheBytes() throws Exception {
        AppRun.loggedIn("TEACHER", 7);
        // A space and non-ASCII characters make the name unsuitable for a URL. The white 40x40
        // image keeps the file small, so no compression should alter its bytes.
        File photo = image("作业 1.png", 40, 40, false);
        UploadUtils utils = upload(photo.getPath());
        assertNotNull(utils);
        assertTrue(utils.getObject().contains("rename_"));
        // The bytes served back must equal the local file byte for byte. This shows that renaming
        // changed only the object name.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), fetch(url(utils)));
    }

    /** I8 rules: a photo over 300 KB is compressed before upload; without a valid session nothing is uploaded. */
    @Test
    public void i8_largePhotoIsCompressedAndUploadWithoutSessionFails() throws Exception {
        AppRun.loggedIn("TEACHER", 7);
        File big = image("big.png", 700, 700, true);
        // Seeded random noise barely compresses in PNG, so 700x700 noisy pixels exceed the 300 KB
        // threshold. This assertion guards that precondition.
        assertTrue(big.length() > 300 * 1024);
        byte[] stored = fetch(url(upload(big.getPath())));
        assertTrue(stored.length < big.length());
        // The stored copy must be smaller and still decode as an image, so compression replaced
        // the file rather than truncating it.
        assertNotNull(ImageIO.read(new java.io.ByteArrayInputStream(stored)));

        UserPrefs.getInstance().clearUserInfo();
        // With the user info cleared, the upload task reports onFailure, which the upload helper
        // turns into null.
        assertNull(upload(image("small.png", 20, 20, false).getPath()));
    }

    /** Job I9: a photographed question goes to OCR and its lines come back with the photo's path. */
    @Test
    public void i9_ocrReadsTheTextOfThePhoto() throws Exception {
        File photo = Ui.textImage("WHAT IS 12 PLUS 30");
        // ocr returns the recognised text and the photo path. The text is JSON that parses into
        // OcrBean.
        OcrBean bean = GsonUtils.fromJson(ocr(photo.getPath())[0], OcrBean.class);
        StringBuilder text = new StringBuilder();
        for (String line : bean.getLinesText()) {
            text.append(line);
        }
        // Spaces are stripped before matching, so a result split as "12 PLUS 3 0" still matches
        // "12PLUS30". The joined text is the failure message.
        assertTrue(text.toString(), text.toString().replace(" ", "").contains("12PLUS30"));
        assertEquals(photo.getPath(), ocr(photo.getPath())[1]);

        // A blank photo gives no lines.
        OcrBean blank = GsonUtils.fromJson(ocr(image("blank.png", 200, 80, false).getPath())[0], OcrBean.class);
        // A plain white image may yield either a null or an empty line list; both count as no
        // lines.
        assertTrue(blank.getLinesText() == null || blank.getLinesText().isEmpty());
    }

    /** Job I10: a lesson's file downloads with a progress notification and is then listed as cached; a missing file fails and leaves nothing. */
    @Test
    public void i10_downloadNotifiesAndMarksTheLessonCached() throws Exception {
        AppRun.loggedIn("TEACHER", 7);
        File source = image("lesson.png", 50, 50, true);
        // The upload gives a URL the downloader can actually fetch, with known bytes to compare
        // against.
        String url = url(upload(source.getPath()));
        CourseDetailInfo course = new CourseDetailInfo();
        course.setId(77);
        course.setName("方程");
        // The course with id 77 is saved first, so the lesson outline saved below can be listed
        // under it.
        CourseDetailDao.getInstance().saveCourse(course);
        OutlineInfo lesson = new OutlineInfo();
        lesson.setId("701");
        lesson.setTitle("第一课");

        final AtomicReference<Object> done = new AtomicReference<>();
        String dir = FileUtils.getDownloadDir();
        FileDownloader.getInstance().downloadWithDescribe(url, dir, FileUtils.getFileName(url), "正在下载“第一课”直播课资源", listener(done));
        // The outline is recorded against course 77 with the path the download writes to, which is
        // directory plus file name. The download itself completes only while idleUntil runs the
        // looper.
        CourseOutlineDao.getInstance().saveOutline(lesson, url, dir + FileUtils.getFileName(url), course.getId());
        assertTrue(AppRun.idleUntil(() -> done.get() != null));
        assertTrue(done.get() instanceof File);
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(((File) done.get()).toPath()));
        assertEquals("下载完成", lastNotificationText());
        assertEquals(1, CourseOutlineDao.getInstance().getOutlines(77).size());
        assertEquals("第一课", CourseOutlineDao.getInstance().getOutlines(77).get(0).getTitle());

        // The reference is cleared so the same listener can report the next download's outcome.
        done.set(null);
        // Appending "-missing" gives a URL with nothing behind it. The download must fail, leave
        // no partial file and post a failure notification.
        FileDownloader.getInstance().download(url + "-missing", dir, "missing.png", listener(done));
        assertTrue(AppRun.idleUntil(() -> done.get() != null));
        assertTrue(done.get() instanceof Exception);
        assertFalse(new File(dir, "missing.png").exists());
        assertEquals("下载失败", lastNotificationText());
    }

    /**
     * Success stores the File and failure stores the Exception in one reference, so callers tell
     * them apart with instanceof. Progress is ignored.
     */
    private static FileDownloader.DownloadListener listener(final AtomicReference<Object> done) {
        return new FileDownloader.DownloadListener() {
            public void onProgress(long current, long total) {
            }

            public void onFileDownloaded(String url, File file) {
                done.set(file);
            }

            public void onDownloadFailed(String url, Exception e) {
                done.set(e);
            }
        };
    }

    private static String lastNotificationText() {
        // Reads the text of the most recently posted notification. If none was posted, the get on
        // index -1 throws, and a missing text becomes the string "null".
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        java.util.List<Notification> all = shadowOf(manager).getAllNotifications();
        return String.valueOf(all.get(all.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Uploads through ContentImageUploadTask; the slot on success, null on failure. */
    static UploadUtils upload(String path) {
        // Holds the UploadUtils on success or the failing path string on failure. The final
        // instanceof check maps failure to null.
        final AtomicReference<Object> result = new AtomicReference<>();
        ContentImageUploadTask task = new ContentImageUploadTask(path);
        task.setListener(new ContentImageUploadTask.ContentUploadListener() {
            public void onStart(String filePath) {
            }

            public void onSuccess(UploadUtils utils, String filePath) {
                result.set(utils);
            }

            public void onFailure(String filePath) {
                result.set(filePath);
            }
        });
        task.execute();
        // If neither callback arrives before idleUntil gives up, the assertion fails the test
        // instead of returning null.
        assertTrue(AppRun.idleUntil(() -> result.get() != null));
        return result.get() instanceof UploadUtils ? (UploadUtils) result.get() : null;
    }

    private static String[] ocr(String path) {
        final AtomicReference<String[]> result = new AtomicReference<>();
        // The callback's text and path are packed into a two-element array: text first, path
        // second.
        new TextRequestTask(path, (text, p) -> result.set(new String[]{text, p})).execute();
        assertTrue(AppRun.idleUntil(() -> result.get() != null));
        return result.get();
    }

    /** Where the uploaded object is served, made as the app makes a lesson's video_url (VideoOutlineAddActivity). */
    private static String url(UploadUtils utils) {
        return "https://" + utils.getUpload_url() + "/" + utils.getObject();
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static File image(String name, int w, int h, boolean noise) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // A fixed seed makes noisy images identical on every run, so size thresholds behave the
        // same each time.
        Random random = new Random(1);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                // Noise pixels take any value below 0xffffff; otherwise every pixel is white.
                image.setRGB(x, y, noise ? random.nextInt(0xffffff) : 0xffffff);
            }
        }
        // Files go in the app's files directory, a location the upload and OCR tasks are given by
        // path.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        ImageIO.write(image, "png", file);
        return file;
    }

}
