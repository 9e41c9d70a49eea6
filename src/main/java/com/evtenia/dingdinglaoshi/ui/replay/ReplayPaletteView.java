/*
 * Rebuilds a whiteboard lesson from a list of recorded actions and shows a two-tab course info and
 * discussion pager below it. applyAction picks a branch by each action's name string and draws
 * strokes, switches pages, and places images and text tags on the MyPalette and its overlay views.
 * Image URLs, image transforms and text tags are kept per page, so a later change_page can restore
 * what the newly shown page holds. currentPage decides whether an action is shown at once or only
 * stored. rewindActions calls reset and then replays a full list, and playback clicks from the
 * parent controller are passed on to the StepListener.
 */
package com.evtenia.dingdinglaoshi.ui.replay;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.request.target.ImageViewTarget;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.velmenex.imagesharelib.ImageLoader;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.CoachImageOperation;
import com.evtenia.dingdinglaoshi.bean.CourseDetailInfo;
import com.evtenia.dingdinglaoshi.bean.OutlineInfo;
import com.evtenia.dingdinglaoshi.bean.PaintInfo;
import com.evtenia.dingdinglaoshi.bean.ReplayAction;
import com.evtenia.dingdinglaoshi.bean.TextTagInfo;
import com.evtenia.dingdinglaoshi.callback.StepListener;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.ui.coach.CourseDiscussFragment;
import com.evtenia.dingdinglaoshi.ui.coach.CourseIntroduceFragment;
import com.evtenia.dingdinglaoshi.utils.DensityUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.view.JustifyTextView;
import com.evtenia.dingdinglaoshi.view.MyPalette;
import com.evtenia.dingdinglaoshi.view.OneToOneScaleRelativeLayout;
import com.evtenia.dingdinglaoshi.view.TouchImageView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Replays recorded whiteboard actions on the palette and shows the course tabs.
 */
public class ReplayPaletteView extends ReplayController {

    private MyPalette palette;
    private OneToOneScaleRelativeLayout scaleView;
    private FrameLayout container;
    private TouchImageView touchImageView;
    private ImageView imageView;
    private FrameLayout textContainer;

    private AppBarLayout appBarLayout;
    private TextView titleView;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * The length of this array, two, is the adapter's page count, so it must not exceed the number
     * of fragments added in initFragments.
     */
    private int[] tabTitleIds = {R.string.course_info, R.string.discuss};
    private List<Fragment> fragments = new ArrayList<>();
    // Per-page replay state, keyed by page id
    private Map<Integer, String> pageImageUrls = new HashMap<>();
    /**
     * Kept so that text tag views can be rebuilt on change_page; clean_page removes the page's
     * entry.
     */
    private Map<Integer, List<TextTagInfo>> pageTextTags = new HashMap<>();
    /**
     * Holds the rotation, translation and scale from relocate_image, applied whenever that page's
     * image is loaded.
     */
    private Map<Integer, CoachImageOperation> pageImageOperations = new HashMap<>();
    /**
     * Starts at 1 to match palette.setCurPage(1) in initViews, and reset sets it back to 1;
     * actions for any other page are stored but not drawn on screen.
     */
    private int currentPage = 1;
    private Activity activity;
    private View rootView;
    private OutlineInfo outlineInfo;
    private CourseDetailInfo courseDetailInfo;
    private StepListener listener;

    /**
     * initViews must run before initFragments, because initFragments writes the title into
     * titleView.
     */
    public ReplayPaletteView(Activity activity, View rootView, OutlineInfo outlineInfo, CourseDetailInfo courseDetailInfo, StepListener listener) {
        super(activity, rootView);
        this.activity = activity;
        this.rootView = rootView;
        this.outlineInfo = outlineInfo;
        this.courseDetailInfo = courseDetailInfo;
        this.listener = listener;
        initViews();
        initFragments();
    }

