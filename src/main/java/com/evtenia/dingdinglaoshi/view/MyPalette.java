/*
 * Turns touches into strokes and paints the current page on each frame. Each touch passes through
 * trackTap first, then either feeds the three gesture detectors (image edit mode) or builds a
 * stroke point by point in drawingPoints, in board units. On lift, finishStroke files the stroke
 * on the current page with an empty id, marks it as the user's and hands its JSON out. Ids arrive
 * later and are matched to strokes by their JSON text. onDraw repaints the whole current page,
 * then any unfinished stroke, into an offscreen bitmap. Changing the page or the mode, or turning
 * drawing off, drops the unfinished stroke first.
 */
package com.evtenia.dingdinglaoshi.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import com.evtenia.dingdinglaoshi.bean.PaintInfo;
import com.evtenia.dingdinglaoshi.bean.PathInfo;
import com.evtenia.dingdinglaoshi.gesture.MoveGestureDetector;
import com.evtenia.dingdinglaoshi.gesture.RotateGestureDetector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The whiteboard that lies over the page image. It keeps the strokes of every page (pages count
 * from 1) and shows those of the current page.
 * <p>
 * A stroke travels as JSON: {"sendTime":"ms","lineData":[{"x":..,"y":..}...],"lineWidth":n,
 * "lineColor":c}, with colour 0 purple, 1 red, 2 blue, 3 the eraser. Its points are in board
 * units: the board is BOARD_SIZE units wide whatever the view's width, so strokes look the same
 * on every screen. toViewX/Y turn board units into view pixels and toCanvasX/Y back.
 * <p>
 * A finished stroke of the user is handed to the FinishDrawingListener; the server's id for it
 * comes back through setPaintId. Strokes from elsewhere come in through addPaints and leave
 * through revertPaint (by id). In image edit mode the fingers move, scale and turn the picture
 * under the board instead of drawing.
 */
public class MyPalette extends View {

    /** Width (and height) of the board in board units. */
    public static final float BOARD_SIZE = 1000f;
    /**
     * The eraser's colour code in stroke JSON; drawStroke paints it with eraserPaint instead of a
     * colour.
     */
    private static final int ERASER = 3;
    /**
     * Widths are in board units and scale with the view: on a 720-px-wide view the pen draws 3 ×
     * 0.72 = 2.16 px and the eraser 24 × 0.72 = 17.28 px.
     */
    private static final int PEN_WIDTH = 3;
    private static final int ERASER_WIDTH = 24;
    /**
     * Indexed by colour codes 0 to 2. drawStroke clamps any other non-eraser code into that range,
     * so -1 draws purple and 7 draws blue.
     */
    private static final int[] COLORS = {Color.parseColor("#8E44AD"), Color.RED, Color.BLUE};

    public interface FinishDrawingListener {
        void onFinishDrawing(String strokeJson);
    }

    public interface OnPaletteTapListener {
        void onTap();
    }

    public interface ScaleListener {
        void onScale(ScaleGestureDetector detector);

        void onScaleEnd(ScaleGestureDetector detector);
    }

    public interface MoveListener {
        void onMove(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }

    public interface RotateListener {
        void onRotate(RotateGestureDetector detector);

        void onRotateEnd(RotateGestureDetector detector);
    }

    /** One stroke: its points in board units, width, colour, JSON and server id ("" until known). */
    private static class Stroke {
        /**
         * Flat pairs x0, y0, x1, y1, ... in board units.
         */
        final float[] points;
        final int width;
        final int color;
        final String json;
        /**
         * Left mutable so addPaints or setPaintId can fill it in later; indexOf ignores strokes
         * whose id is still empty.
         */
        String paintId;
        /**
         * True only for strokes made by finishStroke; parsed strokes are false, so lastMine and
         * revert never reach them.
         */
        final boolean mine;

        Stroke(float[] points, int width, int color, String json, String paintId, boolean mine) {
            this.points = points;
            this.width = width;
            this.color = color;
            this.json = json;
            this.paintId = paintId;
            this.mine = mine;
        }
    }

    /**
     * Strokes per page number, in drawing order. The order matters because an eraser stroke clears
     * only what was drawn before it.
     */
    private final SparseArray<List<Stroke>> pages = new SparseArray<>();
    private int curPage = 1;
    private boolean canDraw = true;
    private boolean imageEditMode;
    /**
     * Colour code 0 to 2 for the pen; ignored while eraser is set.
     */
    private int penColor;
    private boolean eraser;

