/*
 * Robolectric tests of the app's start path: the Application, the Splash's saved login, the home
 * tabs chosen by role, and what arrives from outside. That outside input covers external jumps,
 * push notifications, shared links, the keep-alive service and the base-data service. Each test
 * resets state in @Before. Most tests save a login and launch through AppRun, then inspect the
 * visible fragment, the started intents, toasts and UserPrefs. jump builds AppJumpActivity with a
 * given intent and returns what it started. currentTab reports the visible fragment, and status
 * reads conference_status from a login reply.
 */
package com.evtenia.dingdinglaoshi.account;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.evtenia.dingdinglaoshi.AppJumpActivity;
import com.evtenia.dingdinglaoshi.AppRun;
import com.evtenia.dingdinglaoshi.Backend;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.Ui;
import com.evtenia.dingdinglaoshi.SplashActivity;
import com.evtenia.dingdinglaoshi.receiver.MyReceiver;
import com.evtenia.dingdinglaoshi.service.KeepLiveService;
import com.evtenia.dingdinglaoshi.service.LoadBaseDataService;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.mob.moblink.ActionListener;
import com.mob.moblink.MobLink;
import com.mob.moblink.Scene;
import com.netease.nimlib.sdk.NimPeer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start jobs (S1-S9, S19-S22): the Application, the splash's login, the home tabs by role and what reaches the app from outside. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class StartJobsTest {

    /**
     * Runs before every test, so each one starts from AppRun.fresh() and not from state left by
     * another test.
     */
    @Before
    public void backend() {
        Backend.get();
        AppRun.fresh();
    }

    @Test
    public void s1_s2_s5_s6_registeredStudentReachesTheStudentTabs() throws Exception {
        Activity main = AppRun.loggedIn("STUDENT", 7);
        assertEquals("MainActivity", main.getClass().getSimpleName());
        // The student's first screen must be StudentMainFragment, with the role and login flag
        // saved in UserPrefs.
        assertEquals("StudentMainFragment", currentTab(main));
        assertEquals("STUDENT", UserPrefs.getInstance().getRole());
        assertTrue(UserPrefs.getInstance().isUserLogin());
        // Ui.tab switches the bottom tab by index (0, 1 or 2) and returns the same main Activity.
        assertEquals("StudentMineFragment", currentTab(Ui.tab(main, 2)));
        assertEquals("StudentCourseListFragment", currentTab(Ui.tab(main, 0)));
        // the student hub: 发布 opens the reported-books board
        Activity board = AppRun.follow(Ui.click(Ui.tab(main, 1), R.id.iv_publish_book));
        assertEquals("ReportBookListActivity", board.getClass().getSimpleName());
    }

    @Test
    public void s7_s8_teacherTabsGateCoachingOnCertificationAndDismissOldTeams() throws Exception {
        String phone = AppRun.register("TEACHER", 8);
        AppRun.saveLogin(phone);
        // A team is created under the teacher's user_id before the launch, so the test can check
        // that the start dismisses it.
        String team = NimPeer.createTeam(Ui.login(phone, AppRun.PASSWORD).getJSONObject("user").getString("user_id"));
        Activity main = AppRun.launch();
        assertEquals("TeacherMainFragment", currentTab(main));
        assertEquals("TeacherMineFragment", currentTab(Ui.tab(main, 2)));
        assertEquals("TeacherCourseListFragment", currentTab(Ui.tab(main, 0)));
        // A null member list means the team no longer exists after the launch.
        assertNull("the start dismisses the teams of a teacher", NimPeer.teamMembers(team));
        // not certified: 辅导 leads to the certification screen
        Activity next = AppRun.follow(Ui.click(Ui.tab(main, 1), R.id.tv_coach));
        assertEquals("TeacherCertificationActivity", next.getClass().getSimpleName());
    }

    @Test
    public void s2_s10_refusedLoginReturnsToTheLoginScreen() throws Exception {
        String phone = AppRun.register("STUDENT", 7);
        AppRun.saveLogin(phone);
        // The saved password is overwritten with a wrong one, so the Splash's automatic login is
        // refused. The launch must end on LoginActivity with the server's 密码错误 toast.
        UserPrefs.getInstance().saveAccount(phone, "wrong-password");
        Activity login = AppRun.launch();
        assertEquals("LoginActivity", login.getClass().getSimpleName());
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        // A phone number that was never registered must give 用户不存在 and also end on LoginActivity.
        UserPrefs.getInstance().saveAccount("13000000000", AppRun.PASSWORD);
        login = AppRun.launch();
        assertEquals("LoginActivity", login.getClass().getSimpleName());
        assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void s2_loginReplyAfterTheSplashIsRecreatedStillReachesMain() throws Exception {
        AppRun.saveLogin(AppRun.register("STUDENT", 7));
        // the splash is recreated (a turn of the screen) while its login reply (100000) waits on the main looper
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create().recreate();
        // Lets the delayed login reply run on the main looper after the recreate; following the
        // Splash must still reach MainActivity.
        AppRun.idle(1500);
        assertEquals("MainActivity", AppRun.follow(splash.get()).getClass().getSimpleName());
    }

    @Test
    public void s3_kickedByAnotherClientShowsTheDialogThenLogin() throws Exception {
        Activity main = AppRun.loggedIn("STUDENT", 7);
        // A peer event that the app must answer by sending the user back to the Splash with the
        // kicked-off dialog.
        NimPeer.otherClientOnline(4);
        AppRun.idle(200);
        Activity splash = AppRun.follow(main);
        assertEquals("SplashActivity", splash.getClass().getSimpleName());
        assertTrue(Ui.dialogTexts(), Ui.dialogTexts().contains("你的帐号已在电脑端登录，你被迫下线"));
        // The saved password is emptied when the user is kicked off.
        assertEquals("", UserPrefs.getInstance().getUserPassword());
        Activity login = AppRun.follow(Ui.clickText(splash, "确定"));
        assertEquals("LoginActivity", login.getClass().getSimpleName());
    }

    @Test
    public void s4_externalJumpOpensTheNamedScreenOrTheSplash() {
        // Type 0 carries a JSON args string. tutor_detail must open TeacherInfoActivity with the
        // id passed as teacher_id, and tutor_list must pass ids through unchanged ("1,2").
        Intent detail = new Intent().putExtra("type", 0).putExtra("args", "{\"action\":\"tutor_detail\",\"id\":\"1000000001\"}");
        Intent next = jump(detail);
        // getShortClassName may carry a package prefix; removing everything up to the last dot
        // leaves the simple name either way.
        assertEquals("TeacherInfoActivity", next.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        assertEquals("1000000001", next.getStringExtra("teacher_id"));
        next = jump(new Intent().putExtra("type", 0).putExtra("args", "{\"action\":\"tutor_list\",\"ids\":\"1,2\"}"));
        assertEquals("1,2", next.getStringExtra("ids"));
        // no action, an unknown action, a course jump without a token: the splash
        assertEquals(SplashActivity.class.getName(), jump(new Intent().putExtra("type", 0).putExtra("args", "{}")).getComponent().getClassName());
        assertEquals(SplashActivity.class.getName(), jump(new Intent().putExtra("type", 0).putExtra("args", "{\"action\":\"x\"}")).getComponent().getClassName());
        assertEquals(SplashActivity.class.getName(), jump(new Intent().putExtra("type", 1).putExtra("id", 3)).getComponent().getClassName());
    }

    @Test
    public void s9_updateCheckRecordsWhetherTheServerHasANewerVersion() throws Exception {
        // The flag is set to true first, so the test only passes if the update check run by the
        // start sets it back to false.
        UserPrefs.getInstance().setNewVersion(true);
        AppRun.loggedIn("STUDENT", 7);
        assertTrue(AppRun.idleUntil(() -> !UserPrefs.getInstance().isNewVersion()));
    }

    @Test
    public void s19_openedPushNotificationOpensTheScreenOfTheRole() throws Exception {
        AppRun.loggedIn("TEACHER", 8);
        Application app = RuntimeEnvironment.getApplication();
        // The loop body is empty: each call removes one started intent until none is left, so the
        // later checks see only what the receiver starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drop what the start opened
        }
        // A notification-opened broadcast whose EXTRA JSON has type teacher_lesson_start and
        // lesson_group_id 12. It must open CourseDetailActivity with id extra 12.
        Intent opened = new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED")
                .putExtra("cn.jpush.android.EXTRA", "{\"type\":\"teacher_lesson_start\",\"lesson_group_id\":12}");
        new MyReceiver().onReceive(app, opened);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals("CourseDetailActivity", next.getComponent().getClassName().replaceAll(".*\\.", ""));
        assertEquals(12, next.getIntExtra("id", 0));
        // a student's push type opens nothing for a teacher
        new MyReceiver().onReceive(app, opened.putExtra("cn.jpush.android.EXTRA", "{\"type\":\"lesson_start\",\"lesson_group_id\":12}"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void s20_openedLinkRestoresTheSharedSceneOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String phone = AppRun.register("STUDENT", 7);
        AppRun.saveLogin(phone);
        Scene scene = new Scene();
        scene.path = "exam";
        scene.params = new HashMap<>();
        scene.params.put("exam_id", "101");
        scene.params.put("user_id", "1000000001");
        // A one-element array, because the anonymous listener can only write into a local that is
        // effectively final; onResult stores the link id there.
        final String[] mobId = new String[1];
        MobLink.getMobID(scene, new ActionListener() {
            @Override
            public void onResult(Object id) {
                mobId[0] = (String) id;
            }

            @Override
            public void onError(Throwable t) {
            }
        });
        // Gives the looper time to deliver onResult, so mobId[0] holds the id before the link is
        // opened.
        AppRun.idle(100);
        MobLink.openLink(app, mobId[0]);
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        Activity main = AppRun.follow(AppRun.start(SplashActivity.class.getName(), splash));
        // Following the Splash with the saved login must open SharePracticeListActivity, the
        // screen for the shared exam scene.
        assertEquals("SharePracticeListActivity", main.getClass().getSimpleName());
    }

    @Test
    public void s21_keepAliveReportsTheStatus() throws Exception {
        String phone = AppRun.register("STUDENT", 7);
        AppRun.saveLogin(phone);
        AppRun.launch();
        // Creates the service and sends it one start (flags 0, startId 1). The test polls until
        // the account's conference_status reads 1.
        Robolectric.buildService(KeepLiveService.class).create().startCommand(0, 1);
        assertTrue(AppRun.idleUntil(() -> status(phone) == 1));
    }

    @Test
    public void s22_baseDataLoadsTheAreasOnceAndClearsTheKickedLessons() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a start with no area table
        UserPrefs.getInstance().setInitArea(false);
        // A second onCreate of the Application, with the area flag false, must start
        // LoadBaseDataService.
        app.onCreate();
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(LoadBaseDataService.class.getName(), load.getComponent().getClassName());
        // A kicked-off lesson entry "7" is stored before the load, so the test can see the load
        // clear it to "[]".
        UserPrefs.getInstance().addKickoffLive("7");
        // handleIntent runs the service's work on the calling thread, so its effects are visible
        // right after this line.
        Robolectric.buildIntentService(LoadBaseDataService.class, load).handleIntent();
        assertTrue(UserPrefs.getInstance().isInitArea());
        assertEquals("[]", PreferenceManager.getDefaultSharedPreferences(app).getString("kickoff_live", ""));
        // a fresh load is not repeated at the next start
        while (shadowOf(app).getNextStartedService() != null) {
            // drop the loads queued before
        }
        // The area flag is now true, so a second onCreate must start no service at all.
        app.onCreate();
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Returns conference_status from a fresh login reply. Any checked failure becomes an
     * IllegalStateException, so the method fits in an expression such as the idleUntil condition.
     */
    private static int status(String phone) {
        try {
            return Ui.login(phone, AppRun.PASSWORD).getJSONObject("user").getInt("conference_status");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * setup() takes the jump Activity through create, start and resume. It must finish itself, and
     * the intent it started is returned (null if it started none).
     */
    private static Intent jump(Intent intent) {
        Activity jump = Robolectric.buildActivity(AppJumpActivity.class, intent).setup().get();
        assertTrue(jump.isFinishing());
        return shadowOf(jump).getNextStartedActivity();
    }

    /**
     * Returns the simple class name of the first visible fragment in the support FragmentManager,
     * or null when no fragment is visible.
     */
    private static String currentTab(Activity main) {
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                return f.getClass().getSimpleName();
            }
        }
        return null;
    }
}
