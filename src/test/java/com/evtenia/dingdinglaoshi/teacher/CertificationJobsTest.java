/*
 * Drives the teacher certification centre and the teacher home under Robolectric, starting each
 * test from a teacher registered and logged in afresh with the home launched. Tests tap rows and
 * pickers, hand generated PNG files back as activity results, and then check two sides: UserPrefs
 * for the app's local state, and the account fetched again through send for the server's. The
 * static helpers photo, accept and honour build an image, confirm the latest dialog and run one
 * honour editor round trip, while prompt and me read the home's prompt and the current user
 * record. Approval comes from Backend.get().approveCertification, after which the home is
 * relaunched to pick up the new state.
 */
package com.evtenia.dingdinglaoshi.teacher;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.AppRun;
import com.evtenia.dingdinglaoshi.Backend;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.Ui;
import com.evtenia.dingdinglaoshi.service.LoadBaseDataService;
import com.evtenia.dingdinglaoshi.ui.certificate.AddHonorActivity;
import com.evtenia.dingdinglaoshi.ui.certificate.AddOtherHonorActivity;
import com.evtenia.dingdinglaoshi.ui.certificate.BackBoneCertificationActivity;
import com.evtenia.dingdinglaoshi.ui.certificate.LeaderCertificationActivity;
import com.evtenia.dingdinglaoshi.ui.certificate.TeacherCertificationActivity;
import com.evtenia.dingdinglaoshi.ui.certificate.TitleCertificationActivity;
import com.evtenia.dingdinglaoshi.ui.coach.TeacherCoachActivity;
import com.evtenia.dingdinglaoshi.ui.record.RecordFirstActivity;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import static com.evtenia.dingdinglaoshi.teacher.TeacherJobsTest.click;
import static com.evtenia.dingdinglaoshi.AppRun.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The teacher certification centre (Q1-Q9) and the teacher home's gating by certification state:
 * a submission stays pending until the staff's approval (the test's own call on the replacement).
 */
@RunWith(RobolectricTestRunner.class)
public class CertificationJobsTest {

    private String phone;
    /**
     * The current home activity; tests reassign it after each relaunch, and prompt() always reads
     * from whichever instance it holds.
     */
    private Activity main;

    @Before
    public void newTeacherAtHome() throws Exception {
        // Granted before the launch below, so no screen opened later in a test meets a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        // register returns the new account's phone, which serves as the login for both saveLogin
        // and me().
        phone = AppRun.register("TEACHER", 7);
        AppRun.saveLogin(phone);
        main = AppRun.launch();
    }

