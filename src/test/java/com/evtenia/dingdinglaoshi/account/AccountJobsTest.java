/*
 * Robolectric tests that walk the account screens against the backend replacement, starting each
 * time from the launcher intent. freshStart resets the saved login and prefs before every test,
 * and tests call it again to start over. startToLogin goes from the splash to the login screen, Ui
 * taps and types, and AppRun.follow moves to each screen a tap starts. Tests then check UserPrefs
 * and the backend's own login replies. The splash field is shared state: backToSplash hands the
 * login result to whatever splash the latest startToLogin created, so it must come after one.
 */
package com.evtenia.dingdinglaoshi.account;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.webkit.WebView;

import com.evtenia.dingdinglaoshi.AppRun;
import com.evtenia.dingdinglaoshi.Backend;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.Ui;
import com.evtenia.dingdinglaoshi.SplashActivity;
import com.evtenia.dingdinglaoshi.ui.login.LoginActivity;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login, registration, password and agreement jobs (S10-S18) from the login screen of a fresh start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class AccountJobsTest {

    /**
     * Set by every startToLogin and read by backToSplash, so it always holds the splash of the
     * most recent start.
     */
    private Activity splash;

    @Before
    public void freshStart() {
        // The backend comes up first, so the host properties are in place before AppRun.fresh and
        // the prefs calls run.
        Backend.get();
        AppRun.fresh();
        // no saved login (also called within a test to forget the one made there)
        UserPrefs.getInstance().saveAccount("", "");
        // With auto-login off and the policy flag on, each start reaches the login screen with the
        // consent dialog over it, unless a test clears the flag.
        UserPrefs.getInstance().setAutoLogin(false);
        UserPrefs.getInstance().setShowPolicy(true);
    }

    @Test
    public void s10_passwordLoginReachesTheTabs() throws Exception {
        // The phone returned for the registered account is what the test types as the user name.
        String phone = AppRun.register("STUDENT", 7);
        // The flag is cleared so no consent dialog covers the login form.
        UserPrefs.getInstance().setShowPolicy(false);
        Activity login = startToLogin();
        Ui.type(login, R.id.username, phone);
        Ui.type(login, R.id.password, AppRun.PASSWORD);
        // Ui.click idles 1000 ms, then the login screen's result is handed to the splash, which
        // goes on to the screen it opens next.
        Activity main = backToSplash(Ui.click(login, R.id.login));
        assertEquals("MainActivity", main.getClass().getSimpleName());
        assertEquals(phone, UserPrefs.getInstance().getPhoneNum());
    }

    @Test
    public void s11_privacyConsentFirstDeclineClosesThenAgreeStays() {
        Activity login = startToLogin();
        // the policy named in the text opens its page
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.content);
        // The consent text must carry exactly three links, and the one at index 1 is expected to
        // open the privacy policy.
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        assertEquals(3, links.length);
        links[1].onClick(content);
        // The policy page is started from the application context, so it is read from the
        // application's shadow, not the login screen's.
        Intent policy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("UserPolicyActivity", policy.getComponent().getClassName().replaceAll(".*\\.", ""));
        assertTrue(policy.getStringExtra("url").endsWith("user_policy.html"));
        // clickText compares whole texts with contentEquals, so "同意" later cannot match the "不同意"
        // button tapped here.
        Ui.clickText(login, "不同意");
        assertTrue(login.isFinishing());
        backToSplash(login);
        assertTrue(splash.isFinishing());
        assertTrue(UserPrefs.getInstance().isShowPolicy());
        // The flag stayed true after declining, so this second start shows the dialog again.
        login = startToLogin();
        Ui.clickText(login, "同意");
        assertFalse(login.isFinishing());
        assertFalse(UserPrefs.getInstance().isShowPolicy());
    }

    @Test
    public void s12_s15_s18_qqSignInRegistersANewUserWhoBindsAPhoneAndSignsInAgain() throws Exception {
        // Both client packages are installed with the shadow package manager before the login
        // screen starts, so any installed-app check it makes finds them.
        for (String app : new String[]{"com.tencent.mm", "com.tencent.mobileqq"}) {
            PackageInfo client = new PackageInfo();
            client.packageName = app;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(client);
        }
        UserPrefs.getInstance().setShowPolicy(false);
        Activity login = startToLogin();
        Ui.click(login, R.id.login_by_qq);
        // The nanoTime suffix makes the id new on every run, so the sign-in counts as a new user
        // and leads to role selection.
        String wxId = "qq" + System.nanoTime();
        ShareSDK.answerSignIn(QQ.NAME, wxId, "QQ用户", "");
        // The idle lets the answered sign-in reach the login screen before its next screen is
        // followed.
        AppRun.idle(1000);
        Activity role = AppRun.follow(login);
        assertEquals("RegisterRoleActivity", role.getClass().getSimpleName());
        Activity details = AppRun.follow(Ui.clickText(role, "下一步"));
        assertFalse("no phone for a WeChat user", details.findViewById(R.id.username).isShown());
        Ui.type(details, R.id.family_name, "王");
        Ui.type(details, R.id.first_name, "小明");
        Ui.click(details, R.id.male);
        Activity grade = AppRun.follow(Ui.click(details, R.id.next_step));
        assertEquals("RegisterGradeActivity", grade.getClass().getSimpleName());
        Activity main = AppRun.follow(Ui.click(grade, R.id.next_step));
        assertEquals("MainActivity", main.getClass().getSimpleName());
        assertEquals("STUDENT", UserPrefs.getInstance().getRole());
        assertEquals("王小明", UserPrefs.getInstance().getRealName());
        // S18: Mine › personal info › bind phone, then the phone and its password log in to the same user
        Activity info = AppRun.follow(Ui.click(Ui.tab(main, 2), R.id.icon_right));
        Activity bind = AppRun.follow(Ui.click(info, R.id.rl_bind_phone));
        assertEquals("BindPhoneActivity", bind.getClass().getSimpleName());
        // Builds an 11-digit phone: 137 plus the last 8 digits of nanoTime, zero-padded. For
        // example, 1234567 gives "13701234567".
        String phone = "137" + String.format("%08d", System.nanoTime() % 100000000);
        Ui.type(bind, R.id.phone, phone);
        Ui.click(bind, R.id.gettoken);
        String sent = Backend.get().smsCodeSentTo(phone);
        // Three digits are not the whole code, so 确定 must still be disabled.
        Ui.type(bind, R.id.token, sent.substring(0, 3));
        assertFalse("确定 waits for the whole code", bind.findViewById(R.id.next_step).isEnabled());
        Ui.type(bind, R.id.token, sent);
        Ui.type(bind, R.id.et_password, "bound12");
        Ui.type(bind, R.id.et_confirm_password, "bound12");
        Ui.click(bind, R.id.next_step);
        assertTrue(bind.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
        assertEquals(phone, UserPrefs.getInstance().getPhoneNum());
        // The backend login with the bound phone and password returns the QQ id, which proves both
        // ways reach one user.
        assertEquals(wxId, Ui.login(phone, "bound12").getJSONObject("user").getString("wx_id"));
        // S12 again after the bind: QQ still logs the same user in
        freshStart();
        UserPrefs.getInstance().setShowPolicy(false);
        main = backToSplash(Ui.click(startToLogin(), R.id.login_by_qq));
        assertEquals("MainActivity", main.getClass().getSimpleName());
        assertEquals(phone, UserPrefs.getInstance().getPhoneNum());
        // the plain 注册 button after a WeChat attempt is still the phone registration
        freshStart();
        UserPrefs.getInstance().setShowPolicy(false);
        login = startToLogin();
        Ui.click(login, R.id.login_by_wechat);
        // 注册 opens role selection and 下一步 opens details; a shown username field marks the phone
        // registration form.
        Activity phoneDetails = AppRun.follow(Ui.clickText(AppRun.follow(Ui.clickText(login, "注册")), "下一步"));
        assertTrue(phoneDetails.findViewById(R.id.username).isShown());
    }

    @Test
    public void s13_s14_s15_phoneRegistrationWithTheSmsCodeReachesTheTeacherTabs() throws Exception {
        Backend.get();
        // A 138 prefix keeps these phones apart from the 137 ones bound in the QQ test.
        String phone = "138" + String.format("%08d", System.nanoTime() % 100000000);
        UserPrefs.getInstance().setShowPolicy(false);
        Activity login = startToLogin();
        Activity role = AppRun.follow(Ui.clickText(login, "注册"));
        Ui.click(role, R.id.role_teacher);
        Activity details = AppRun.follow(Ui.clickText(role, "下一步"));
        Ui.type(details, R.id.username, phone);
        Ui.type(details, R.id.password, "pass12");
        Ui.type(details, R.id.family_name, "李");
        Ui.type(details, R.id.first_name, "老师");
        Ui.click(details, R.id.next_step);
        // All fields are filled but the gender is not, so the toast appears and no screen starts.
        assertEquals("请选择您的性别", ShadowToast.getTextOfLatestToast());
        Ui.click(details, R.id.female);
        Activity token = AppRun.follow(Ui.click(details, R.id.next_step));
        assertEquals("RegisterTokenActivity", token.getClass().getSimpleName());
        String first = Backend.get().smsCodeSentTo(phone);
        assertNotNull(first);
        // resend after the 90 s countdown: a new code goes to the same phone
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        Ui.click(token, R.id.getTokenAgain);
        // Waits until the backend has recorded a code for the phone that differs from the first
        // one.
        assertTrue(AppRun.idleUntil(() -> !first.equals(Backend.get().smsCodeSentTo(phone))));
        // a wrong code is refused and the form stays
        Ui.type(token, R.id.token, first);
        Activity grade = AppRun.follow(Ui.clickText(token, "下一步"));
        Ui.click(grade, R.id.next_step);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(grade).getNextStartedActivity());
        // Closing the grade screen brings back the token form so the right code can be typed.
        grade.finish();
        Ui.type(token, R.id.token, Backend.get().smsCodeSentTo(phone));
        grade = AppRun.follow(Ui.clickText(token, "下一步"));
        // A real touch is used instead of performClick because the grade label may pass the tap to
        // its row.
        touch(grade, Ui.find(grade.getWindow().getDecorView(), "八年级")); // a finger on the grade's box
        Ui.click(grade, R.id.next_step);
        assertTrue("the wizard closes", role.isFinishing() && details.isFinishing() && token.isFinishing());
        Activity main = AppRun.follow(grade);
        assertEquals("MainActivity", main.getClass().getSimpleName());
        assertEquals("TEACHER", UserPrefs.getInstance().getRole());
        assertEquals("女", UserPrefs.getInstance().getSex());
        // the account logs in with the password it was registered with, and has the grade tapped
        assertEquals(0, Ui.login(phone, "pass12").getInt("code"));
        // Grade 8 is what tapping 八年级 registered.
        assertEquals(8, Ui.login(phone, "pass12").getJSONObject("user").getInt("grade"));
    }

    /** A finger's tap at the middle of the shown view, given to the screen as touches (the view may leave it to its row). */
    private static void touch(Activity activity, View v) {
        assertTrue(v.isShown());
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Centre of the view in window coordinates. For example, at (10, 200) with size 100×40 the
        // tap lands at (60, 220).
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // DOWN and UP are sent 50 ms apart through the decor view, so normal touch dispatch picks
        // the target, as for a short finger tap.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The idle lets any click posted by the touch run before the caller goes on.
        AppRun.idle(300);
    }

    @Test
    public void s16_forgottenPasswordResetBySmsCode() throws Exception {
        String phone = AppRun.register("STUDENT", 7);
        UserPrefs.getInstance().setShowPolicy(false);
        Activity forget = AppRun.follow(Ui.clickText(startToLogin(), "忘记密码"));
        assertEquals("ForgetPSWActivity", forget.getClass().getSimpleName());
        Ui.type(forget, R.id.phone, phone);
        Ui.click(forget, R.id.gettoken);
        String sent = Backend.get().smsCodeSentTo(phone);
        Ui.type(forget, R.id.token, sent.substring(0, 3));
        assertFalse("下一步 waits for the whole code", forget.findViewById(R.id.next_step).isEnabled());
        // Picks whichever of 0000 and 1111 differs from the sent code, so the code is surely
        // wrong.
        Ui.type(forget, R.id.token, sent.equals("0000") ? "1111" : "0000");
        Activity reset = AppRun.follow(Ui.click(forget, R.id.next_step));
        Ui.type(reset, R.id.phone, "newpass1");
        Ui.type(reset, R.id.et_confirm_password, "newpass2");
        Ui.click(reset, R.id.next_step);
        // The mismatch is caught before any request is made; the matching pair below then reaches
        // the backend, which refuses the wrong code.
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        Ui.type(reset, R.id.et_confirm_password, "newpass1");
        Ui.click(reset, R.id.next_step);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(reset.isFinishing());
        reset.finish();
        Ui.type(forget, R.id.token, sent);
        reset = AppRun.follow(Ui.click(forget, R.id.next_step));
        Ui.type(reset, R.id.phone, "newpass1");
        Ui.type(reset, R.id.et_confirm_password, "newpass1");
        Ui.click(reset, R.id.next_step);
        assertTrue(reset.isFinishing());
        // A successful reset closes the screen and starts the splash again.
        assertEquals(SplashActivity.class.getName(), shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, Ui.login(phone, "newpass1").getInt("code"));
        // The old password now fails with 密码错误.
        assertEquals("密码错误", Ui.login(phone, AppRun.PASSWORD).getString("error_msg"));
    }

    @Test
    public void s17_agreementsOpenTheirPages() throws Exception {
        Activity main = AppRun.loggedIn("STUDENT", 7);
        Activity setting = AppRun.follow(Ui.clickText(Ui.tab(main, 2), "设置"));
        Activity menu = AppRun.follow(Ui.click(setting, R.id.ll_agreement));
        Activity agreement = AppRun.follow(Ui.click(menu, R.id.tv_agreement));
        assertEquals("UserAgreementActivity", agreement.getClass().getSimpleName());
        // The shadow WebView's last loaded URL shows which page the agreement screen opened.
        assertTrue(shadowOf((WebView) agreement.findViewById(R.id.webview)).getLastLoadedUrl().endsWith("user_agreement.html"));
        Activity policy = AppRun.follow(Ui.click(menu, R.id.tv_policy));
        assertEquals("隐私政策", ((TextView) policy.findViewById(R.id.title)).getText().toString());
        assertTrue(shadowOf((WebView) policy.findViewById(R.id.webview)).getLastLoadedUrl().endsWith("user_policy.html"));
    }

    /** A fresh start with no saved login: the splash opens the login screen (request 17). */
    private Activity startToLogin() {
        Backend.get();
        // The same launcher intent a device sends, limited to this package.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        splash = AppRun.start(SplashActivity.class.getName(), launch);
        // With no saved login, the splash's first start must be LoginActivity, which is then
        // started with that same intent.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        return AppRun.start(next.getComponent().getClassName(), next);
    }

    /** The login screen's result reaches the splash, which goes on as it does. */
    private Activity backToSplash(Activity login) {
        // Delivers the login screen's result code and intent to the splash as its activity result.
        // The 1500 ms idle lets the splash act on it, and follow returns the screen it starts.
        shadowOf(splash).receiveResult(new Intent(splash, LoginActivity.class),
                shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        AppRun.idle(1500);
        return AppRun.follow(splash);
    }
}
