/*
 * Robolectric tests of the login session kept in UserPrefs and of the MediaPlayUtils audio player.
 * The session test logs in through AppRun, sends a book-list request signed with the stored
 * params, then clears the session and expects a different answer code. Both playback tests share
 * the MediaPlayUtils singleton, so each releases it and installs fresh counting listeners before
 * playing a file that wav or Files.write put in the app's files directory.
 */
package com.evtenia.dingdinglaoshi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evtenia.dingdinglaoshi.AppRun;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.HttpManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SessionAndPlaybackTest {

    /** Job I12: after the start's login the stored session signs requests; once the session is cleared it no longer does. */
    @Test
    public void i12_storedSessionSignsRequestsUntilCleared() throws Exception {
        // Logging in fills UserPrefs, and getLoginParams builds the request params from it, so the
        // login value must equal the stored user id.
        AppRun.loggedIn("STUDENT", 7);
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        assertEquals(UserPrefs.getInstance().getUserId(), params.get("login"));
        assertFalse(params.get("login").isEmpty());
        assertEquals(0, code(params));

        // After clearSession the params are rebuilt from the emptied prefs, so the same request
        // gets code 2 instead of 0.
        LoginSessionHelper.clearSession();
        assertEquals(2, code(UserPrefs.getInstance().getLoginParams()));
        assertEquals("", UserPrefs.getInstance().getUserPassword());
    }

    /** Job I13: a replay's audio plays once prepared, pauses, resumes and reports its end. */
    @Test
    public void i13_audioPlaysPausesResumesAndCompletes() throws Exception {
        MediaPlayUtils player = MediaPlayUtils.getInstance();
        // The player is a singleton shared across tests, so it is released before use.
        player.release();
        final AtomicInteger prepared = new AtomicInteger();
        final AtomicInteger completed = new AtomicInteger();
        player.setPreparedListener(prepared::incrementAndGet);
        player.setCompletionListener(completed::incrementAndGet);
        // One second of silence, so the reported duration must fall within 50 ms of 1000.
        String path = wav("replay.wav", 1000);

        assertTrue(player.play(path, false));
        assertTrue(AppRun.idleUntil(() -> prepared.get() == 1));
        assertTrue(Math.abs(player.getDuration() - 1000) < 50);
        assertTrue(player.pause());
        assertTrue(player.isPaused());
        // Idling 1.5 s, longer than the clip, shows the paused player does not run on to its end.
        AppRun.idle(1500);
        assertEquals(0, completed.get());
        // Calling playUrl with the paused path resumes it: the player is playing at once and later
        // fires completion exactly once.
        player.playUrl(path);
        assertTrue(player.isPlaying());
        assertTrue(AppRun.idleUntil(() -> completed.get() == 1));
        assertFalse(player.isPlaying());
    }

    /** I13 rule: an unplayable file is retried with the second player, then reported; release makes the player usable again. */
    @Test
    public void i13_unplayableAudioIsRetriedThenReported() throws Exception {
        MediaPlayUtils player = MediaPlayUtils.getInstance();
        player.release();
        final AtomicInteger errors = new AtomicInteger();
        player.setErrorListener(errors::incrementAndGet);
        File broken = new File(RuntimeEnvironment.getApplication().getFilesDir(), "broken.mp3");
        Files.write(broken.toPath(), "not audio".getBytes());

        assertTrue(player.play(broken.getPath(), false));
        assertTrue(AppRun.idleUntil(() -> errors.get() == 1));
        // A further 200 ms of idling checks that the retry on the second player does not report
        // the same file twice.
        AppRun.idle(200);
        assertEquals(1, errors.get());
        player.release();
        assertTrue(player.play(wav("after.wav", 300), false));
        player.release();
    }

    /**
     * Sends the book-list request synchronously and returns the code field of its JSON reply.
     */
    private static int code(Map<String, String> params) throws Exception {
        return new JSONObject(HttpManager.getInstance().requestSync(ApiUrls.MY_BOOK_LIST, params)).getInt("code");
    }

    /** A silent 8 kHz mono 16-bit WAV of the given length. */
    public static String wav(String name, int ms) throws Exception {
        // 8000 samples a second at 2 bytes each: 1000 ms gives 16000 bytes and 300 ms gives 4800.
        int data = 8000 * 2 * ms / 1000;
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian 44-byte header: RIFF size 36 plus data, a 16-byte fmt chunk for PCM format
        // 1, one channel, 8000 Hz, 16000 bytes a second, block align 2, 16 bits, then the data
        // length.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(b.array());
        // The zero-filled samples are the silence.
        out.write(new byte[data]);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), out.toByteArray());
        return file.getPath();
    }
}
