package com.evtenia.dingdinglaoshi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.network.HttpManager;
import com.evtenia.dingdinglaoshi.view.MyPalette;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Taps and reads on the app's screens, as a user would, shared by the tests of every area. */
public final class Ui {

    private Ui() {
    }

    /** Selects tab i of MainActivity, as a tap on its indicator does (Robolectric's TabHost keeps no TabWidget children). */
    public static Activity tab(Activity main, int i) {
        ((FragmentTabHost) main.findViewById(R.id.tab_host)).setCurrentTab(i);
        AppRun.idle(800);
        return main;
    }

    public static Activity click(Activity activity, int id) {
        View v = activity.findViewById(id);
        assertNotNull(activity.getResources().getResourceEntryName(id), v);
        tap(v);
        AppRun.idle(1000);
        return activity;
    }

    /** Taps the view as a finger does: only a control that is shown and enabled takes the tap. */
    public static void tap(View v) {
        assertUsable(v);
        v.performClick();
    }

    private static void assertUsable(View v) {
        assertTrue(v + " is not shown", v.isShown());
        assertTrue(v + " is not enabled", v.isEnabled());
    }

    /** The photo slot's dialog › 相册 or 拍照 (choice): returns the picker or camera the screen starts. */
    public static Intent photoBy(Activity screen, int slot, int choice) {
        click(screen, slot);
        tap(ShadowDialog.getLatestDialog().findViewById(choice));
        return shadowOf(screen).getNextStartedActivity();
    }

    /** The camera the screen started writes the photo where the app asks (EXTRA_OUTPUT) and returns. */
    public static void takePhoto(Activity screen, Intent camera, File photo) throws Exception {
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        try (java.io.OutputStream out = screen.getContentResolver().openOutputStream(camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT))) {
            java.nio.file.Files.copy(photo.toPath(), out);
        }
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** Taps the row at position of a shown list or grid, as a finger on that row does. */
    public static void tapItem(AdapterView<?> list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertTrue(list + " has no row " + position + " shown", row != null && row.isShown() && list.isEnabled());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Types into a field that is shown and enabled, as a user can. */
    public static void type(Activity activity, int id, String text) {
        TextView field = activity.findViewById(id);
        assertUsable(field);
        field.setText(text);
    }

    /** Taps the first shown view with this text (or its clickable parent), in the showing dialog first. */
    public static Activity clickText(Activity activity, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View v = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
        if (v == null) {
            v = find(activity.getWindow().getDecorView(), text);
        }
        assertNotNull(text + " not in " + texts(activity), v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        tap(v);
        AppRun.idle(1000);
        return activity;
    }

    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    /** The texts of the dialog showing, or "" when none shows. */
    public static String dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append('|').append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The first shown TextView under root whose text contains text, or null. */
    public static TextView text(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static TextView text(Activity activity, String text) {
        return text(activity.getWindow().getDecorView(), text);
    }

    /** The message of a confirm dialog, or "" when it has none. */
    public static String dialogText(Dialog dialog) {
        TextView content = dialog.findViewById(R.id.content);
        return content == null ? "" : content.getText().toString();
    }

    /** The next activity the screen (or the application) asked to start. */
    public static Intent nextStarted(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next != null ? next : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A finger stroke through the points x0, y0, x1, y1, ... on the board. */
    public static void draw(MyPalette palette, float... xy) {
        long t = SystemClock.uptimeMillis();
        palette.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i + 1 < xy.length; i += 2) {
            palette.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        palette.dispatchTouchEvent(MotionEvent.obtain(t, t + xy.length, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
    }

    /** Whether the view draws nothing at all. */
    public static boolean blank(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.sameAs(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
    }

    /** A photo of the text, black on white, as a question photographed for the OCR (500007). */
    public static File textImage(String text) throws Exception {
        BufferedImage image = new BufferedImage(900, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 900, 120);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
        g.drawString(text, 20, 80);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "q" + System.nanoTime() + ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    /** The board's upload › 从系统选择: the system picker (ACTION_GET_CONTENT) hands back a one-page PDF. */
    public static void pickDocument(Activity board) throws Exception {
        File pdf = File.createTempFile("notes", ".pdf");
        java.nio.file.Files.write(pdf.toPath(), ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
                + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\n"
                + "trailer<</Root 1 0 R>>\n%%EOF\n").getBytes("UTF-8"));
        tap(board.findViewById(R.id.iv_image_upload));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_from_system));
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(board).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(board).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(pdf)));
    }

    /** Logs the user in through the app's login request and sends one request as that user. */
    public static JSONObject call(String phone, int id, String... params) throws Exception {
        JSONObject user = login(phone, AppRun.PASSWORD).getJSONObject("user");
        Map<String, String> form = new HashMap<>();
        form.put("login", user.getString("user_id"));
        form.put("passwd", user.getString("yx_token"));
        for (int i = 0; i < params.length; i += 2) {
            form.put(params[i], params[i + 1]);
        }
        return new JSONObject(HttpManager.getInstance().requestSync(id, form));
    }

    /** The backend's reply to the login request (100000) with this account. */
    public static JSONObject login(String account, String password) throws Exception {
        Backend.get();
        Map<String, String> form = new HashMap<>();
        form.put("login", account);
        form.put("passwd", password);
        return new JSONObject(HttpManager.getInstance().requestSync(100000, form));
    }
}
