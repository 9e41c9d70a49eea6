/*
 * Robolectric tests that drive the VIP and payment screens from a logged-in student's main screen
 * against the test backend, then check what the screens show and what the backend reports through
 * synchronous HttpManager requests. PayTask.setPaidForTest decides whether a payment succeeds and
 * is reset after every test; backend orders become paid only through Backend.markOrderPaid, so
 * most tests try unpaid, flip the switch and pay again. The main field keeps the first start's
 * activity, so only the first openVip or recordedExamPages call in a test logs in. Helpers tap
 * views by id or by visible text and idle the app after each tap.
 */
package com.evtenia.dingdinglaoshi.vip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.evtenia.dingdinglaoshi.AppRun;
import com.evtenia.dingdinglaoshi.Backend;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.Ui;
import com.evtenia.dingdinglaoshi.network.HttpManager;
import com.evtenia.dingdinglaoshi.ui.mine.BuyVipActivity;
import com.evtenia.dingdinglaoshi.ui.mine.VipCardFragment;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** VIP and payment jobs (V1-V10) from the app's start against the backend replacement; billing stays unpaid unless a test sets it. */
@RunWith(RobolectricTestRunner.class)
public class VipJobsTest {

    @After
    public void unpaid() {
        // Without this reset a test that set payments paid would let the next test's orders
        // succeed.
        PayTask.setPaidForTest(false);
    }

    @Test
    public void v1_v2_vipOverviewAndCoupons() throws Exception {
        Activity vip = openVip();
        assertEquals("PersonVipActivity", vip.getClass().getSimpleName());
        assertEquals(UserPrefs.getInstance().getRealName(), text(vip, R.id.name));
        assertEquals(View.VISIBLE, vip.findViewById(R.id.tv_buy_vip).getVisibility());
        assertEquals(View.GONE, vip.findViewById(R.id.ll_container).getVisibility());
        Activity coupons = AppRun.follow(click(vip, R.id.tv_discount));
        assertEquals("CouponListActivity", coupons.getClass().getSimpleName());
    }

    @Test
    public void v3_v4_unpaidPackageOrderGivesNoCard() throws Exception {
        // Unpaid, a new backend order is still created and 支付中 is shown, but the screen stays open
        // and no status-0 card exists.
        Activity charge = AppRun.follow(click(openVip(), R.id.tv_buy_vip));
        assertEquals("ChargeVipActivity", charge.getClass().getSimpleName());
        assertEquals("立即支付298元", text(charge, R.id.tv_pay));
        String before = Backend.get().lastOrderId();
        click(charge, R.id.alipay);
        click(charge, R.id.tv_pay);
        AppRun.idle(500);
        assertNotEquals(before, Backend.get().lastOrderId());
        assertEquals("支付中", ShadowToast.getTextOfLatestToast());
        assertFalse(charge.isFinishing());
        assertEquals(0, cards("0").length());
        Activity cards = AppRun.follow(click(openVip(), R.id.tv_card));
        assertEquals("VipCardActivity", cards.getClass().getSimpleName());
        assertFalse(texts(fragment(cards, VipCardFragment.class)).contains("任选"));
    }

