package com.evtenia.dingdinglaoshi.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evtenia.dingdinglaoshi.bean.PaintInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The whiteboard rules that recording (R), replay, coaching (C) and live classes (L) rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyPaletteTest {

    private final List<String> finished = new ArrayList<>();

    private MyPalette palette() {
        MyPalette palette = new MyPalette(RuntimeEnvironment.getApplication());
        palette.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        palette.layout(0, 0, 500, 500);
        palette.setOnFinishDrawingListener(new MyPalette.FinishDrawingListener() {
            @Override
            public void onFinishDrawing(String strokeJson) {
                finished.add(strokeJson);
            }
        });
        return palette;
    }

    private static void draw(MyPalette palette, float... xy) {
        long t = SystemClock.uptimeMillis();
        palette.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i + 1 < xy.length; i += 2) {
            palette.onTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        palette.onTouchEvent(MotionEvent.obtain(t, t + xy.length, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
    }

    private static Bitmap render(MyPalette palette) {
        Bitmap bitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
        palette.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A drawn stroke is reported once, in board units, and a stroke set from that JSON draws the same. */
    @Test
    public void drawnStrokeIsReportedOnceAndDrawsBackTheSame() throws Exception {
        MyPalette drawn = palette();
        drawn.setPenColor(1);
        draw(drawn, 50, 50, 250, 100, 450, 450);

        assertEquals(1, finished.size());
        JSONObject stroke = new JSONObject(finished.get(0));
        assertEquals(1, stroke.getInt("lineColor"));
        // Down, two moves and the lift, each a point.
        assertEquals(4, stroke.getJSONArray("lineData").length());
        // 500 px wide view, 1000-unit board: 450 px is 900 units.
        assertEquals(900, stroke.getJSONArray("lineData").getJSONObject(2).getInt("x"));

        MyPalette replayed = palette();
        replayed.setCanDraw(false);
        replayed.addPaints(1, Collections.singletonList(new PaintInfo(finished.get(0), 5)));
        assertTrue(render(drawn).sameAs(render(replayed)));
        assertFalse(render(replayed).sameAs(render(palette())));
    }

    /** Undo takes back the user's latest stroke by its server id; strokes stay on their own page. */
    @Test
    public void revertClearAndPagesKeepEachPagesStrokes() {
        MyPalette palette = palette();
        draw(palette, 10, 10, 20, 20);
        palette.setPaintId(null, 7, finished.get(0));
        palette.nextPage();
        draw(palette, 30, 30, 40, 40);
        palette.setPaintId(null, 8, finished.get(1));
        assertEquals(2, palette.getCurPage());

        palette.previousPage();
        assertEquals("7", palette.getPaintId());
        assertEquals("7", palette.revert());
        assertEquals("", palette.revert());

        palette.setCurPage(2);
        palette.revertPaint("8");
        assertEquals("", palette.getPaintId());

        // A stroke from the server is not the user's to undo, and loading it twice keeps one copy.
        List<PaintInfo> peer = Collections.singletonList(new PaintInfo(finished.get(0), 9));
        palette.addPaints(2, peer);
        palette.addPaints(2, peer);
        Bitmap once = render(palette);
        palette.revertPaint("9");
        assertFalse(once.sameAs(render(palette)));
        assertTrue(render(palette).sameAs(render(palette())));

        draw(palette, 60, 60, 70, 70);
        palette.clearAll();
        assertEquals("", palette.getPaintId());
    }
}
