package com.evtenia.dingdinglaoshi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The replay player's loading spinner: start() turns it while the media loads, reset() stops it.
 */
public class ENDownloadView extends ProgressBar {

    public ENDownloadView(Context context) {
        this(context, null);
    }

    public ENDownloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(false);
    }

    public void start() {
        setIndeterminate(true);
    }

    public void reset() {
        setIndeterminate(false);
    }
}