    /**
     * The unfinished stroke as flat x, y pairs in board units; only meaningful while drawing is
     * true.
     */
    private final List<Float> drawingPoints = new ArrayList<>();
    private boolean drawing;
    /**
     * Where the current touch went down, in view pixels, for the tap test.
     */
    private float downX;
    private float downY;
    private boolean moved;

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Offscreen bitmap the page is painted into; null until the first draw after a size change.
     */
    private Bitmap layer;

    private FinishDrawingListener finishDrawingListener;
    private OnPaletteTapListener tapListener;
    private ScaleListener scaleListener;
    private MoveListener moveListener;
    private RotateListener rotateListener;
    private final ScaleGestureDetector scaleDetector;
    private final MoveGestureDetector moveDetector;
    private final RotateGestureDetector rotateDetector;

    public MyPalette(Context context) {
        this(context, null);
    }

    public MyPalette(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both paints draw outlines with round ends and joins, so a one-point stroke becomes a dot
        // and corners don't spike.
        for (Paint p : new Paint[]{strokePaint, eraserPaint}) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
        }
        // CLEAR makes the pixels it covers transparent. On the offscreen layer this cuts earlier
        // strokes away, so what lies under the view shows through.
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (scaleListener != null) {
                    scaleListener.onScale(detector);
                }
                // Returning true marks each step as consumed, so the next scale factor is relative
                // to this step and not to the start of the gesture.
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (scaleListener != null) {
                    scaleListener.onScaleEnd(detector);
                }
            }
        });
        // Each callback is passed on only when the matching listener is set; with no listener set,
        // the gesture is still tracked but goes nowhere.
        moveDetector = new MoveGestureDetector(new MoveGestureDetector.OnMoveGestureListener() {
            @Override
            public void onMove(MoveGestureDetector detector) {
                if (moveListener != null) {
                    moveListener.onMove(detector);
                }
            }

            @Override
            public void onMoveEnd(MoveGestureDetector detector) {
                if (moveListener != null) {
                    moveListener.onMoveEnd(detector);
                }
            }
        });
        rotateDetector = new RotateGestureDetector(new RotateGestureDetector.OnRotateGestureListener() {
            @Override
            public void onRotate(RotateGestureDetector detector) {
                if (rotateListener != null) {
                    rotateListener.onRotate(detector);
                }
            }

            @Override
            public void onRotateEnd(RotateGestureDetector detector) {
                if (rotateListener != null) {
                    rotateListener.onRotateEnd(detector);
                }
            }
        });
    }

    // ---- listeners ----

    public void setOnFinishDrawingListener(FinishDrawingListener listener) {
        finishDrawingListener = listener;
    }

    public void setTapListener(OnPaletteTapListener listener) {
        tapListener = listener;
    }

    public void setScaleListener(ScaleListener listener) {
        scaleListener = listener;
    }

    public void setMoveListener(MoveListener listener) {
        moveListener = listener;
    }

    public void setRotateListener(RotateListener listener) {
        rotateListener = listener;
    }

    // ---- pages ----

    public int getCurPage() {
        return curPage;
    }

    public void setCurPage(int page) {
        curPage = page;
        // Without this, a stroke in progress would continue and be filed on the new page.
        resetPageState();
        invalidate();
    }

    public void nextPage() {
        setCurPage(curPage + 1);
    }

    /** Goes back one page; page 1 is the first. */
    public void previousPage() {
        // Below page 1 nothing happens; nextPage has no upper limit.
        if (curPage > 1) {
            setCurPage(curPage - 1);
        }
    }

    /** Drops a stroke still being drawn, so that it doesn't land on another page. */
    public void resetPageState() {
        drawing = false;
        drawingPoints.clear();
    }

    /**
     * Creates the page's list when it is missing, so reading any page, even from onDraw, lastMine
     * or revert, adds an empty entry for it.
     */
    private List<Stroke> page(int page) {
        List<Stroke> strokes = pages.get(page);
        if (strokes == null) {
            strokes = new ArrayList<>();
            pages.put(page, strokes);
        }
        return strokes;
    }

    // ---- tools ----

    public void setCanDraw(boolean canDraw) {
        this.canDraw = canDraw;
        // Turning drawing off discards the unfinished stroke, which is never sent.
        if (!canDraw) {
            resetPageState();
        }
    }

    /** 0 purple, 1 red, 2 blue; also leaves the eraser. */
    public void setPenColor(int color) {
        penColor = color;
        eraser = false;
    }

    public void setEraser() {
        // penColor is kept, but only setPenColor brings the pen back.
        eraser = true;
    }

    /** Switches image edit mode and returns the new mode. */
    public boolean toggleImageEdit() {
        imageEditMode = !imageEditMode;
        // In edit mode, touches go to the detectors, so an unfinished stroke would never reach
        // ACTION_UP and would stay on screen.
        resetPageState();
        return imageEditMode;
    }

    public boolean isImageEditMode() {
        return imageEditMode;
    }

    /** A fresh board: on page 1, no strokes on any page, the pen (not the eraser) and no image editing. */
    public void resetState() {
        curPage = 1;
        pages.clear();
        eraser = false;
        imageEditMode = false;
        resetPageState();
        invalidate();
    }

    // ---- strokes ----

    /**
     * Adds strokes (from the server or a replay) to a page. A stroke whose id the page already
     * holds is skipped, so a page may be loaded again.
     */
    public void addPaints(int page, List<PaintInfo> paints) {
        if (paints == null) {
            return;
        }
        List<Stroke> strokes = page(page);
        for (PaintInfo info : paints) {
            // Ids are compared as strings, so paint id 42 becomes "42".
            String id = String.valueOf(info.getPaint_id());
            // Case 1: a stroke with this id is already on the page, so loading the page again adds
            // nothing twice.
            if (indexOf(strokes, id) >= 0) {
                continue;
            }
            // Case 2: the user's own stroke comes back with the same JSON as a local stroke, so
            // the local stroke takes the id and nothing is added. For example, a stroke drawn here
            // with JSON J and an empty id, followed by a server paint {42, J}, leaves one stroke
            // with id "42" that still counts as the user's.
            Stroke local = findByJson(strokes, info.getPaint());
            if (local != null) {
                local.paintId = id;
                continue;
            }
            // Case 3: a new stroke. JSON that fails to parse is skipped and nothing is reported.
            Stroke stroke = parse(info.getPaint(), id);
            if (stroke != null) {
                strokes.add(stroke);
            }
        }
        // Only the page on screen needs repainting.
        if (page == curPage) {
            invalidate();
        }
    }

    public void addPaints(List<PaintInfo> paints, int page) {
        addPaints(page, paints);
    }

    public void addPaints(List<PaintInfo> paints) {
        addPaints(curPage, paints);
    }

    public void addPaints(List<PaintInfo> paints, boolean redraw) {
        addPaints(curPage, paints);
    }

    public void addPaints(List<PaintInfo> paints, boolean redraw, int page) {
        addPaints(page, paints);
    }

    /** Gives the user's stroke (known by its JSON) the id the server assigned to it. */
    public void setPaintId(PathInfo pathInfo, int paintId, String strokeJson) {
        // Searches every page, because the user may have turned the page before the id arrives;
        // the first stroke with equal JSON takes the id. The JSON includes sendTime, so two
        // strokes match only if they were made in the same millisecond with the same points, width
        // and colour.
        for (int i = 0; i < pages.size(); i++) {
            Stroke stroke = findByJson(pages.valueAt(i), strokeJson);
            if (stroke != null) {
                stroke.paintId = String.valueOf(paintId);
                return;
            }
        }
    }

    /** Removes the stroke with that id, on whatever page it is. */
    public void revertPaint(String paintId) {
        // Stops at the first match. A stroke without an id can't be removed here, because indexOf
        // skips empty ids.
        for (int i = 0; i < pages.size(); i++) {
            List<Stroke> strokes = pages.valueAt(i);
            int index = indexOf(strokes, paintId);
            if (index >= 0) {
                strokes.remove(index);
                // keyAt gives the page number that this list belongs to.
                if (pages.keyAt(i) == curPage) {
                    invalidate();
                }
                return;
            }
        }
    }

    /** The id of the user's latest stroke on this page ("" when there is none or no id yet). */
    public String getPaintId() {
        Stroke stroke = lastMine();
        return stroke == null ? "" : stroke.paintId;
    }

    /** Takes back the user's latest stroke on this page and returns its id (see getPaintId). */
    public String revert() {
        Stroke stroke = lastMine();
        if (stroke == null) {
            return "";
        }
        // Removes by identity, since Stroke has no equals of its own, so an identical-looking
        // stroke stays.
        page(curPage).remove(stroke);
        invalidate();
        // Returns "" when the server hasn't given the stroke an id yet.
        return stroke.paintId;
    }

    private Stroke lastMine() {
        List<Stroke> strokes = page(curPage);
        // Searches from the end, so the user's newest stroke is found first and strokes from
        // others drawn after it are skipped.
        for (int i = strokes.size() - 1; i >= 0; i--) {
            if (strokes.get(i).mine) {
                return strokes.get(i);
            }
        }
        return null;
    }

    public void clearAll() {
        // Keeps the current page, the tool and the edit mode; only the strokes go.
        pages.clear();
        resetPageState();
        invalidate();
    }

    public void clearCurrentPage() {
        clearPage(curPage);
    }

    public void clearPage(int page) {
        // Removing the list is enough, because page() makes an empty one the next time the page is
        // read.
        pages.remove(page);
        if (page == curPage) {
            invalidate();
        }
    }

    private static int indexOf(List<Stroke> strokes, String paintId) {
        for (int i = 0; i < strokes.size(); i++) {
            // Empty ids never match, so strokes still waiting for their id can't be found by id.
            if (strokes.get(i).paintId.length() > 0 && strokes.get(i).paintId.equals(paintId)) {
                return i;
            }
        }
        return -1;
    }

    private static Stroke findByJson(List<Stroke> strokes, String json) {
        for (Stroke stroke : strokes) {
            // Exact text match: JSON from the server must equal, character for character, what
            // toJson produced for the two to pair up.
            if (stroke.json.equals(json)) {
                return stroke;
            }
        }
        return null;
    }

    private static Stroke parse(String json, String paintId) {
        try {
            JSONObject o = new JSONObject(json);
            JSONArray line = o.getJSONArray("lineData");
            // Two floats per point. Missing lineData, or a point without x or y, throws, and the
            // whole stroke is dropped.
            float[] points = new float[line.length() * 2];
            for (int i = 0; i < line.length(); i++) {
                JSONObject p = line.getJSONObject(i);
                points[2 * i] = (float) p.getDouble("x");
                points[2 * i + 1] = (float) p.getDouble("y");
            }
            // A missing width or colour falls back to the pen width and purple.
            return new Stroke(points, o.optInt("lineWidth", PEN_WIDTH), o.optInt("lineColor", 0), json, paintId, false);
        } catch (JSONException e) {
            return null;
        }
    }

    private static String toJson(float[] points, int width, int color) {
        try {
            JSONArray line = new JSONArray();
            for (int i = 0; i + 1 < points.length; i += 2) {
                // Points are rounded to whole board units, so the JSON is coarser than the stored
                // points: 499.6 is sent as 500.
                line.put(new JSONObject().put("x", Math.round(points[i])).put("y", Math.round(points[i + 1])));
            }
            // sendTime is the wall-clock time when the stroke was finished, as a string of
            // milliseconds.
            return new JSONObject().put("sendTime", String.valueOf(System.currentTimeMillis()))
                    .put("lineData", line).put("lineWidth", width).put("lineColor", color).toString();
        } catch (JSONException e) {
            // JSONException is rethrown unchecked, so callers need not handle it.
            throw new IllegalStateException(e);
        }
    }

    // ---- coordinates ----

    private float scale() {
        // Pixels per board unit, taken from the width alone. Y uses the same factor, so board
        // units are square and the board's height in units is height / scale. A 720-px-wide view
        // gives 0.72, so board point (500, 250) maps to view (360, 180). Before layout the width
        // is 0, and 1 is returned so nothing divides by zero.
        return getWidth() > 0 ? getWidth() / BOARD_SIZE : 1f;
    }

    /** Board units to view pixels. */
    public float toViewX(float x) {
        return x * scale();
    }

    public float toViewY(float y) {
        return y * scale();
    }

    /** View pixels to board units. */
    public float toCanvasX(float x) {
        return x / scale();
    }

    public float toCanvasY(float y) {
        return y / scale();
    }

    // ---- drawing ----

    /** Draws the current page again. */
    public void redraw() {
        invalidate();
    }

    /** Fits the board to the view's new size after its frame was scaled. */
    public void refreshScale() {
        // requestLayout lets a new size reach onSizeChanged, which drops the layer; scale() then
        // reads the new width.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The layer must match the view's size, so it is recreated at the next draw.
        layer = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bitmap.createBitmap rejects zero sizes, so nothing is drawn before layout.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (layer == null) {
            layer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        }
        // The whole page is repainted from its strokes on every frame, so the layer is cleared
        // first.
        layer.eraseColor(Color.TRANSPARENT);
        Canvas board = new Canvas(layer);
        // Drawn in list order, so each eraser stroke clears only the strokes before it.
        for (Stroke stroke : page(curPage)) {
            drawStroke(board, stroke.points, stroke.width, stroke.color);
        }
        if (drawing) {
            // The unfinished stroke is painted last with the current tool, so erasing shows while
            // the finger moves.
            drawStroke(board, toArray(drawingPoints), eraser ? ERASER_WIDTH : PEN_WIDTH, eraser ? ERASER : penColor);
        }
        canvas.drawBitmap(layer, 0, 0, null);
    }

    private void drawStroke(Canvas canvas, float[] points, int width, int color) {
        // Less than one full point means there is nothing to draw.
        if (points.length < 2) {
            return;
        }
        Paint paint = color == ERASER ? eraserPaint : strokePaint;
        // No colour is set on the eraser's paint, because CLEAR ignores it.
        if (color != ERASER) {
            paint.setColor(COLORS[Math.max(0, Math.min(color, COLORS.length - 1))]);
        }
        float s = scale();
        // At least 1 px, so thin strokes stay visible on small views.
        paint.setStrokeWidth(Math.max(1f, width * s));
        Path path = new Path();
        path.moveTo(points[0] * s, points[1] * s);
        for (int i = 2; i + 1 < points.length; i += 2) {
            path.lineTo(points[i] * s, points[i + 1] * s);
        }
        if (points.length == 2) {
            // A one-point stroke gets a 0.1-px segment so the round cap draws a dot; a path with
            // only a moveTo draws nothing.
            path.lineTo(points[0] * s + 0.1f, points[1] * s);
        }
        canvas.drawPath(path, paint);
    }

    private static float[] toArray(List<Float> list) {
        float[] array = new float[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Runs before the other branches, so taps are reported in edit mode and when drawing is
        // off too.
        trackTap(event);
        if (imageEditMode) {
            // Every event goes to all three detectors, so one two-finger gesture can move, scale
            // and turn at once.
            scaleDetector.onTouchEvent(event);
            moveDetector.onTouchEvent(event);
            rotateDetector.onTouchEvent(event);
            return true;
        }
        if (!canDraw) {
            // Events are still consumed, so nothing under the board reacts.
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new stroke starts with its first point, and any unfinished one is dropped.
                drawing = true;
                drawingPoints.clear();
                addPoint(event);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (drawing) {
                    // Historical samples hold the positions between this event and the last one;
                    // adding them keeps fast strokes from turning into straight chords.
                    for (int h = 0; h < event.getHistorySize(); h++) {
                        drawingPoints.add(toCanvasX(event.getHistoricalX(h)));
                        drawingPoints.add(toCanvasY(event.getHistoricalY(h)));
                    }
                    addPoint(event);
                    invalidate();
                }
                break;
            // A second finger or a cancelled gesture discards the stroke without sending it.
            // drawing stays false until the next ACTION_DOWN, so the rest of the gesture draws
            // nothing.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
                resetPageState();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // drawing is false if the stroke was discarded, and then the lift does nothing.
                if (drawing) {
                    addPoint(event);
                    finishStroke();
                }
                break;
        }
        return true;
    }

    private void addPoint(MotionEvent event) {
        // The first pointer's position in board units: x 540 px on a 1080-px-wide view becomes
        // 500.
        drawingPoints.add(toCanvasX(event.getX()));
        drawingPoints.add(toCanvasY(event.getY()));
    }

    private void finishStroke() {
        drawing = false;
        float[] points = toArray(drawingPoints);
        // Cleared after copying, so the next stroke starts empty.
        drawingPoints.clear();
        int width = eraser ? ERASER_WIDTH : PEN_WIDTH;
        int color = eraser ? ERASER : penColor;
        String json = toJson(points, width, color);
        // Filed with an empty id. addPaints or setPaintId fills it in once the server answers,
        // matching on this JSON.
        page(curPage).add(new Stroke(points, width, color, json, "", true));
        invalidate();
        if (finishDrawingListener != null) {
            // Called after the stroke is stored, so a listener that reads the board finds it
            // there.
            finishDrawingListener.onFinishDrawing(json);
        }
    }

    /** A touch that comes down and up without moving is a tap. */
    private void trackTap(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Touch slop is how far, in screen-scaled pixels, a finger may drift and still
                // count as a tap.
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
                    moved = true;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger means a gesture, never a tap.
                moved = true;
                break;
            case MotionEvent.ACTION_UP:
                // A tap also reaches the drawing code, where, if drawing is on, the unmoved touch
                // leaves a one-point dot.
                if (!moved && tapListener != null) {
                    tapListener.onTap();
                }
                break;
        }
    }
}