    /**
     * Writes a solid orange 120x80 PNG into the app's files directory and returns it, so picker
     * and camera results point at a real, readable image file.
     */
    static File photo(String name) throws Exception {
        BufferedImage image = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, 120, 80);
        // The nanoTime suffix keeps repeated calls with the same key apart; q2 calls photo("id")
        // twice, and the second file never overwrites the first.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name + System.nanoTime() + ".png");
        ImageIO.write(image, "png", file);
        return file;
    }


    /** Presses 确定 of the picker showing (the typed school name first, in the school picker). */
    static void accept() {
        // Assumes a picker dialog is already showing; with none, the lookups below would fail on a
        // null dialog.
        Dialog d = ShadowDialog.getLatestDialog();
        EditText school = d.findViewById(R.id.et_school_name);
        // Only the school picker has et_school_name; the period, years, subject and area pickers
        // skip this and confirm their preselected value.
        if (school != null) {
            school.setText("第二中学");
        }
        Ui.tap(d.findViewById(R.id.btn_myinfo_sure));
        // Lets the confirmed choice reach the screen before the caller taps the next row.
        AppRun.idle(300);
    }

    /**
     * Reads prompt2 from the current main, so a stale reference would report the old state.
     */
    String prompt() {
        return ((TextView) main.findViewById(R.id.prompt2)).getText().toString();
    }

    /**
     * Logs in again with the phone and AppRun.PASSWORD and returns the "user" object, so
     * assertions see what the server stored rather than the app's prefs.
     */
    JSONObject me() throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("login", phone);
        form.put("passwd", AppRun.PASSWORD);
        return send(100000, form).getJSONObject("user");
    }

    /**
     * Q1, Q3 and the home's gating: not certified, 录制 and 辅导 open the certification centre; the
     * basic submission (pickers, school typed after the location gives no address) stays pending;
     * only after the staff's approval do they open recording and coaching.
     */
    @Test
    public void q1_q3_basicSubmissionPendingUntilApproved() throws Exception {
        // A fresh teacher starts uncertified, and its home shows need_certificate.
        assertEquals(main.getString(R.string.need_certificate), prompt());
        assertTrue(main.findViewById(R.id.tv_record).isShown());
        Activity cert = click(main, main.findViewById(R.id.tv_record));
        assertTrue(cert instanceof TeacherCertificationActivity);
        // the host's part: run the area loading that the app's start queued (LoadBaseDataService)
        Intent load;
        // Pops started services until LoadBaseDataService turns up, discarding the others; the
        // test expects it to have been queued, since a null intent would fail on getComponent.
        do {
            load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!LoadBaseDataService.class.getName().equals(load.getComponent().getClassName()));
        // handleIntent runs the service synchronously, so the area data exists before the school
        // row below opens its pickers.
        Robolectric.buildIntentService(LoadBaseDataService.class, load).handleIntent();

        // Each of the three rows opens one picker, and accept confirms it.
        Ui.tap(cert.findViewById(R.id.rl_teach_period));
        accept();
        Ui.tap(cert.findViewById(R.id.rl_teach_years));
        accept();
        Ui.tap(cert.findViewById(R.id.rl_teach_subject));
        accept();
        Ui.tap(cert.findViewById(R.id.rl_teach_school));
        // no address from the location: the area picker first, then the school picker
        AppRun.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.et_school_name) != null
                || ShadowDialog.getLatestDialog().findViewById(R.id.wv_address_province) != null);
        // The area picker shows up only when the location gave no address; it is confirmed first,
        // and the accept after the if always confirms the school picker with the typed name.
        if (ShadowDialog.getLatestDialog().findViewById(R.id.wv_address_province) != null) {
            accept();
        }
        accept();
        Ui.tap(cert.findViewById(R.id.btn_certificate_one));
        // Certificate state 1 is the pending submission; the server's auth_status is checked to be
        // 1 as well.
        assertTrue(AppRun.idleUntil(() -> UserPrefs.getInstance().getCertificateState() == 1));
        JSONObject user = me();
        assertEquals(1, user.getInt("auth_status"));
        // "第二中学" is the name typed by accept(), so this shows the school picker's text reached the
        // account.
        assertEquals("第二中学", user.getString("school_name"));

        // pending: the home says so and still sends 辅导 to the certification centre
        main = AppRun.launch();
        assertEquals(main.getString(R.string.certificate_commit), prompt());
        assertTrue(click(main, main.findViewById(R.id.tv_coach)) instanceof TeacherCertificationActivity);

        // Approval is made on the backend directly; the relaunch after it is what lets the home
        // see the change.
        Backend.get().approveCertification(user.getString("user_id"));
        main = AppRun.launch();
        assertTrue(click(main, main.findViewById(R.id.tv_record)) instanceof RecordFirstActivity);
        assertTrue(click(main, main.findViewById(R.id.tv_coach)) instanceof TeacherCoachActivity);
    }

    /** Q2: the ID-card slot › 相册, then › 拍照 (the camera writes its photo where the app asks): each photo is uploaded and bound to the account (110006). */
    @Test
    public void q2_idCardPhotoFromTheGalleryAndTheCamera() throws Exception {
        Activity cert = click(main, main.findViewById(R.id.tv_certification));
        // photoBy taps the ID-card slot, then the chosen option, and returns the intent that
        // option started.
        Intent pick = Ui.photoBy(cert, R.id.rl_idcard, R.id.tv_phone_photo);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The gallery answer carries the photo as a file Uri in the result data.
        shadowOf(cert).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo("id"))));
        // The stored URL turns into an http address only once the upload completes, so the wait
        // ends after the upload rather than after the pick.
        assertTrue(AppRun.idleUntil(() -> UserPrefs.getInstance().getIdCardUrl().startsWith("http")));
        String picked = UserPrefs.getInstance().getIdCardUrl();
        assertEquals(picked, me().getString("idurl"));

        Ui.takePhoto(cert, Ui.photoBy(cert, R.id.rl_idcard, R.id.tv_take_photo), photo("id"));
        // Waits for a URL different from the gallery one, which shows the camera photo was
        // uploaded separately.
        assertTrue(AppRun.idleUntil(() -> !picked.equals(UserPrefs.getInstance().getIdCardUrl())));
        assertEquals(UserPrefs.getInstance().getIdCardUrl(), me().getString("idurl"));
    }

    /** One honour editor: opened from its slot, an image picked, 确定 uploads it and returns it to the centre. */
    static Intent honour(Activity cert, int slot, Class<?> editor, String key, String name) throws Exception {
        // The slot must start exactly the given editor class; getNextStartedActivity consumes the
        // intent, which is later passed back as the request.
        Ui.tap(cert.findViewById(slot));
        Intent open = shadowOf(cert).getNextStartedActivity();
        assertEquals(editor.getName(), open.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Activity e = Robolectric.buildActivity((Class<Activity>) editor, open).setup().get();
        // A null name leaves the editor's text as it is; only the other-honour case types one.
        if (name != null) {
            ((EditText) e.findViewById(R.id.edit)).setText(name);
        }
        Ui.tap(e.findViewById(R.id.btn_add_image));
        Intent picker = shadowOf(e).getNextStartedActivity();
        String picked = photo(key).getPath();
        // The image picker's answer is a one-element "select_result" list holding the local path.
        shadowOf(e).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", new ArrayList<>(Arrays.asList(picked))));
        Ui.tap(e.findViewById(R.id.title_right));
        // Pressing 确定 uploads first; the editor finishes only after the upload, so this waits for
        // isFinishing.
        assertTrue(AppRun.idleUntil(e::isFinishing));
        Intent result = shadowOf(e).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        // Result extras are keyed by the key argument: for "gugan", gugan_url must equal the local
        // path and gugan_imgid must be non-empty.
        assertEquals(picked, result.getStringExtra(key + "_url"));
        assertTrue(!result.getStringExtra(key + "_imgid").isEmpty());
        // Delivers the editor's result to the centre as the answer to the open intent, so the
        // centre shows the honour before the next slot is used.
        shadowOf(cert).receiveResult(open, Activity.RESULT_OK, result);
        AppRun.idle(200);
        return result;
    }

    /** Q4-Q8: the backbone, title, leader and another honour, then the level-2 submission (110004), pending. */
    @Test
    public void q4_q5_q6_q7_q8_levelTwoWithHonours() throws Exception {
        Activity cert = click(main, main.findViewById(R.id.tv_certification));
        // The "gugan" extra holds the honour's name, which is compared below with the teacher
        // record.
        String gugan = honour(cert, R.id.ll_certification_backbone, BackBoneCertificationActivity.class, "gugan", null).getStringExtra("gugan");
        String title = honour(cert, R.id.ll_certification_job, TitleCertificationActivity.class, "title", null).getStringExtra("title");
        String leader = honour(cert, R.id.ll_certification_leader, LeaderCertificationActivity.class, "leader", null).getStringExtra("leader");
        honour(cert, R.id.other_honor, AddHonorActivity.class, "honor", "优秀班主任");
        assertTrue(TeacherJobsTest.texts(cert).contains("优秀班主任"));

        Ui.tap(cert.findViewById(R.id.btn_certificate_two));
        // Auth2 status 1 marks the level-2 submission as pending.
        assertTrue(AppRun.idleUntil(() -> UserPrefs.getInstance().getAuth2Status() == 1));
        assertEquals("提交成功，请等待审核", ShadowToast.getTextOfLatestToast());
        JSONObject user = me();
        Map<String, String> form = new HashMap<>();
        // The teacher query logs in with user_id and yx_token from me() instead of the phone and
        // password.
        form.put("login", user.getString("user_id"));
        form.put("passwd", user.getString("yx_token"));
        form.put("teacher_id", user.getString("user_id"));
        JSONObject t = send(500003, form).getJSONObject("teacher");
        assertEquals(1, t.getInt("auth_l2_status"));
        assertEquals(gugan, t.getJSONObject("gugan").getString("name"));
        assertEquals(title, t.getJSONObject("title").getString("name"));
        // The leader honour is stored under the record's "xueke" field.
        assertEquals(leader, t.getJSONObject("xueke").getString("name"));
        assertEquals("优秀班主任", t.getJSONArray("other").getJSONObject(0).getString("name"));
    }

    /** Q4: the backbone editor left by Back (its upload dialog, then the screen) while its image uploads: the late upload result is taken without a crash. */
    @Test
    public void q4_backboneEditorLeftWhileItsImageUploads() throws Exception {
        Activity cert = click(main, main.findViewById(R.id.tv_certification));
        Ui.tap(cert.findViewById(R.id.ll_certification_backbone));
        ActivityController<BackBoneCertificationActivity> editor =
                Robolectric.buildActivity(BackBoneCertificationActivity.class, shadowOf(cert).getNextStartedActivity()).setup();
        Activity e = editor.get();
        Ui.tap(e.findViewById(R.id.btn_add_image));
        shadowOf(e).receiveResult(shadowOf(e).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", new ArrayList<>(Arrays.asList(photo("gugan").getPath()))));
        Ui.tap(e.findViewById(R.id.title_right));
        // Right after 确定 the latest dialog is the upload dialog, and the upload is still running.
        Dialog upload = ShadowDialog.getLatestDialog();
        assertTrue(upload.isShowing());
        // Order matters: the dialog is dismissed, then the screen is backed out of and destroyed,
        // all before the upload answer arrives.
        upload.onBackPressed();
        e.onBackPressed();
        editor.pause().stop().destroy();
        // The result code is set only when the late upload result comes in, after destruction, so
        // this waits for it.
        assertTrue(AppRun.idleUntil(() -> shadowOf(e).getResultCode() == Activity.RESULT_OK));
    }

    /**
     * Q9: the multi-image honour editor, which nothing in the app starts, from its own start: a
     * renamed honour with its image kept returns the launching intent; an empty name keeps it open.
     */
    @Test
    public void q9_otherHonourEditorFromItsOwnStart() throws Exception {
        // Built by hand, since no screen starts this editor; the extras carry one image path, a
        // name and image id "7".
        Intent open = new Intent(RuntimeEnvironment.getApplication(), AddOtherHonorActivity.class)
                .putStringArrayListExtra("imgPath", new ArrayList<>(Arrays.asList(photo("other").getPath())))
                .putExtra("honor_name", "优秀教师").putExtra("honor_image_id", "7");
        Activity e = Robolectric.buildActivity(AddOtherHonorActivity.class, open).setup().get();
        EditText name = e.findViewById(R.id.edit);
        // An empty name makes 确定 do nothing, so the editor stays open.
        name.setText("");
        Ui.tap(e.findViewById(R.id.title_right));
        assertTrue(!e.isFinishing());
        name.setText("市级优秀教师");
        Ui.tap(e.findViewById(R.id.title_right));
        assertTrue(e.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        // The image id passes through unchanged into the result.
        assertEquals("7", shadowOf(e).getResultIntent().getStringExtra("honor_image_id"));
    }
}
