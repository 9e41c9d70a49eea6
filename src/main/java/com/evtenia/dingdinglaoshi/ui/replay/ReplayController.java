/*
 * Drives the overlay controls of a video replay screen: it binds the controller layout's views,
 * routes their clicks to hook methods, and switches which parts are visible according to an
 * integer play state passed to setState. setState stores that state and picks a show method.
 * scheduleHide arms a one-shot Timer whose HideTimerTask hides the controls on the UI thread after
 * hideDelay. Touches on the overlay flip between the full control set for the current state and a
 * reduced view, then restart that countdown. updateProgress and resetProgress keep the seek bar,
 * the thin bottom bar and the two time labels in step.
 */
package com.evtenia.dingdinglaoshi.ui.replay;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.utils.DateUtils;
import com.evtenia.dingdinglaoshi.view.ENDownloadView;

import java.util.Timer;
import java.util.TimerTask;

public class ReplayController implements View.OnClickListener, View.OnTouchListener
{
    public Activity activity;
    public View rootView;
    protected View controllerView;
    /**
     * Set only by enterFullScreenMode and never cleared here; while true, every show method that
     * takes the top bar into account makes it visible.
     */
    protected boolean isFullScreen;
    /**
     * Current play state code, read by toggleControls to choose the touch behaviour and by
     * HideTimerTask to skip hiding in states 0, 6 and 7.
     */
    protected int playState;
    private SeekBar progressSeekBar;
    private ProgressBar bottomProgressBar;
    /**
     * Each Timer is used for one task only; cancelHideTimer and scheduleHide replace the timer and
     * task together, so both fields are either null or refer to the live countdown.
     */
    protected Timer hideTimer;
    protected HideTimerTask hideTask;
    /**
     * Auto-hide delay in milliseconds, passed to Timer.schedule; the constructor sets it to 10000,
     * which is 10 seconds.
     */
    private long hideDelay;
    private ImageView playPauseButton;
    private ImageView startButton;
    private ImageView fullscreenButton;
    private ImageView backButton;
    private ImageView downloadButton;
    private ENDownloadView loadingIndicator;
    protected ImageView coverImage;
    protected ImageView cover2Image;
    private View errorView;
    private View bottomLayout;
    private View topLayout;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView titleText;
    private View loadingView;

    /**
     * Sets the defaults before initViews, and looks up controllerView before initViews because
     * every lookup in initViews searches inside that view.
     */
    public ReplayController(Activity context, View rootView)
    {
        this.playState = 0;
        this.hideDelay = 10000L;
        this.activity = context;
        this.rootView = rootView;
        this.controllerView = rootView.findViewById(R.id.controller);
        this.initViews();
    }

