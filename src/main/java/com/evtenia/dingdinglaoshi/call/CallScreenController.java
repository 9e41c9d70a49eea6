/*
 * Binds the call screen's widgets to a CallActionListener. The constructor looks up every view and
 * routes clicks, palette taps and finished strokes to the listener, leaving drawing disabled at
 * the start. Callers then drive the screen through call-state changes, teacher info, the duration
 * timer, image loading into the TouchImageView, and palette strokes and text tags per page. Text
 * tags sit in a FrameLayout over the palette and are positioned with the palette's coordinate
 * conversion. One Handler delays palette rescaling and redraws by 200 ms, so releaseHandler must
 * come last, because both posting paths use the handler without a null check.
 */
package com.evtenia.dingdinglaoshi.call;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.target.ImageViewTarget;
import com.velmenex.imagesharelib.ImageLoader;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.CoachImageOperation;
import com.evtenia.dingdinglaoshi.bean.GuideTeacherInfo;
import com.evtenia.dingdinglaoshi.bean.PaintInfo;
import com.evtenia.dingdinglaoshi.bean.PathInfo;
import com.evtenia.dingdinglaoshi.bean.TextTagInfo;
import com.evtenia.dingdinglaoshi.callback.CallActionListener;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.utils.CallStateEnum;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.view.CallingWaitView;
import com.evtenia.dingdinglaoshi.view.JustifyTextView;
import com.evtenia.dingdinglaoshi.view.MyPalette;
import com.evtenia.dingdinglaoshi.view.OneToOneScaleRelativeLayout;
import com.evtenia.dingdinglaoshi.view.TouchImageView;

import java.util.List;

public class CallScreenController implements View.OnClickListener{
    private View rootView;
    private Context context;
    private MyPalette palette;
    private ImageView imageView;
    private TextView nameView,closeView;
    private CallActionListener listener;
    private FrameLayout textContainer;
    /**
     * Built with the constructing thread's Looper, so delayed runnables run on that thread.
     */
    private Handler handler = new Handler();
    private View bottomBar,paletteRoot,topBar;
    private TouchImageView touchImageView;
    private CallingWaitView waitView;
    private Chronometer durationTimer;
    private ImageView penButton,cameraButton,retractButton;

    public CallScreenController(Context context,View rootView,CallActionListener listener){
        this.context = context;
        this.rootView = rootView;
        this.listener = listener;
        initViews();
    }