    @Test
    public void v3_v4_v5_paidPackageGivesCardActivatedOnExactlyItsSubjects() throws Exception {
        Activity charge = AppRun.follow(click(openVip(), R.id.tv_buy_vip));
        // The charge screen finishes with RESULT_OK once paid, yet the order must still be marked
        // paid on the backend before its card exists.
        PayTask.setPaidForTest(true);
        click(charge, R.id.alipay);
        click(charge, R.id.tv_pay);
        AppRun.idleUntil(charge::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(charge).getResultCode());
        Backend.get().markOrderPaid(Backend.get().lastOrderId());
        // a second, one-subject card bought with the same order request
        Map<String, String> order = UserPrefs.getInstance().getLoginParams();
        // The login params with package_id 2 send a second order through request 800016; once
        // marked paid there are two status-0 cards.
        order.put("package_id", "2");
        HttpManager.getInstance().requestSync(800016, order);
        Backend.get().markOrderPaid(Backend.get().lastOrderId());
        Activity cards = AppRun.follow(charge);
        assertEquals("VipCardActivity", cards.getClass().getSimpleName());
        View unused = fragment(cards, VipCardFragment.class);
        // texts joins every TextView with |, so 任选二科|十二个月 means these two texts lie next to each
        // other.
        assertTrue(texts(unused), texts(unused).contains("任选二科|十二个月"));
        clickIn(unused, "使用");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Ui.tap(dialog.findViewById(R.id.rb2));
        Ui.tap(dialog.findViewById(R.id.confirm));
        AppRun.idle(500);
        // Only rb2 is chosen, which this two-subject card refuses with a toast, leaving both cards
        // at status 0.
        assertEquals("请选择2门科目", ShadowToast.getTextOfLatestToast());
        assertEquals(2, cards("0").length());
        // With rb3 also chosen the card activates: one card moves to status 1 and UserPrefs holds
        // two active VIP courses.
        Ui.tap(dialog.findViewById(R.id.rb3));
        Ui.tap(dialog.findViewById(R.id.confirm));
        AppRun.idle(1000);
        assertEquals(1, cards("0").length());
        assertEquals(1, cards("1").length());
        assertEquals(2, UserPrefs.getInstance().getVipCourses().stream().filter(c -> c.getStatus() == 1).count());
        // the one-subject card on 数学, already active: confirmed first, then its months are added
        assertTrue(texts(unused), texts(unused).contains("任选一科|三个月") && !texts(unused).contains("任选二科"));
        clickIn(unused, "使用");
        Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.id.rb2));
        clickDialog(R.id.confirm);
        assertTrue(dialogTexts(cards), dialogTexts(cards).contains("“数学”"));
        clickDialog(R.id.confirm);
        assertEquals(0, cards("0").length());
        JSONArray active = vipCourses();
        // The date strings are compared: the first active course must end after the second.
        assertTrue(active.toString(), active.getJSONObject(0).getString("date").compareTo(active.getJSONObject(1).getString("date")) > 0);
        Activity vip = openVip();
        // With an active VIP the overview shows its course container, one 科目|至 row per subject.
        assertEquals(View.VISIBLE, vip.findViewById(R.id.ll_container).getVisibility());
        assertTrue(texts(vip.findViewById(R.id.ll_container)).contains("数学|至"));
        assertTrue(texts(vip.findViewById(R.id.ll_container)).contains("英语|至"));
    }

    @Test
    public void v6_membershipOrderUnpaidThenPaid() throws Exception {
        // Only the login's side effect on UserPrefs is needed; its activity is unused since
        // BuyVipActivity is started directly.
        AppRun.loggedIn("STUDENT", 7);
        // Nothing in the app starts BuyVipActivity: it is started the way its own Intent says.
        Activity buy = AppRun.start(BuyVipActivity.class.getName(), new Intent(RuntimeEnvironment.getApplication(), BuyVipActivity.class));
        assertTrue(texts(buy.getWindow().getDecorView()), texts(buy.getWindow().getDecorView()).contains("￥198"));
        Activity order = AppRun.follow(click(buy, R.id.next_step));
        assertEquals("PayOrderActivity", order.getClass().getSimpleName());
        assertEquals("购买会员", text(order, R.id.tv_type));
        assertEquals("数学", text(order, R.id.tv_detail));
        click(order, R.id.alipay);
        click(order, R.id.tv_pay);
        AppRun.idle(500);
        // The unpaid attempt keeps the order screen open and the server reports no active course.
        assertFalse(order.isFinishing());
        assertEquals(0, vipCourses().length());
        PayTask.setPaidForTest(true);
        click(order, R.id.tv_pay);
        AppRun.idleUntil(order::isFinishing);
        Backend.get().markOrderPaid(Backend.get().lastOrderId());
        // Robolectric does not pass activity results on by itself, so the order screen's result is
        // handed to BuyVipActivity, which then finishes and sets has_membership.
        shadowOf(buy).receiveResult(order.getIntent(), shadowOf(order).getResultCode(), shadowOf(order).getResultIntent());
        assertTrue(buy.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(buy).getBoolean("has_membership", false));
        assertEquals("数学", vipCourses().getJSONObject(0).getString("course"));
    }

    @Test
    public void v10_wechatPayResultReachesThePayingScreen() throws Exception {
        Activity charge = AppRun.follow(click(openVip(), R.id.tv_buy_vip));
        click(charge, R.id.wechat_pay);
        String before = Backend.get().lastOrderId();
        click(charge, R.id.tv_pay);
        assertNotEquals(before, Backend.get().lastOrderId());
        // Each code goes through WXPayEntryActivity and returns its toast: -1 is 支付失败 and -2 is
        // 取消支付, neither closing the paying screen; 0 closes it and starts VipCardActivity.
        assertEquals("支付失败", wechatAnswers(charge, -1));
        assertEquals("取消支付", wechatAnswers(charge, -2));
        assertFalse(charge.isFinishing());
        wechatAnswers(charge, 0);
        assertTrue(charge.isFinishing());
        // Everything up to the last dot is stripped to leave the plain class name.
        assertEquals("VipCardActivity", shadowOf(charge).getNextStartedActivity().getComponent().getShortClassName().replaceAll(".*\\.", ""));
    }

    /** V9's VIP branch (trial and bought book: book/BookJobsTest): 开通会员 answers RESULT_OK only once paid, then the explanation opens. */
    @Test
    public void v9_openMembershipFromTheGateThenReplay() throws Exception {
        Activity pages = recordedExamPages();
        // The assertion message is evaluated first, so it is the call that taps 回放; the condition
        // then reads the gate dialog it opened.
        assertTrue(dialogTexts(playback(pages)), dialogTexts(pages).contains("剩余  3  次"));
        clickDialog(R.id.cancel);
        // Cancelling the gate starts ChargeVipActivity from the pages screen.
        Activity charge = AppRun.follow(pages);
        assertEquals("ChargeVipActivity", charge.getClass().getSimpleName());
        click(charge, R.id.alipay);
        click(charge, R.id.tv_pay);
        assertFalse(charge.isFinishing());
        PayTask.setPaidForTest(true);
        click(charge, R.id.tv_pay);
        AppRun.idleUntil(charge::isFinishing);
        // The paid charge screen's RESULT_OK is delivered to the pages screen, which then starts
        // CoachReplayActivity.
        shadowOf(pages).receiveResult(charge.getIntent(), shadowOf(charge).getResultCode(), shadowOf(charge).getResultIntent());
        assertEquals("CoachReplayActivity", startedName(pages));
    }

    @Test
    public void v7_buyTheBookUnpaidThenPaid() throws Exception {
        Activity pages = recordedExamPages();
        // Three 800004 requests with the student's params, followed by a new start, make the gate
        // offer 购买 instead of a remaining count.
        for (int i = 0; i < 3; i++) {
            HttpManager.getInstance().requestSync(800004, UserPrefs.getInstance().getLoginParams());
        }
        pages = recordedExamPages(); // a new start: the login brings the used-up trial count
        // As in v9, the message argument performs the 回放 tap before the condition reads the
        // dialog.
        assertTrue(dialogTexts(playback(pages)), dialogTexts(pages).contains("购买"));
        clickDialog(R.id.confirm);
        Activity order = AppRun.follow(pages);
        assertEquals("PayOrderActivity", order.getClass().getSimpleName());
        assertEquals("购买书籍", text(order, R.id.tv_type));
        assertEquals("9.90", text(order, R.id.tv_price));
        click(order, R.id.alipay);
        click(order, R.id.tv_pay);
        assertFalse(order.isFinishing());
        // Book 1's bought flag stays 0 until the paid order is marked paid on the backend.
        assertEquals(0, book().getInt("bought"));
        PayTask.setPaidForTest(true);
        click(order, R.id.tv_pay);
        AppRun.idleUntil(order::isFinishing);
        Backend.get().markOrderPaid(Backend.get().lastOrderId());
        assertEquals(1, book().getInt("bought"));
        shadowOf(pages).receiveResult(order.getIntent(), shadowOf(order).getResultCode(), shadowOf(order).getResultIntent());
        assertEquals("CoachReplayActivity", startedName(pages));
        // the next explanation on the page opens at once: no buy dialog again
        assertEquals("CoachReplayActivity", startedName(playback(pages)));
    }

    /** A teacher records exam 101 (through the recording requests); a new student then opens its page from the books tab. */
    private Activity recordedExamPages() throws Exception {
        // The teacher's setup runs only for the first call in a test; nanoTime gives each
        // registration's drawing its own id.
        if (main == null) {
            Map<String, String> teacher = login(AppRun.register("TEACHER", 7));
            teacher.put("drawing_id", "d" + System.nanoTime());
            teacher.put("grade", "7");
            teacher.put("course", "数学");
            HttpManager.getInstance().requestSync(600001, teacher);
            teacher.put("exam_id", "101");
            teacher.put("length", "30");
            HttpManager.getInstance().requestSync(650004, teacher);
            main = AppRun.loggedIn("STUDENT", 7);
        } else {
            // Later calls take a new app start from AppRun.launch instead of setting up again.
            main = AppRun.launch();
        }
        // Walks search, book, chapter and section by their visible texts to reach the page list
        // holding the recorded exam.
        Activity all = AppRun.follow(click(main, R.id.iv_search_book));
        Activity chapters = AppRun.follow(clickOn(all, "七年级数学同步练习"));
        Activity sub = AppRun.follow(clickOn(chapters, "第一章：有理数"));
        Activity pages = AppRun.follow(clickOn(sub, "1.1：正数和负数"));
        assertEquals("PracticeListActivity", pages.getClass().getSimpleName());
        return pages;
    }

    private static Activity playback(Activity pages) {
        // Toasts are cleared so a later read sees only what this tap produced.
        ShadowToast.reset();
        return clickOn(pages, "回放");
    }

    private static void clickDialog(int id) {
        Ui.tap(ShadowDialog.getLatestDialog().findViewById(id));
        AppRun.idle(800);
    }

    private static String dialogTexts(Activity activity) {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static String startedName(Activity activity) {
        // Robolectric hands out each started intent once, so every call takes the next one, or
        // null when none is left.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName().replaceAll(".*\\.", "");
    }

    private static Map<String, String> login(String phone) throws Exception {
        Map<String, String> p = new java.util.HashMap<>();
        p.put("login", phone);
        p.put("passwd", AppRun.PASSWORD);
        // Request 100000 logs in with phone and password; user_id and yx_token then replace them
        // so the map signs later requests.
        JSONObject user = new JSONObject(HttpManager.getInstance().requestSync(100000, p)).getJSONObject("user");
        p.put("login", user.getString("user_id"));
        p.put("passwd", user.getString("yx_token"));
        return p;
    }

    private static JSONObject book() throws Exception {
        Map<String, String> p = UserPrefs.getInstance().getLoginParams();
        p.put("book_id", "1");
        return new JSONObject(HttpManager.getInstance().requestSync(650017, p)).getJSONObject("book");
    }

    /** WeChat's part: it answers the payment by opening the app's wxapi.WXPayEntryActivity; returns the toast shown. */
    private static String wechatAnswers(Activity paying, int code) {
        ShadowToast.reset();
        // The payment response is packed into a bundle and sent through the WeChat SDK to the
        // app's entry activity, whose intent is then started by hand.
        PayResp resp = new PayResp();
        resp.errCode = code;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = paying.getPackageName();
        args.targetClassName = paying.getPackageName() + ".wxapi.WXPayEntryActivity";
        args.bundle = bundle;
        assertTrue(MMessageActV2.send(RuntimeEnvironment.getApplication(), args));
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        sent.putExtra("wx_token_key", "com.tencent.mm.openapi.token"); // what the WeChat app adds
        Activity entry = AppRun.start(sent.getComponent().getClassName(), sent);
        // The entry activity must finish by itself after passing the result on.
        assertTrue(entry.isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Main screen from this test's first start; null until openVip or recordedExamPages sets it.
     */
    private Activity main;

    /** Main(S) › 我的 › VIP会员, logged in as a new student the first time. */
    private Activity openVip() throws Exception {
        if (main == null) {
            main = AppRun.loggedIn("STUDENT", 7);
        }
        assertEquals("MainActivity", main.getClass().getSimpleName());
        // the 我的 tab (the tab views are not reachable as TabWidget children under Robolectric)
        ((FragmentTabHost) main.findViewById(R.id.tab_host)).setCurrentTab(2);
        AppRun.idle(800);
        return AppRun.follow(clickOn(main, "VIP会员"));
    }

    private static JSONArray cards(String status) throws Exception {
        Map<String, String> p = UserPrefs.getInstance().getLoginParams();
        p.put("course_status", status);
        // Lists the student's cards with the given course_status through request 800013; the tests
        // use 0 and 1.
        return new JSONObject(HttpManager.getInstance().requestSync(800013, p)).getJSONArray("packages");
    }

    /** The subjects with an active VIP, as the server reports them (800014). */
    private static JSONArray vipCourses() throws Exception {
        JSONArray all = new JSONObject(HttpManager.getInstance().requestSync(800014, UserPrefs.getInstance().getLoginParams())).getJSONArray("courseList");
        JSONArray active = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            // Only status 1 entries are kept, so inactive courses do not count.
            if (all.getJSONObject(i).getInt("status") == 1) {
                active.put(all.getJSONObject(i));
            }
        }
        return active;
    }

    private static View fragment(Activity activity, Class<?> type) {
        // Returns the view of the first fragment of that type, and fails the test if none is
        // attached.
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError(type + " not shown");
    }

    private static Activity click(Activity activity, int id) {
        Ui.tap(activity.findViewById(id));
        // Idling 800 ms lets follow-up requests and posted work settle; the activity is returned
        // so AppRun.follow can read what it started.
        AppRun.idle(800);
        return activity;
    }

    private static void clickIn(View root, String text) {
        View v = Ui.find(root, text);
        assertNotNull(text + " not in " + texts(root), v);
        // The text usually sits in a child view, so this climbs to the nearest ancestor with a
        // click listener; if none has one, the topmost view is tapped.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        Ui.tap(v);
        AppRun.idle(800);
    }

    private static Activity clickOn(Activity activity, String text) {
        clickIn(activity.getWindow().getDecorView(), text);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first join of every TextView's text, each followed by |; buttons count as TextViews,
     * and other leaf views add nothing.
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
