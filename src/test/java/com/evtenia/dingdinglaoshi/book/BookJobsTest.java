/*
 * Robolectric tests of the student's book screens: the shelf, the list of all books, chapters,
 * page lists, recording requests, and access to recorded explanations by trial, purchase, free
 * book or VIP grade. Each test registers accounts and saves a login through AppRun, then walks the
 * screens by tapping shown texts and ids. It asserts screen classes, toasts, and backend state
 * read back with Ui.call. The static helpers do the walking: clickText and find search the view
 * tree by text, all collects views by id, and openPages runs the common route to a chapter. record
 * has a teacher record an explanation for an exam beforehand, and next reports which screen an
 * Activity started.
 */
package com.evtenia.dingdinglaoshi.book;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.AppRun;
import com.evtenia.dingdinglaoshi.Backend;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.Ui;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import static com.evtenia.dingdinglaoshi.Ui.call;
import static com.evtenia.dingdinglaoshi.Ui.click;
import static com.evtenia.dingdinglaoshi.Ui.tab;
import static com.evtenia.dingdinglaoshi.Ui.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Student book jobs (B1-B10) from the app's start against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class BookJobsTest {

    /**
     * The maths book's title as shown; several helpers tap it or search for it.
     */
    static final String MATH_BOOK = "七年级数学同步练习";

    @Test
    public void b1_myBooksShowTheShelf() throws Exception {
        String phone = AppRun.register("STUDENT", 7);
        // After this shelf call, the shelf screen must list only the maths book and not the
        // Chinese book.
        call(phone, 600007, "book_id_list", "[1]");
        AppRun.saveLogin(phone);
        Activity mine = openMine(AppRun.launch());
        Activity books = AppRun.follow(click(mine, R.id.tv_practice));
        assertEquals("MyBookActivity", books.getClass().getSimpleName());
        assertTrue(texts(books), texts(books).contains(MATH_BOOK));
        assertTrue(!texts(books).contains("七年级语文同步练习"));
    }

    @Test
    public void b2_b5_b6_b7_allBooksThenChaptersThenPages() throws Exception {
        Activity main = AppRun.loggedIn("STUDENT", 7);
        Activity all = AppRun.follow(click(tab(main, 1), R.id.iv_search_book));
        assertEquals("AllBookActivity", all.getClass().getSimpleName());
        Activity chapters = AppRun.follow(clickText(all, MATH_BOOK));
        assertEquals("SearchPracticeActivity", chapters.getClass().getSimpleName());
        assertTrue(texts(chapters), texts(chapters).contains("第一章") && texts(chapters).contains("第二章"));
        Activity sub = AppRun.follow(clickText(chapters, "第一章"));
        assertEquals("ChapterListActivity", sub.getClass().getSimpleName());
        assertTrue(texts(sub), texts(sub).contains("1.1"));
        Activity pages = AppRun.follow(clickText(sub, "1.1"));
        assertEquals("PracticeListActivity", pages.getClass().getSimpleName());
        // The page list must show exactly two visible ll_top views.
        assertEquals(2, all(pages.getWindow().getDecorView(), R.id.ll_top, new java.util.ArrayList<>()).size());
    }

    @Test
    public void b4_addBooksToMyShelf() throws Exception {
        String phone = AppRun.register("STUDENT", 7);
        AppRun.saveLogin(phone);
        Activity books = AppRun.follow(click(openMine(AppRun.launch()), R.id.tv_practice));
        Activity choose = AppRun.follow(click(books, R.id.btn_add_practice));
        assertEquals("ChooseBookActivity", choose.getClass().getSimpleName());
        // Selects the book by its title and confirms. The screen must finish, and the backend
        // shelf for grade 7 then holds exactly that one book.
        clickText(choose, MATH_BOOK);
        click(choose, R.id.btn_choose);
        assertTrue(choose.isFinishing());
        JSONArray shelf = call(phone, 600006, "grade", "7").getJSONArray("my_book_list");
        assertEquals(1, shelf.length());
        assertEquals(MATH_BOOK, shelf.getJSONObject(0).getString("bookname"));
    }

    @Test
    public void b9_requestRecordingForAnExam() throws Exception {
        String phone = AppRun.register("STUDENT", 7);
        AppRun.saveLogin(phone);
        Activity pages = openPages(AppRun.launch(), "第二章");
        clickText(pages, "请求录制");
        // Exam 104 on the 第二章 page must now have has_request 1 in the backend.
        assertEquals(1, call(phone, 650005, "exam_id", "104").getJSONObject("exam").getInt("has_request"));
        assertEquals("请求已提交", ShadowToast.getTextOfLatestToast());
    }

    /** B9 on the exam that runs onto the next page: once requested, its copy there no longer offers 请求录制. */
    @Test
    public void b9_requestedExamAcrossTwoPagesIsNotOfferedAgain() throws Exception {
        Activity main = AppRun.loggedIn("STUDENT", 7);
        // After the request, the same page list is opened again from main. The exam's copy on the
        // following page must no longer offer the request button.
        clickText(openPages(main, "第四章"), "请求录制");
        assertEquals("请求已提交", ShadowToast.getTextOfLatestToast());
        Activity pages = openPages(main, "第四章");
        assertTrue(texts(pages), !texts(pages).contains("请求录制"));
    }

    @Test
    public void b8_watchAnExplanationOnTrial() throws Exception {
        // The explanation for exam 103 is recorded before the student exists, so its 回放 entry is
        // there when the page opens.
        record(103);
        String phone = AppRun.register("STUDENT", 7);
        AppRun.saveLogin(phone);
        Activity pages = openPages(AppRun.launch(), "第一章");
        pages = AppRun.follow(clickText(pages, "1.2"));
        clickText(pages, "回放");
        // Confirms the trial dialog; the replay screen must then be started.
        clickInDialog(R.id.confirm);
        assertEquals("CoachReplayActivity", next(pages));
        // The trail_count in the reply must be 1 after this one trial.
        assertEquals(2, call(phone, 800004).getInt("trail_count") + 1);
    }

    /** The access check: a free book and a bought book open the explanation; a used-up trial opens nothing. */
    @Test
    public void explanationAccessCheck() throws Exception {
        // Explanations are recorded for exams 201 and 101: the first is reached through the free
        // Chinese book, the second through the maths book's 1.1 page.
        record(201);
        record(101);
        String phone = AppRun.register("STUDENT", 7);
        AppRun.saveLogin(phone);
        Activity main = AppRun.launch();
        Activity all = AppRun.follow(click(tab(main, 1), R.id.iv_search_book));
        Activity free = AppRun.follow(clickText(AppRun.follow(clickText(all, "七年级语文同步练习")), "第一单元"));
        clickText(free, "回放");
        assertEquals("CoachReplayActivity", next(free));
        // trial used up meanwhile: the server refuses and its message shows
        for (int i = 0; i < 3; i++) {
            call(phone, 800004);
        }
        Activity paid = AppRun.follow(clickText(openPages(main, "第一章"), "1.1"));
        clickText(paid, "回放");
        clickInDialog(R.id.confirm);
        // No screen is started and the server's refusal text shows as a toast.
        assertEquals(null, shadowOf(paid).getNextStartedActivity());
        assertEquals("试用次数已用完", ShadowToast.getTextOfLatestToast());
        // bought: staff credit the order the app's buy request made
        call(phone, 800006, "book_id", "1");
        // Marks as paid the order created by the buy call just before, so the next replay must
        // open.
        Backend.get().markOrderPaid(Backend.get().lastOrderId());
        paid = AppRun.follow(clickText(openPages(main, "第一章"), "1.1"));
        clickText(paid, "回放");
        assertEquals("CoachReplayActivity", next(paid));
    }

    /** A VIP membership for the book's course opens the explanation, only in the member's own grade. */
    @Test
    public void vipCourseOpensExplanationsOfItsGrade() throws Exception {
        record(103);
        // One pass per grade: each registers a new student with a paid membership. Grade 8
        // switches the book list to 七年级 through the grade popup, and only grade 7 must reach the
        // replay.
        for (int grade : new int[]{7, 8}) {
            String phone = AppRun.register("STUDENT", grade);
            call(phone, 800005, "membership_id", "1");
            Backend.get().markOrderPaid(Backend.get().lastOrderId());
            AppRun.saveLogin(phone);
            Activity all = AppRun.follow(click(tab(AppRun.launch(), 1), R.id.iv_search_book));
            if (grade != 7) {
                click(all, R.id.tv_grade);
                // The grade choice is made in the latest popup window, not in the Activity's own
                // view tree.
                Ui.tap(find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "七年级"));
                AppRun.idle(1000);
            }
            Activity chapters = AppRun.follow(clickText(all, MATH_BOOK));
            Activity pages = AppRun.follow(clickText(AppRun.follow(clickText(chapters, "第一章")), "1.2"));
            clickText(pages, "回放");
            assertEquals(grade == 7 ? "CoachReplayActivity" : null, next(pages));
        }
        // The latest toast comes from the grade 8 pass and must be the grade_not_common string.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.grade_not_common), ShadowToast.getTextOfLatestToast());
    }

    /** I2: on the book page, the exam that runs onto the next page opens its two images stitched. */
    @Test
    public void i2_examAcrossTwoPagesOpensTheStitchedViewer() throws Exception {
        Activity pages = openPages(AppRun.loggedIn("STUDENT", 7), "第四章");
        // Exactly one visible view with id view, the mask over the exam that runs onto the next
        // page, must be on the 第四章 pages.
        java.util.List<View> masks = all(pages.getWindow().getDecorView(), R.id.view, new java.util.ArrayList<>());
        assertEquals(1, masks.size());
        Ui.tap(masks.get(0));
        assertEquals("ImagePagerSplicingActivity", AppRun.follow(pages).getClass().getSimpleName());
    }

    // ---- helpers ----

    /** A teacher records an explanation for the exam through the app's recording requests; returns the teacher's phone. */
    static String record(int exam) throws Exception {
        // A grade 7 teacher. The drawing id joins the exam number with System.nanoTime(), so two
        // recordings in one test get different ids.
        String teacher = AppRun.register("TEACHER", 7);
        String drawing = "d" + exam + "_" + System.nanoTime();
        call(teacher, 600001, "drawing_id", drawing, "grade", "7", "course", "数学");
        // The recording call for this exam and drawing must return code 0.
        assertEquals(0, call(teacher, 650004, "exam_id", "" + exam, "drawing_id", drawing, "length", "30").getInt("code"));
        return teacher;
    }

    static String next(Activity activity) {
        android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
        // Returns null when nothing was started, otherwise the class name up to the last dot
        // removed.
        return intent == null ? null : intent.getComponent().getClassName().replaceAll(".*\\.", "");
    }

    /** Student: mid tab › 搜书 › the maths book › the chapter (a leaf chapter of the book's top level). */
    static Activity openPages(Activity main, String chapter) {
        // Tab 1's search icon opens the list of all books, then the maths book and the chapter are
        // tapped in turn.
        Activity all = AppRun.follow(click(tab(main, 1), R.id.iv_search_book));
        Activity chapters = AppRun.follow(clickText(all, MATH_BOOK));
        return AppRun.follow(clickText(chapters, chapter));
    }

    static Activity openMine(Activity main) {
        return tab(main, 2);
    }

    /** Taps the view with this id in the dialog showing. */
    static void clickInDialog(int id) {
        // The tap goes to the latest dialog; the idle lets the work that follows run before the
        // caller checks.
        Ui.tap(ShadowDialog.getLatestDialog().findViewById(id));
        AppRun.idle(1000);
    }

    /** Taps the shown view with this text (exact, else as a prefix) or its clickable parent; a showing dialog first. */
    static Activity clickText(Activity activity, String text) {
        // Search order: i=0 the dialog with exact match, i=1 the Activity with exact match, i=2
        // the dialog by prefix, i=3 the Activity by prefix. A null root (no showing dialog) skips
        // the dialog passes. Exact passes come first because the prefix "1.1" would also match
        // "1.10".
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        View v = null;
        for (int i = 0; i < 4 && v == null; i++) {
            View in = i % 2 == 0 ? root : activity.getWindow().getDecorView();
            v = in == null ? null : find(in, text, i < 2);
        }
        assertNotNull(text + " not in " + texts(activity), v);
        // Climbs to the first ancestor with a click listener. If an AdapterView is met on the way,
        // the row is tapped as an item at its list position instead. With no listener up to the
        // root, the top view reached is tapped.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            if (v.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                int at = list.getPositionForView(v);
                Ui.tapItem(list, at);
                AppRun.idle(1000);
                return activity;
            }
            v = (View) v.getParent();
        }
        Ui.tap(v);
        // Returns the same Activity, so callers can pass it to AppRun.follow to get the screen the
        // tap started.
        AppRun.idle(1000);
        return activity;
    }

    static View find(View view, String text) {
        return find(view, text, false);
    }

    /**
     * Depth-first, parent before children; a view that is not VISIBLE is skipped along with all
     * its children. The result is the first TextView whose text equals the given text (exact) or
     * starts with it (prefix), otherwise null.
     */
    static View find(View view, String text, boolean exact) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        String shown = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        if (shown != null && (exact ? shown.equals(text) : shown.startsWith(text))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, exact);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Every shown view with this id, in layout order. */
    static java.util.List<View> all(View view, int id, java.util.List<View> out) {
        // The list passed in is filled and returned; callers pass a new ArrayList.
        if (view.getVisibility() == View.VISIBLE && view.getId() == id) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all(((ViewGroup) view).getChildAt(i), id, out);
            }
        }
        return out;
    }

    /**
     * Reads user_id from a fresh login reply for this phone.
     */
    static String userId(String phone) throws Exception {
        return Ui.login(phone, AppRun.PASSWORD).getJSONObject("user").getString("user_id");
    }

}