    private void initFragments() {
        fragments.add(CourseIntroduceFragment.newInstance(outlineInfo, courseDetailInfo));
        fragments.add(CourseDiscussFragment.newInstance(outlineInfo, courseDetailInfo));
        titleView.setText(outlineInfo.getTitle());
        // The same title is also passed to the inherited setTitle.
        setTitle(outlineInfo.getTitle());
    }

    /**
     * Runs the 200 ms delayed palette refreshes; release empties its queue and sets it to null.
     */
    private Handler handler = new Handler();

    private void initViews() {
        appBarLayout = (AppBarLayout) rootView.findViewById(R.id.appbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Top padding is 25 times the display density, e.g. 50 px at density 2.0, and is
            // applied only on KitKat and later.
            appBarLayout.setPadding(0, (int) (25 * activity.getResources().getDisplayMetrics().density), 0, 0);
        }
        titleView = (TextView) rootView.findViewById(R.id.title);
        rootView.findViewById(R.id.left_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
        scaleView = (OneToOneScaleRelativeLayout) rootView.findViewById(R.id.scale_view);
        scaleView.setListener(new OneToOneScaleRelativeLayout.OnScaleListener() {
            @Override
            public void onScaleChanged() {
                // The scale refresh waits 200 ms after each scale change. The null check matters
                // because this listener is set before palette is looked up.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (palette != null) {
                            palette.refreshScale();
                        }
                    }
                }, 200);
            }
        });
        container = (FrameLayout) rootView.findViewById(R.id.fl_container);
        textContainer = (FrameLayout) rootView.findViewById(R.id.fl_text_container);
        touchImageView = (TouchImageView) rootView.findViewById(R.id.touch_image_view);
        imageView = (ImageView) rootView.findViewById(R.id.img);
        palette = (MyPalette) rootView.findViewById(R.id.mypalette);
        palette.setTapListener(new MyPalette.OnPaletteTapListener() {
            @Override
            public void onTap() {
                onPaletteTap();
            }
        });
        // Palette drawing is switched off with setCanDraw(false); onViewsInitialized is a subclass
        // hook that runs after the views are found and before the first page is set.
        setDrawEnabled(false);
        onViewsInitialized();
        palette.setCurPage(1);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // The activity must be an AppCompatActivity to supply the support FragmentManager; a plain
        // Activity throws ClassCastException here.
        ReplayPagerAdapter adapter = new ReplayPagerAdapter(((AppCompatActivity) activity).getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        // The TabLayout's first child is taken as the LinearLayout of tab views; dividers go
        // between tabs with 14 dp padding.
        LinearLayout linearLayout = (LinearLayout) tabLayout.getChildAt(0);
        linearLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        linearLayout.setDividerDrawable(ContextCompat.getDrawable(activity, R.drawable.vertical_line_shape));
        linearLayout.setDividerPadding(DensityUtils.dpToPx(14.0F));

        setTabDividerMargins(tabLayout, 42, 42);
    }

    /**
     * 设置tabLayout分割线的左右margin
     */
    public void setTabDividerMargins(TabLayout tabs, int leftDip, int rightDip) {
        try {
            Class<?> tabLayout = tabs.getClass();
            Field tabStrip = null;
            try {
                tabStrip = tabLayout.getDeclaredField("slidingTabIndicator");
            } catch (NoSuchFieldException e) {
                ThrowableExtension.printStackTrace(e);
            }

            tabStrip.setAccessible(true);
            LinearLayout ll_tab = null;
            try {
                ll_tab = (LinearLayout) tabStrip.get(tabs);
            } catch (IllegalAccessException e) {
                ThrowableExtension.printStackTrace(e);
            }

            int left = DensityUtils.dpToPx(leftDip);
            int right = DensityUtils.dpToPx(rightDip);

            for (int i = 0; i < ll_tab.getChildCount(); i++) {
                View child = ll_tab.getChildAt(i);
                child.setPadding(0, 0, 0, 0);
                // Width 0 with weight 1 splits the strip evenly, e.g. two tabs each take half of
                // the width left after 42 dp margins on both sides of each.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                params.leftMargin = left;
                params.rightMargin = right;
                child.setLayoutParams(params);
                child.invalidate();
            }

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Serves the fragments built in initFragments by position, with titles taken from tabTitleIds.
     */
    class ReplayPagerAdapter extends FragmentPagerAdapter {

        public ReplayPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return tabTitleIds.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return activity.getResources().getString(tabTitleIds[position]);
        }
    }

    /**
     * Flips the requested orientation between portrait and landscape and sets the inherited
     * isFullScreen to match. Any other requested orientation, such as unspecified, changes
     * neither, but updateTopVisibility still runs.
     */
    public void toggleFullScreen() {
        if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            isFullScreen = false;
        } else if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            isFullScreen = true;
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        updateTopVisibility();
    }

    /**
     * Landscape hides the app bar, tabs and pager and stretches the container to full height;
     * portrait shows them again and lets the container wrap its content.
     */
    public void setLandscapeMode(boolean isLandscape) {
        int visibility = View.VISIBLE;
        if (isLandscape) {
            visibility = View.GONE;
        }
        if (appBarLayout != null) {
            appBarLayout.setVisibility(visibility);
        }
        if (tabLayout != null) {
            tabLayout.setVisibility(visibility);
        }
        if (viewPager != null) {
            viewPager.setVisibility(visibility);
        }
        if (container != null) {
            if (isLandscape) {
                container.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                container.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            container.requestLayout();
        }
    }

    public void revertPaint(String paintId) {
        if (palette != null) {
            palette.revertPaint(paintId);
        }
    }

    /**
     * A null operation is replaced by a default one, so touchImageView always receives one. The
     * URL goes through ApiUrls.decodeUrl and is loaded as a Bitmap through Glide. The overridden
     * setResource hands the bitmap and its transform to touchImageView instead of setting it on
     * imageView, which only serves as the request target.
     */
    public void loadImage(String imageUrl, CoachImageOperation operation) {
        if (operation == null) {
            operation = new CoachImageOperation();
        }
        final CoachImageOperation finalOperation = operation;
        ImageLoader.getInstance().getRequestManager(activity).load(ApiUrls.decodeUrl(imageUrl)).asBitmap().into(new ImageViewTarget<Bitmap>(imageView) {
            @Override
            protected void setResource(Bitmap loadedImage) {
                touchImageView.setImageBitamp(loadedImage, finalOperation);
            }
        });
    }

    public void clearImage() {
        touchImageView.reset();
    }

    public void showPage(int page) {
        palette.setCurPage(page);
    }

    /**
     * Removes all queued delayed refreshes and sets the handler to null, so refreshPalette must
     * not run after this call.
     */
    public void release() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Empty hooks for subclasses: one for a tap on the palette, one for when initViews has found
     * the views.
     */
    public void onPaletteTap() {
    }

    public void onViewsInitialized() {
    }

    /**
     * Clears the palette's current page and removes every text tag view, but leaves pageTextTags
     * as it is.
     */
    public void clearCurrentPage() {
        if (palette != null) {
            palette.clearCurrentPage();
        }
        clearTextTags();
    }

    public void clearPagePaint(int pageId) {
        if (palette != null) {
            palette.clearPage(pageId);
        }
    }

    public void clearTextTags() {
        if (textContainer != null) {
            textContainer.removeAllViews();
        }
    }

    /**
     * Tag coordinates are mapped through the palette to view pixels so tags line up with the
     * strokes; without a palette the raw values are used as margins. Each tag becomes its own
     * TextView, placed by top-left margins in textContainer.
     */
    public void addTextTag(TextTagInfo textInfo) {
        if (textInfo == null) {
            return;
        }
        if (textContainer != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            if (palette == null) {
                params.leftMargin = (int) textInfo.getX();
                params.topMargin = (int) textInfo.getY();
            } else {
                params.leftMargin = (int) palette.toViewX(textInfo.getX());
                params.topMargin = (int) palette.toViewY(textInfo.getY());
            }
            textContainer.addView(createTextView(textInfo), params);
        }
    }

    public void addTextTags(List<TextTagInfo> infoList) {
        if (infoList == null || infoList.isEmpty()) {
            return;
        }
        for (TextTagInfo tagInfo : infoList) {
            addTextTag(tagInfo);
        }
    }

    /**
     * The size is mapped like an x coordinate and enlarged by 5%, e.g. a size that maps to 30 px
     * is drawn at 31.5 px. A size of 0 or less keeps the TextView's default size.
     */
    private TextView createTextView(TextTagInfo textInfo) {
        TextView textView = new JustifyTextView(activity);
        textView.setText(textInfo.getText());
        textView.setTextColor(activity.getResources().getColor(R.color.black));
        if (textInfo.getSize() > 0 && palette != null) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, palette.toViewX(textInfo.getSize()) * 1.05f);
        }
        return textView;
    }

    /**
     * Returns the value unchanged when there is no palette; relocate_image uses these to convert
     * an image translation into view pixels.
     */
    public double toCanvasX(float x) {
        return palette == null ? x : palette.toViewX(x);
    }

    public double toCanvasY(float y) {
        return palette == null ? y : palette.toViewY(y);
    }

    public void setDrawEnabled(boolean drawEnabled) {
        if (palette != null) {
            palette.setCanDraw(drawEnabled);
        }
    }

    /**
     * The redraw runs 200 ms later through the handler.
     */
    public void refreshPalette() {
        if (palette != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    palette.redraw();
                }
            }, 200);
        }
    }

    /**
     * Actions are applied in list order, and each one builds on the state left by the ones before
     * it.
     */
    public void replayActions(List<ReplayAction> actionList) {
        if (actionList == null || actionList.isEmpty()) {
            return;
        }
        Logger.logError("ReplayUi size is " + actionList.size());
        for (int i = 0; i < actionList.size(); i++) {
            ReplayAction action = actionList.get(i);
            applyAction(action);
        }
    }

    /**
     * Chooses a branch by the action name; names that match no branch are ignored.
     */
    public void applyAction(ReplayAction action) {
        int page = action.getPage_id();
        if (TextUtils.equals("new_paint", action.getAction())) {
            // new_paint wraps a single stroke in a list; the current page uses the (list, page)
            // overload of addPaints and other pages use the (page, list) overload.
            List<PaintInfo> paintInfoList = new ArrayList<>();
            PaintInfo info = new PaintInfo(action.getPaint(), action
                    .getPaint_id());
            paintInfoList.add(info);
            if (page == currentPage) {
                palette.addPaints(paintInfoList, page);
            } else {
                palette.addPaints(page, paintInfoList);
            }
        } else if (TextUtils.equals("change_page", action.getAction())) {
            // change_page switches and redraws the page, then restores its stored image or clears
            // the image, and rebuilds the text tag views from pageTextTags.
            currentPage = page;
            showPage(page);
            palette.redraw();
            if (pageImageUrls.get(page) != null) {
                // The stored transform may be null when no relocate_image has arrived for this
                // page.
                CoachImageOperation operation = new CoachImageOperation();
                operation.setOperation(pageImageOperations.get(page));
                loadImage(pageImageUrls.get(page), operation);
            } else {
                clearImage();
            }
            clearTextTags();
            addTextTags(pageTextTags.get(page));
        } else if (TextUtils.equals("revert_paint", action.getAction())) {
            // revert_paint passes the paint id to the palette as a String, whatever page the
            // action names.
            revertPaint((action.getPaint_id()) + "");
        } else if (TextUtils.equals("new_image", action.getAction())) {
            // new_image always stores the URL, but loads the image only when the page is showing,
            // reusing the page's current transform.
            pageImageUrls.put(page, action.getImgurl());
            if (currentPage == page) {
                CoachImageOperation operation = new CoachImageOperation();
                operation.setOperation(pageImageOperations.get(page));
                loadImage(action.getImgurl(), operation);
            }
        } else if (TextUtils.equals("clean_page", action.getAction())) {
            // clean_page drops the page's stored text tags but keeps its image URL and transform.
            pageTextTags.remove(page);
            if (currentPage == page) {
                clearCurrentPage();
            } else {
                clearPagePaint(page);
            }
        } else if (TextUtils.equals("new_text", action.getAction())) {
            // new_text builds a tag from the action's fields and appends it to the page's list,
            // creating the list on first use; the tag is shown at once only on the current page.
            List<TextTagInfo> tagInfos = pageTextTags.get(page);
            if (tagInfos == null) {
                tagInfos = new ArrayList<>();
                pageTextTags.put(page, tagInfos);
            }
            TextTagInfo tagInfo = new TextTagInfo();
            tagInfo.setDrawing_id(action.getDrawing_id());
            tagInfo.setPage_id(page);
            tagInfo.setX(action.getX());
            tagInfo.setY(action.getY());
            tagInfo.setText(action.getText());
            tagInfo.setSize(action.getSize());
            tagInfos.add(tagInfo);
            if (currentPage == page) {
                addTextTag(tagInfo);
            }
        } else if (TextUtils.equals("relocate_image", action.getAction())) {
            // The degree is reduced modulo 360, e.g. 450 becomes 90, while -90 stays -90 under
            // Java's remainder. The translation is converted to view pixels and the scale is kept
            // as given. The page's operation is created on first use, and the image is reloaded
            // only if the page is showing and has an image.
            int degree = action.getDegree() % 360;
            double translateX = toCanvasX((float) action.getTranslateX());
            double translateY = toCanvasY((float) action.getTranslateY());
            double scale = action.getScale();
            CoachImageOperation imageOperation = pageImageOperations.get(page);
            if (imageOperation == null) {
                imageOperation = new CoachImageOperation();
                pageImageOperations.put(page, imageOperation);
            }
            imageOperation.setDegree(degree);
            imageOperation.setTranslateX(translateX);
            imageOperation.setTranslateY(translateY);
            imageOperation.setScale(scale);
            if (currentPage == page && pageImageUrls.get(page) != null) {
                loadImage(pageImageUrls.get(page), imageOperation);
            }
        }
    }

    /**
     * Clears all three per-page maps, the text tag views and the image, resets the palette state
     * and sets currentPage back to 1.
     */
    public void reset() {
        pageImageUrls.clear();
        pageImageOperations.clear();
        pageTextTags.clear();
        clearCurrentPage();
        touchImageView.reset();
        if (palette != null) {
            palette.resetState();
        }
        currentPage = 1;
    }

    /**
     * Besides the inherited behaviour, a fullscreen click toggles orientation, and start,
     * play/pause and seek are passed on to the listener when one is set.
     */
    @Override
    protected void onFullscreenClick() {
        super.onFullscreenClick();
        toggleFullScreen();
    }

    @Override
    protected void onStartClick() {
        super.onStartClick();
        if (listener != null) {
            listener.onStartPlay();
        }
    }

    @Override
    protected void onPlayPauseClick() {
        super.onPlayPauseClick();
        if (listener != null) {
            listener.onPlayPause();
        }
    }

    @Override
    public void seekTo(int step) {
        super.seekTo(step);
        if (listener != null) {
            listener.onSeek(step);
        }
    }

    /**
     * Calls reset even when the list is null or empty, which leaves a blank board; otherwise every
     * action is replayed from the start.
     */
    public void rewindActions(List<ReplayAction> actionList) {
        reset();
        if (actionList == null || actionList.isEmpty()) {
            return;
        }
        Logger.logError("回退");
        for (int i = 0; i < actionList.size(); i++) {
            ReplayAction action = actionList.get(i);
            applyAction(action);
        }
    }
}