    /**
     * Each cast assumes the layout uses the matching widget type, or it throws ClassCastException.
     * The click and touch listeners registered at the end are what connect the views to onClick
     * and onTouch.
     */
    private void initViews() {
        this.coverImage = (ImageView)this.controllerView.findViewById(R.id.cover);
        this.cover2Image = (ImageView)this.controllerView.findViewById(R.id.cover2);
        this.loadingView = this.controllerView.findViewById(R.id.loading_view);
        this.errorView = this.controllerView.findViewById(R.id.error);
        this.bottomLayout = this.controllerView.findViewById(R.id.layout_bottom);
        this.topLayout = this.controllerView.findViewById(R.id.layout_top);
        this.startButton = (ImageView)this.controllerView.findViewById(R.id.start);
        this.loadingIndicator = (ENDownloadView)this.controllerView.findViewById(R.id.loading);
        this.bottomProgressBar = (ProgressBar)this.controllerView.findViewById(R.id.bottom_progressbar);
        this.progressSeekBar = (SeekBar)this.controllerView.findViewById(R.id.progress);
        this.playPauseButton = (ImageView)this.controllerView.findViewById(R.id.restart_or_pause);
        this.fullscreenButton = (ImageView)this.controllerView.findViewById(R.id.fullscreen);
        this.backButton = (ImageView)this.controllerView.findViewById(R.id.back);
        this.downloadButton = (ImageView)this.controllerView.findViewById(R.id.download);
        this.currentTimeText = (TextView)this.controllerView.findViewById(R.id.current);
        this.totalTimeText = (TextView)this.controllerView.findViewById(R.id.total);
        this.titleText = (TextView)this.controllerView.findViewById(R.id.tv_title);
        this.startButton.setOnClickListener(this);
        this.playPauseButton.setOnClickListener(this);
        this.fullscreenButton.setOnClickListener(this);
        this.backButton.setOnClickListener(this);
        this.downloadButton.setOnClickListener(this);
        this.errorView.setOnClickListener(this);
        this.controllerView.setOnTouchListener(this);
        this.progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user are forwarded; setProgress calls from updateProgress,
                // resetProgress and setState also fire this callback, and without the check they
                // would trigger a seek back to the position just shown.
                if (fromUser) {
                    ReplayController.this.seekTo(progress);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Does nothing here. It receives the raw seek bar value, which updateProgress fills as a whole
     * percentage of the duration.
     */
    public void seekTo(int progress) {
    }

    /**
     * Dispatches on the clicked view's id to the hook for that control. Ids that are not listed
     * fall through silently, so a new clickable view needs both a listener in initViews and a case
     * here.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fullscreen: {
                this.onFullscreenClick();
                break;
            }
            case R.id.back: {
                this.onBackClick();
                break;
            }
            case R.id.restart_or_pause: {
                this.onPlayPauseClick();
                break;
            }
            case R.id.start: {
                this.onStartClick();
                break;
            }
            case R.id.error: {
                this.retryPlay();
                break;
            }
            case R.id.download: {
                this.onDownloadClick();
                break;
            }
        }
    }

    /**
     * The error overlay's click ends up here, so a retry behaves the same as pressing the start
     * button.
     */
    public void retryPlay() {
        this.onStartClick();
    }

    public void onDownloadClick() {
    }

    /**
     * Null-tolerant, so it is harmless if the layout has no tv_title view.
     */
    public void setTitle(String title) {
        if (this.titleText != null) {
            this.titleText.setText(title);
        }
    }

    protected void onPlayPauseClick() {
    }

    /**
     * Hands the back button to the activity's normal back handling.
     */
    protected void onBackClick() {
        this.activity.onBackPressed();
    }

    protected void onFullscreenClick() {
    }

    protected void onStartClick() {
    }

    /**
     * Stores the state before changing any view so that a hide task or a touch arriving later sees
     * the new value. Codes that are not handled below only update playState. Only states 1 and 2
     * start the auto-hide countdown; states 0, 5 and 6 cancel it; states 3 and 7 leave any pending
     * countdown running.
     */
    public void setState(int state) {
        this.playState = state;
        switch (state) {
            case 1: {
                this.showStartLoading();
                this.scheduleHide();
                // Clears any bars and labels left over from an earlier playback.
                this.resetProgress();
                break;
            }
            case 2: {
                this.showLivePlayingControls();
                this.scheduleHide();
                break;
            }
            case 3: {
                this.showPlayingControls();
                break;
            }
            case 7: {
                this.showErrorState();
                break;
            }
            case 0: {
                this.showIdleState();
                this.cancelHideTimer();
                break;
            }
            case 6: {
                this.showPausedControls();
                this.cancelHideTimer();
                if (this.progressSeekBar != null) {
                    // Fills both bars to 100 and copies the total time into the current time
                    // label, so the display reads as finished even if the last updateProgress came
                    // a little before the end.
                    this.progressSeekBar.setProgress(100);
                }
                if (this.bottomProgressBar != null) {
                    this.bottomProgressBar.setProgress(100);
                }
                if (this.currentTimeText != null && this.totalTimeText != null) {
                    this.currentTimeText.setText(this.totalTimeText.getText());
                    break;
                }
                break;
            }
            case 5: {
                this.showLoadingState();
                this.cancelHideTimer();
                break;
            }
        }
    }

    /**
     * Safe to call when nothing is scheduled. Timer.cancel discards the pending task and ends the
     * timer's background thread, and the fields are nulled so that scheduleHide starts from a
     * clean slate.
     */
    public void cancelHideTimer() {
        if (this.hideTimer != null) {
            this.hideTimer.cancel();
            this.hideTimer = null;
        }
        if (this.hideTask != null) {
            this.hideTask.cancel();
            this.hideTask = null;
        }
    }

    /**
     * A cancelled Timer cannot schedule again and throws IllegalStateException, so a fresh Timer
     * and task are created on every call. The earlier cancel means a restart only pushes the
     * deadline back and never leaves two hides pending.
     */
    public void scheduleHide() {
        this.cancelHideTimer();
        this.hideTimer = new Timer();
        this.hideTask = new HideTimerTask();
        this.hideTimer.schedule(this.hideTask, this.hideDelay);
    }

    /**
     * Used for state 3 and after a touch that brings the controls back in that state. It shows the
     * bottom bar and the thin progress bar, and sets the button icon for the playing state.
     */
    public void showPlayingControls() {
        if (this.isFullScreen) {
            this.setViewVisibility(this.topLayout, View.VISIBLE);
        }
        else {
            this.setViewVisibility(this.topLayout, View.GONE);
        }
        this.setViewVisibility(this.bottomLayout, View.VISIBLE);
        this.setViewVisibility(this.loadingIndicator, View.GONE);
        this.setViewVisibility(this.coverImage, View.GONE);
        this.setViewVisibility(this.startButton, View.GONE);
        this.setViewVisibility(this.errorView, View.GONE);
        this.setViewVisibility(this.bottomProgressBar, View.VISIBLE);
        this.playPauseButton.setImageResource(R.mipmap.livetv_icon_pauseplay);
    }

    /**
     * Shows the start button and hides the thin progress bar, the reverse of the playing layout,
     * and switches the button icon to play.
     */
    public void showPausedControls() {
        if (this.isFullScreen) {
            this.setViewVisibility(this.topLayout, View.VISIBLE);
        }
        else {
            this.setViewVisibility(this.topLayout, View.GONE);
        }
        this.setViewVisibility(this.bottomLayout, View.VISIBLE);
        this.setViewVisibility(this.startButton, View.VISIBLE);
        this.setViewVisibility(this.loadingIndicator, View.GONE);
        this.setViewVisibility(this.coverImage, View.GONE);
        this.setViewVisibility(this.bottomProgressBar, View.GONE);
        this.setViewVisibility(this.errorView, View.GONE);
        this.playPauseButton.setImageResource(R.mipmap.icon_play);
    }

    /**
     * Leaves only the error overlay visible; a click on it leads to retryPlay.
     */
    public void showErrorState() {
        this.setViewVisibility(this.topLayout, View.GONE);
        this.setViewVisibility(this.bottomLayout, View.GONE);
        this.setViewVisibility(this.loadingIndicator, View.GONE);
        this.setViewVisibility(this.coverImage, View.GONE);
        this.setViewVisibility(this.startButton, View.GONE);
        this.setViewVisibility(this.bottomProgressBar, View.GONE);
        this.setViewVisibility(this.errorView, View.VISIBLE);
    }

    /**
     * Shows the same set of views and the same play icon as showStoppedControls. setState uses it
     * for state 5 and toggleControls uses showStoppedControls.
     */
    public void showLoadingState() {
        if (this.isFullScreen) {
            this.setViewVisibility(this.topLayout, View.VISIBLE);
        }
        else {
            this.setViewVisibility(this.topLayout, View.GONE);
        }
        this.setViewVisibility(this.bottomLayout, View.VISIBLE);
        this.setViewVisibility(this.loadingIndicator, View.GONE);
        this.setViewVisibility(this.coverImage, View.GONE);
        this.setViewVisibility(this.startButton, View.VISIBLE);
        this.setViewVisibility(this.bottomProgressBar, View.VISIBLE);
        this.setViewVisibility(this.errorView, View.GONE);
        this.playPauseButton.setImageResource(R.mipmap.icon_play);
    }

    /**
     * Shows the same views and the same icon as showPlayingControls, but is used for state 2.
     */
    public void showLivePlayingControls() {
        if (this.isFullScreen) {
            this.setViewVisibility(this.topLayout, View.VISIBLE);
        }
        else {
            this.setViewVisibility(this.topLayout, View.GONE);
        }
        this.setViewVisibility(this.bottomLayout, View.VISIBLE);
        this.setViewVisibility(this.loadingIndicator, View.GONE);
        this.setViewVisibility(this.coverImage, View.GONE);
        this.setViewVisibility(this.startButton, View.GONE);
        this.setViewVisibility(this.errorView, View.GONE);
        this.setViewVisibility(this.bottomProgressBar, View.VISIBLE);
        this.playPauseButton.setImageResource(R.mipmap.livetv_icon_pauseplay);
    }

    /**
     * Starts the loading indicator's animation; hideAllControls calls reset on it when the
     * controls are collapsed.
     */
    public void showStartLoading() {
        if (this.isFullScreen) {
            this.setViewVisibility(this.topLayout, View.VISIBLE);
        }
        else {
            this.setViewVisibility(this.topLayout, View.GONE);
        }
        this.setViewVisibility(this.bottomLayout, View.VISIBLE);
        this.setViewVisibility(this.loadingIndicator, View.VISIBLE);
        this.setViewVisibility(this.coverImage, View.GONE);
        this.setViewVisibility(this.startButton, View.GONE);
        this.setViewVisibility(this.bottomProgressBar, View.GONE);
        this.setViewVisibility(this.errorView, View.GONE);
        this.loadingIndicator.start();
    }

    /**
     * Does not touch the bottom bar, the cover or the loading indicator, so those keep whatever
     * visibility the previous state gave them.
     */
    private void showIdleState() {
        this.setViewVisibility(this.topLayout, View.GONE);
        this.setViewVisibility(this.bottomProgressBar, View.GONE);
        this.setViewVisibility(this.errorView, View.GONE);
        this.setViewVisibility(this.startButton, View.VISIBLE);
    }

    /**
     * Run by HideTimerTask. Unlike hideAllControls it leaves the thin progress bar and the loading
     * indicator as they were, so progress stays visible once the controls fade.
     */
    private void hideControls() {
        this.setViewVisibility(this.topLayout, View.GONE);
        this.setViewVisibility(this.bottomLayout, View.GONE);
        this.setViewVisibility(this.coverImage, View.GONE);
        this.setViewVisibility(this.startButton, View.GONE);
        this.setViewVisibility(this.errorView, View.GONE);
    }

    /**
     * Null-tolerant wrapper used by every show and hide method, so a layout that lacks an optional
     * view does not crash.
     */
    protected void setViewVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Outside full screen the top bar is always gone; in full screen it copies the bottom bar's
     * current visibility, so both bars appear and disappear together.
     */
    public void updateTopVisibility() {
        if (this.topLayout != null && this.bottomLayout != null) {
            if (!this.isFullScreen) {
                this.topLayout.setVisibility(View.GONE);
            }
            else {
                this.topLayout.setVisibility(this.bottomLayout.getVisibility());
            }
        }
    }

    /**
     * Returns false, so the touch is not consumed and is still passed on for normal handling.
     * Every touch also restarts the 10-second countdown, even in states 0, 6 and 7, where
     * HideTimerTask then does nothing.
     */
    public boolean onTouch(View v, MotionEvent event) {
        this.toggleControls();
        this.scheduleHide();
        return false;
    }

    /**
     * If the bottom bar is visible, the touch collapses to the reduced view for the state;
     * otherwise it restores the full controls. For example, in state 6 with the bar hidden a touch
     * calls showPausedControls, and a second touch leaves only the start button and the thin bar.
     * States 0 and 7 ignore touches here.
     */
    private void toggleControls() {
        if (this.playState == 1) {
            if (this.bottomLayout != null) {
                if (this.bottomLayout.getVisibility() == View.VISIBLE) {
                    this.collapseControls();
                }
                else {
                    this.showStartLoading();
                }
            }
        }
        else if (this.playState == 2) {
            if (this.bottomLayout != null) {
                if (this.bottomLayout.getVisibility() == View.VISIBLE) {
                    this.showBufferingProgress();
                }
                else {
                    this.showLivePlayingControls();
                }
            }
        }
        else if (this.playState == 5) {
            if (this.bottomLayout != null) {
                if (this.bottomLayout.getVisibility() == View.VISIBLE) {
                    this.showPreparingProgress();
                }
                else {
                    this.showStoppedControls();
                }
            }
        }
        else if (this.playState == 6) {
            if (this.bottomLayout != null) {
                if (this.bottomLayout.getVisibility() == View.VISIBLE) {
                    this.showReplayProgress();
                }
                else {
                    this.showPausedControls();
                }
            }
        }
        else if (this.playState == 3 && this.bottomLayout != null) {
            if (this.bottomLayout.getVisibility() == View.VISIBLE) {
                this.showLoadingProgress();
            }
            else {
                this.showPlayingControls();
            }
        }
    }

    /**
     * Used when a touch restores the controls in state 5.
     */
    protected void showStoppedControls() {
        if (this.isFullScreen) {
            this.setViewVisibility(this.topLayout, View.VISIBLE);
        }
        else {
            this.setViewVisibility(this.topLayout, View.GONE);
        }
        this.setViewVisibility(this.bottomLayout, View.VISIBLE);
        this.setViewVisibility(this.loadingIndicator, View.GONE);
        this.setViewVisibility(this.coverImage, View.GONE);
        this.setViewVisibility(this.startButton, View.VISIBLE);
        this.setViewVisibility(this.bottomProgressBar, View.VISIBLE);
        this.setViewVisibility(this.errorView, View.GONE);
        this.playPauseButton.setImageResource(R.mipmap.icon_play);
    }

    /**
     * Clears everything and then brings back only the thin progress bar. The same reduced view
     * comes from showPreparingProgress and showLoadingProgress.
     */
    private void showBufferingProgress() {
        this.hideAllControls();
        this.setViewVisibility(this.bottomProgressBar, View.VISIBLE);
    }

    private void showPreparingProgress() {
        this.hideAllControls();
        this.setViewVisibility(this.bottomProgressBar, View.VISIBLE);
    }

    private void showLoadingProgress() {
        this.hideAllControls();
        this.setViewVisibility(this.bottomProgressBar, View.VISIBLE);
    }

    /**
     * Keeps the start button along with the thin progress bar, so the completed state still offers
     * a restart after it is collapsed.
     */
    private void showReplayProgress() {
        this.hideAllControls();
        this.setViewVisibility(this.startButton, View.VISIBLE);
        this.setViewVisibility(this.bottomProgressBar, View.VISIBLE);
    }

    private void collapseControls() {
        this.hideAllControls();
    }

    /**
     * Also resets the loading indicator, which stops the animation started by showStartLoading.
     */
    protected void hideAllControls() {
        this.setViewVisibility(this.topLayout, View.GONE);
        this.setViewVisibility(this.bottomLayout, View.GONE);
        this.setViewVisibility(this.startButton, View.GONE);
        this.setViewVisibility(this.loadingIndicator, View.GONE);
        this.setViewVisibility(this.coverImage, View.GONE);
        this.setViewVisibility(this.bottomProgressBar, View.GONE);
        this.setViewVisibility(this.errorView, View.GONE);
        this.loadingIndicator.reset();
    }

    /**
     * Zeroes both bars and shows a zero duration in both time labels.
     */
    public void resetProgress() {
        if (this.progressSeekBar != null) {
            this.progressSeekBar.setProgress(0);
        }
        if (this.bottomProgressBar != null) {
            this.bottomProgressBar.setProgress(0);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(DateUtils.formatDuration(0));
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(DateUtils.formatDuration(0));
        }
    }

    /**
     * Converts the position to a whole percentage with integer division, truncating. For example,
     * current 30000 and duration 120000 give 3000000 / 120000 = 25, and current 999 with duration
     * 10000 gives 9. A zero duration is replaced by 1 to avoid division by zero. A result of 0
     * leaves both bars at their previous value, while the labels are always rewritten.
     */
    public void updateProgress(long current, long duration) {
        int progress = (int)(current * 100L / ((duration == 0L) ? 1L : duration));
        if (progress != 0) {
            if (this.progressSeekBar != null) {
                this.progressSeekBar.setProgress(progress);
            }
            if (this.bottomProgressBar != null) {
                this.bottomProgressBar.setProgress(progress);
            }
        }
        if (this.currentTimeText != null) {
            // Both values are narrowed to int for DateUtils.formatDuration, in whatever unit the
            // caller passes.
            this.currentTimeText.setText(DateUtils.formatDuration((int)current));
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(DateUtils.formatDuration((int)duration));
        }
    }

    /**
     * Only records the flag and hides the fullscreen button. The top bar changes the next time a
     * show method or updateTopVisibility runs.
     */
    public void enterFullScreenMode() {
        if (this.fullscreenButton != null) {
            this.fullscreenButton.setVisibility(View.GONE);
        }
        this.isFullScreen = true;
    }

    public void showDownloadButton() {
        if (this.downloadButton != null) {
            this.downloadButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Changes only the enabled flag; the button's visibility is handled separately by
     * showDownloadButton.
     */
    public void setDownloadEnabled(boolean enable) {
        if (this.downloadButton != null) {
            this.downloadButton.setEnabled(enable);
        }
    }

    // Hides the controls on the UI thread unless the player is idle (0), completed (6) or in error (7).
    private class HideTimerTask extends TimerTask
    {
        /**
         * Runs on the Timer's background thread, so the view changes are posted with runOnUiThread
         * because Android views may only be touched on the UI thread. The state is checked here,
         * at the moment the delay expires, not when the task was scheduled.
         */
        public void run() {
            if (ReplayController.this.playState != 0 && ReplayController.this.playState != 7 && ReplayController.this.playState != 6) {
                if (ReplayController.this.activity != null) {
                    ReplayController.this.activity.runOnUiThread(new Runnable() {
                        public void run() {
                            ReplayController.this.hideControls();
                        }
                    });
                }
            }
        }
    }
}