    /**
     * Every lookup is cast to a concrete widget type, so the layout must supply each id with a
     * matching view type. The scale view and palette are used immediately, so neither may be
     * missing.
     */
    private void initViews(){
        OneToOneScaleRelativeLayout layout = (OneToOneScaleRelativeLayout)rootView.findViewById(R.id.scale_view);
        layout.setListener(new OneToOneScaleRelativeLayout.OnScaleListener() {
            @Override
            public void onScaleChanged() {
                // Let the scaled layout settle before the palette adapts to it
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(palette != null) {
                            palette.refreshScale();
                            listener.onPaletteScaled();
                        }
                    }
                },200);
            }
        });
        waitView = (CallingWaitView) rootView.findViewById(R.id.wait_view);
        textContainer = (FrameLayout)rootView.findViewById(R.id.fl_text_container);
        nameView = (TextView)rootView.findViewById(R.id.tv_name);
        closeView = (TextView)rootView.findViewById(R.id.tv_close);
        durationTimer = (Chronometer)rootView.findViewById(R.id.tv_duration);
        touchImageView = (TouchImageView)rootView.findViewById(R.id.touch_image_view);
        topBar = rootView.findViewById(R.id.rl_top);
        bottomBar = rootView.findViewById(R.id.rl_bottom);
        paletteRoot = rootView.findViewById(R.id.palette_root);
        penButton = (ImageView)rootView.findViewById(R.id.iv_pen);
        cameraButton = (ImageView)rootView.findViewById(R.id.iv_camera);
        retractButton = (ImageView)rootView.findViewById(R.id.iv_retract);
        imageView = (ImageView)rootView.findViewById(R.id.img);
        palette = (MyPalette)rootView.findViewById(R.id.mypalette);
        palette.setOnFinishDrawingListener(new MyPalette.FinishDrawingListener() {
            @Override
            public void onFinishDrawing(String path) {
                listener.onPathDrawn(path);
            }
        });
        closeView.setOnClickListener(this);
        // Cancel clicks from the wait view come back through onClick, which recognises them by the
        // tv_wait_close id.
        waitView.setCancelListener(this);
        penButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        retractButton.setOnClickListener(this);
        // The pen starts out looking selected while drawing stays off (see below); only
        // setPenEnabled changes both together.
        penButton.setSelected(true);
        palette.setTapListener(new MyPalette.OnPaletteTapListener() {
            @Override
            public void onTap() {
                showControls();
            }
        });
        // Drawing stays disabled until a caller turns it on through setCanDraw or setPenEnabled.
        setCanDraw(false);
    }

    /**
     * Only these four states have an effect; any other value leaves the screen unchanged.
     */
    public void handleCallState(CallStateEnum stateEnum) {
        switch (stateEnum){
            case INCOMMING:
                showWaitView();
                break;
            case AUDIO:
                hideWaitView();
                break;
            case AUDIO_CONNECTING:
                if (waitView != null) {
                    waitView.setConnectingView();
                }
                break;
            case INVALID:
                onCallInvalid();
                break;
        }
    }

    public void showWaitView() {
        waitView.setVisibility(View.VISIBLE);
    }

    public void hideWaitView() {
        waitView.setVisibility(View.GONE);
    }

    public void onCallInvalid() {
        if (listener != null) {
            listener.onCallInvalid();
        }
    }

    /**
     * A click whose id is not listed here is ignored. Unlike onCallInvalid, these calls do not
     * check the listener for null.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_camera:
                listener.onCameraClick();
                break;
            case R.id.iv_pen:
                listener.onPenClick();
                break;
            case R.id.iv_retract:
                listener.onRetractClick();
                break;
            case R.id.tv_close:
                listener.onCloseClick();
                break;
            case R.id.tv_wait_close:
                listener.onWaitCloseClick();
                break;
        }
    }

    /**
     * The wait view gets the full info object, while the name bar shows the grade numeral followed
     * by 年级, then the course and the real name, separated by spaces. For grade g, course C and
     * name N, the text is "<numeral of g>年级 C N". The name bar is updated only when the wait view
     * exists.
     */
    public void setTeacherInfo(GuideTeacherInfo info) {
        if (waitView != null) {
            waitView.setData(info);
            if(nameView != null){
                String curName;
                String gradeLevel = GradeUtils.toChineseGradeNumeral(info.getGrade())+"年级";
                curName = gradeLevel +" "+info.getCourse()+" "+info.getReal_name();
                nameView.setText(curName);
            }
        }
    }

    /**
     * Setting the base to the current elapsed time makes the chronometer count from zero, so a
     * second call restarts it rather than resuming.
     */
    public void startTimer() {
        durationTimer.setBase(SystemClock.elapsedRealtime());
        durationTimer.start();
    }

    public void stopTimer() {
        durationTimer.stop();
    }

    /**
     * Keeps the pen button's selected look and the palette's drawing mode in step, whereas
     * setCanDraw changes only the palette.
     */
    public void setPenEnabled(boolean canDraw) {
        penButton.setSelected(canDraw);
        palette.setCanDraw(canDraw);
    }

    public void setPaint(PathInfo pathInfo,int paintId,String strokeJson){
        if(palette != null){
            palette.setPaintId(pathInfo,paintId,strokeJson);
        }
    }

    public void setPaints(List<PaintInfo> paints) {
        if (palette != null) {
            palette.addPaints(paints,true);
        }
    }

    public void removePaint(String paintId) {
        if (palette != null) {
            palette.revertPaint(paintId);
        }
    }

    /**
     * The URL passes through ApiUrls.decodeUrl before Glide loads it as a bitmap. The target is
     * bound to imageView, but setResource is overridden, so the bitmap goes to touchImageView
     * together with the operation, and imageView never displays it.
     */
    public void loadImage(String url,final CoachImageOperation operation){
        ImageLoader.getInstance().getRequestManager(context).load(ApiUrls.decodeUrl(url)).asBitmap().into(new ImageViewTarget<Bitmap>(imageView) {
            @Override
            protected void setResource(Bitmap loadedImage) {
                touchImageView.setImageBitamp(loadedImage,operation);
            }
        });

    }

    public void clearImage() {
        touchImageView.reset();
    }

    /**
     * Loads only when touchImageView.isEmpty() is false, so this refreshes an image that is
     * already shown and does nothing on an empty view.
     */
    public void loadImageIfReady(String url, CoachImageOperation operation) {
        if (!touchImageView.isEmpty()) {
            loadImage(url, operation);
        }
    }

    public void setPage(int page) {
        palette.setCurPage(page);
    }

    /**
     * Both bars are toggled together, and only bottomBar's visibility is checked, on the
     * assumption that topBar always matches it.
     */
    public void showControls() {
        if (bottomBar.getVisibility() != View.VISIBLE) {
            bottomBar.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideControls() {
        if (bottomBar.getVisibility() != View.GONE) {
            bottomBar.setVisibility(View.GONE);
            topBar.setVisibility(View.GONE);
        }
    }

    /**
     * Clears palette strokes and text tags; the loaded image is left alone, because clearImage
     * handles that.
     */
    public void clearAll() {
        if (palette != null) {
            palette.clearAll();
        }
        clearTextTags();
    }

    /**
     * Does the same as setPage, except that a null palette is tolerated here.
     */
    public void showPage(int page) {
        if (palette != null) {
            palette.setCurPage(page);
        }
    }

    public void clearTextTags() {
        if (textContainer != null) {
            textContainer.removeAllViews();
        }
    }

    /**
     * Tag coordinates are in palette space and are converted to view pixels for the margins.
     * Without a palette the raw values are truncated, so x = 12.7 gives leftMargin 12. A null tag
     * is skipped.
     */
    public void addTextTag(TextTagInfo tag) {
        if (tag != null && textContainer != null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            if (palette == null) {
                layoutParams.leftMargin = (int)tag.getX();
                layoutParams.topMargin = (int)tag.getY();
            } else {
                layoutParams.leftMargin = (int)palette.toViewX(tag.getX());
                layoutParams.topMargin = (int)palette.toViewY(tag.getY());
            }
            textContainer.addView(createTextView(tag), layoutParams);
        }
    }

    /**
     * A null or empty list adds nothing, and null elements are dropped by addTextTag.
     */
    public void addTextTags(List<TextTagInfo> tags) {
        if (tags != null && !tags.isEmpty()) {
            for (TextTagInfo tagInfo : tags) {
                addTextTag(tagInfo);
            }
        }
    }

    /**
     * Font size is the tag size scaled by the palette's horizontal factor and enlarged by 5%: if
     * toViewX(20) returns 30, the text is 31.5 px. A size of 0 or less, or a missing palette,
     * keeps the default size.
     */
    private TextView createTextView(TextTagInfo tagInfo) {
        TextView textView = new JustifyTextView(context);
        textView.setText(tagInfo.getText());
        textView.setTextColor(context.getResources().getColor(R.color.black));
        if (tagInfo.getSize() > 0.0f && palette != null) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, palette.toViewX(tagInfo.getSize()) * 1.05f);
        }
        return textView;
    }

    /**
     * Converts a palette x coordinate to view space and returns the raw value when there is no
     * palette. It is the same mapping addTextTag uses.
     */
    public double toPaletteX(float x) {
        return palette == null ? x : palette.toViewX(x);
    }

    public double toPaletteY(float y) {
        return palette == null ? y : palette.toViewY(y);
    }

    public void setCanDraw(boolean canDraw) {
        if (palette != null) {
            palette.setCanDraw(canDraw);
        }
    }

    /**
     * Unlike setPaints, this adds the strokes to the given page instead of the current one.
     */
    public void setPaintsForPage(int displayPage, List<PaintInfo> paints) {
            if (palette != null) {
                palette.addPaints(displayPage, paints);
            }
        }

    /**
     * Redraws after the same 200 ms delay used for rescaling, so a redraw queued alongside a scale
     * change runs after the layout settles.
     */
    public void redrawPalette() {
        if (palette != null) {
            handler.postDelayed(new Runnable() {

                public void run() {
                    palette.redraw();
                }
            }, 200);
        }
    }

    /**
     * Drops every pending runnable, including queued redraws and scale refreshes, so none runs
     * after teardown. The handler is then set to null, so this must be the final call.
     */
    public void releaseHandler() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

}
