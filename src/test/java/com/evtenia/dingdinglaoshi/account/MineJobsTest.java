/*
 * Robolectric tests that drive the Mine tab (tab 2 of the main screen) and the screens it opens,
 * for student and teacher accounts, against the Backend. Each test registers or logs in an account
 * through AppRun, launches the app and taps rows by id or by shown text. It then checks which
 * Activity was started, the latest toast, the values in UserPrefs and what a fresh login reply
 * reports. assertOpens handles the tap and the check of the started screen. croppedAndUploaded
 * follows the avatar crop after a photo has been handed back, and the avatar test calls it twice
 * in a row.
 */
package com.evtenia.dingdinglaoshi.account;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.evtenia.dingdinglaoshi.AppRun;
import com.evtenia.dingdinglaoshi.Backend;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.Ui;
import com.evtenia.dingdinglaoshi.SplashActivity;
import com.evtenia.dingdinglaoshi.bean.CourseDetailInfo;
import com.evtenia.dingdinglaoshi.database.CourseDetailDao;
import com.evtenia.dingdinglaoshi.ui.mine.BindEmosActivity;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Mine tabs and their screens (M1-M10). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class MineJobsTest {

    /**
     * Runs before every test, so each one starts from AppRun.fresh() and not from accounts, prefs
     * or screens left by an earlier test.
     */
    @Before
    public void backend() {
        Backend.get();
        AppRun.fresh();
    }

    @Test
    public void m1_studentMineShowsTheHeaderTheNewHomeworkAndOpensItsScreens() throws Exception {
        String teacher = AppRun.register("TEACHER", 7);
        String student = AppRun.register("STUDENT", 7);
        // The student's call carries the teacher's user_id, read from a login reply for the
        // teacher.
        Ui.call(student, 500004, "teacher_id", Ui.login(teacher, AppRun.PASSWORD).getJSONObject("user").getString("user_id"));
        // The teacher's call has a schedule far in the future; the Mine header is then expected to
        // show a 新作业 line that names this teacher.
        Ui.call(teacher, 650007, "book_id", "1", "exam_id_list", "[101]", "message", "练习", "schedule", "2099-01-01");
        AppRun.saveLogin(student);
        Activity main = Ui.tab(AppRun.launch(), 2);
        String texts = Ui.texts(main);
        // substring(7) keeps the phone from index 7 onward, so "13812345678" is expected as
        // "测试5678". The bars on both sides make the check match a whole entry of the joined texts,
        // not part of a longer one.
        assertTrue(texts, texts.contains("|测试" + student.substring(7) + "|"));
        assertTrue(texts, texts.contains("|新作业 测试" + teacher.substring(7) + "老师|"));
        // An Integer argument taps the view with that id; a String argument taps the clickable row
        // holding that text.
        assertOpens(main, R.id.tv_my_course, "StudentMyCourseActivity");
        assertOpens(main, R.id.tv_my_coach, "StudentCoachHistoryActivity");
        assertOpens(main, R.id.tv_my_teacher, "MyFollowTeacherActivity");
        assertOpens(main, R.id.tv_practice, "MyBookActivity");
        assertOpens(main, "VIP会员", "PersonVipActivity");
        assertOpens(main, "作业", "StudentHomeWorkActivity");
        assertOpens(main, "提报的习题本", "MyReportBookActivity");
        assertOpens(main, "课程缓存", "CourseCacheActivity");
        assertOpens(main, "设置", "SettingActivity");
    }

    @Test
    public void m2_teacherMineOpensItsScreens() throws Exception {
        Activity main = Ui.tab(AppRun.loggedIn("TEACHER", 8), 2);
        assertOpens(main, "留作业记录", "HomeWorkActivity");
        assertOpens(main, "资格认证", "TeacherCertificationActivity");
        assertOpens(main, "课程缓存", "CourseCacheActivity");
        assertOpens(main, "设置", "SettingActivity");
        // The header's icon_right opens the profile screen on the teacher's Mine tab as well.
        assertOpens(main, R.id.icon_right, "PersonInfoActivity");
    }

    @Test
    public void m3_editedNameIsSavedAndShownOnMine() throws Exception {
        String phone = AppRun.register("STUDENT", 7);
        AppRun.saveLogin(phone);
        Activity main = Ui.tab(AppRun.launch(), 2);
        // AppRun.follow returns the Activity started by the tap, here the profile screen.
        Activity info = AppRun.follow(Ui.click(main, R.id.icon_right));
        assertEquals("PersonInfoActivity", info.getClass().getSimpleName());
        // The account field masks the middle of the phone: "13812345678" is expected as
        // "138****5678".
        assertEquals(phone.substring(0, 3) + "****" + phone.substring(7), ((android.widget.TextView) info.findViewById(R.id.account)).getText().toString());
        // Saving before any field has changed must give the 未修改任何信息 toast and send nothing.
        Ui.click(info, R.id.title_right);
        assertEquals("未修改任何信息", ShadowToast.getTextOfLatestToast());
        Ui.type(info, R.id.name, "张新名");
        Ui.click(info, R.id.title_right);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        // The new name is checked on the server side through real_name in a fresh login reply, not
        // only on screen.
        assertEquals("张新名", Ui.login(phone, AppRun.PASSWORD).getJSONObject("user").getString("real_name"));
        info.finish();
        // Going to tab 0 and back to tab 2 makes Mine show again, and it must then show the saved
        // name.
        Ui.tab(Ui.tab(main, 0), 2);
        assertTrue(Ui.texts(main), Ui.texts(main).contains("|张新名|"));
    }

    @Test
    public void m4_newAvatarIsCroppedUploadedAndSaved() throws Exception {
        // Granted before the taps, because the second half of the test takes a photo with the
        // camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        String phone = AppRun.register("STUDENT", 7);
        AppRun.saveLogin(phone);
        Activity info = AppRun.follow(Ui.click(Ui.tab(AppRun.launch(), 2), R.id.icon_right));
        // Taps the avatar row and then the gallery choice in the dialog; the screen must start an
        // ACTION_PICK intent.
        Intent pick = Ui.photoBy(info, R.id.rl_head_img, R.id.tv_phone_photo);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A 120×90 PNG written to the cache dir stands for the picked image. The camera path later
        // writes into the same file.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returns RESULT_OK with the file's Uri as the data, as if the user had chosen that image;
        // the screen is then expected to start the crop.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // An empty "before" lets any non-empty avatar pass the first round. The second round
        // passes the first avatar, so only a changed avatar passes.
        String picked = croppedAndUploaded(info, "", phone);

        // by the camera: it writes its photo where the app asks
        Ui.takePhoto(info, Ui.photoBy(info, R.id.rl_head_img, R.id.tv_take_photo), picture);
        // The same crop and upload path has to work after the camera as well as after the gallery.
        croppedAndUploaded(info, picked, phone);
    }

    /** 头像 › the photo dialog's choice; returns what the screen starts. */
    /** The crop the screen starts, 确定, and the upload: the account's new avatar (not the one before) is saved; returns it. */
    private static String croppedAndUploaded(Activity info, String before, String phone) throws Exception {
        // The crop screen is the next Activity started by the profile screen. It is built from
        // that intent's component name, so the test does not name the crop class.
        Intent cropIntent = shadowOf(info).getNextStartedActivity();
        Activity crop = AppRun.start(cropIntent.getComponent().getClassName(), cropIntent);
        Ui.clickText(crop, "确定");
        // 确定 is tapped first so the crop has set its result. That result is then delivered back
        // with the crop intent as the request, as the system would do.
        shadowOf(info).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // Polls until the avatar in UserPrefs is non-empty and differs from "before". The latest
        // toast is the failure message, so an upload error shows up in the report.
        assertTrue(ShadowToast.getTextOfLatestToast(), AppRun.idleUntil(() -> !UserPrefs.getInstance().getHeadImg().isEmpty()
                && !UserPrefs.getInstance().getHeadImg().equals(before)));
        // The avatar stored locally must equal ico_url in a fresh login reply, so the upload
        // reached the account.
        assertEquals(UserPrefs.getInstance().getHeadImg(), Ui.login(phone, AppRun.PASSWORD).getJSONObject("user").getString("ico_url"));
        return UserPrefs.getInstance().getHeadImg();
    }

    @Test
    public void m5_m7_settingsShowTheVersionClearTheCacheAndLogOut() throws Exception {
        Activity main = AppRun.loggedIn("STUDENT", 7);
        // A 2048-byte file in the cache dir stands for old cache; clearing the cache must delete
        // it.
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "old.tmp");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[2048]);
        }
        Activity setting = AppRun.follow(Ui.clickText(Ui.tab(main, 2), "设置"));
        // The version label must read "v1.0.0" and the new-version marker must be hidden.
        assertEquals("v1.0.0", ((android.widget.TextView) setting.findViewById(R.id.tv_version)).getText().toString());
        assertFalse(setting.findViewById(R.id.iv_new).isShown());
        // Each of these settings rows first asks for 确定 in a dialog before it acts.
        Ui.click(setting, R.id.ll_wipe);
        Ui.clickText(setting, "确定");
        assertFalse(cached.exists());
        Ui.click(setting, R.id.tv_exit);
        Ui.clickText(setting, "确定");
        // After logout the saved credentials are gone and the Splash is started. Following the
        // Splash without credentials must land on LoginActivity.
        assertFalse(UserPrefs.getInstance().hasSavedCredentials());
        Intent relogin = shadowOf(setting).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), relogin.getComponent().getClassName());
        Activity login = AppRun.follow(AppRun.start(relogin.getComponent().getClassName(), relogin));
        assertEquals("LoginActivity", login.getClass().getSimpleName());
    }

    @Test
    public void m6_changedPasswordLogsIn() throws Exception {
        String phone = AppRun.register("STUDENT", 7);
        AppRun.saveLogin(phone);
        Activity setting = AppRun.follow(Ui.clickText(Ui.tab(AppRun.launch(), 2), "设置"));
        Activity change = AppRun.follow(Ui.click(setting, R.id.ll_change_password));
        assertEquals(phone, ((android.widget.TextView) change.findViewById(R.id.phone)).getText().toString());
        // Requests the SMS code. Backend.smsCodeSentTo then reads the code the backend sent to
        // this phone.
        Ui.click(change, R.id.gettoken);
        String sent = Backend.get().smsCodeSentTo(phone);
        // Only the first three characters of the code: next_step must stay disabled until the
        // whole code is typed.
        Ui.type(change, R.id.token, sent.substring(0, 3));
        assertFalse("确定 waits for the whole code", change.findViewById(R.id.next_step).isEnabled());
        Ui.type(change, R.id.token, sent);
        Ui.type(change, R.id.et_password, "changed1");
        Ui.type(change, R.id.et_confirm_password, "changed1");
        Ui.click(change, R.id.next_step);
        assertTrue(change.isFinishing());
        // The new password must be stored locally, and logging in with it must return code 0.
        assertEquals("changed1", UserPrefs.getInstance().getUserPassword());
        assertEquals(0, Ui.login(phone, "changed1").getInt("code"));
    }

    @Test
    public void m8_accountDeletionIsRequested() throws Exception {
        Activity setting = AppRun.follow(Ui.clickText(Ui.tab(AppRun.loggedIn("STUDENT", 7), 2), "设置"));
        Activity delete = AppRun.follow(Ui.click(setting, R.id.ll_account_delete));
        Ui.click(delete, R.id.btn_delete);
        assertEquals("申请成功", ShadowToast.getTextOfLatestToast());
        // The agreement link on the deletion screen opens UserPolicyActivity.
        assertEquals("UserPolicyActivity", AppRun.follow(Ui.click(delete, R.id.tv_agreement)).getClass().getSimpleName());
    }

    @Test
    public void m9_bindEmosChecksTheFields() throws Exception {
        // Settings keeps its 绑定 row hidden: the screen is started by its own start method
        Activity main = AppRun.loggedIn("STUDENT", 7);
        // follow(main) then picks up the Activity that this start method launched from main.
        BindEmosActivity.start(main, UserPrefs.getInstance().getPhoneNum());
        Activity emos = AppRun.follow(main);
        assertEquals("BindEmosActivity", emos.getClass().getSimpleName());
        Ui.type(emos, R.id.et_password, "  "); // spaces alone enable 下一步 and are trimmed away
        // The password field holds only spaces, so once trimmed it is empty and the 请输入密码 toast
        // must show.
        Ui.click(emos, R.id.next_step);
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void m10_courseCacheListsTheSavedCourses() throws Exception {
        Activity main = Ui.tab(AppRun.loggedIn("STUDENT", 7), 2);
        CourseDetailInfo course = new CourseDetailInfo();
        course.setId(77);
        course.setName("缓存的数学课");
        // The course, with id 77 and a name, is saved straight through the DAO. The cache list
        // must show it without any download.
        CourseDetailDao.getInstance().saveCourse(course);
        Activity cache = AppRun.follow(Ui.clickText(main, "课程缓存"));
        Ui.clickText(cache, "缓存的数学课");
        // The greedy ".*\\." strips everything up to the last dot:
        // "com.x.CourseCacheDetailActivity" becomes "CourseCacheDetailActivity".
        assertEquals("CourseCacheDetailActivity", shadowOf(cache).getNextStartedActivity().getComponent().getClassName().replaceAll(".*\\.", ""));
    }

    /**
     * Taps a target on the main screen and asserts the simple class name of the Activity that tap
     * started.
     */
    private static void assertOpens(Activity main, Object what, String screen) {
        if (what instanceof Integer) {
            Ui.tap(main.findViewById((Integer) what));
        } else {
            // The text is often a label inside a clickable row, so the climb goes up the parents
            // to the first view with a click listener. Some ancestor must have one.
            android.view.View v = Ui.find(main.getWindow().getDecorView(), (String) what);
            while (!v.hasOnClickListeners()) {
                v = (android.view.View) v.getParent();
            }
            Ui.tap(v);
        }
        // getNextStartedActivity takes one start off the queue, so each call checks only its own
        // tap while main stays the current screen.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen, next.getComponent().getClassName().replaceAll(".*\\.", ""));
    }
}
