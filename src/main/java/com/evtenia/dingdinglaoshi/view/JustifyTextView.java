package com.evtenia.dingdinglaoshi.view;

import android.content.Context;
import android.graphics.text.LineBreaker;
import android.os.Build;
import android.widget.TextView;

/**
 * A text tag on the whiteboard whose lines are spread to the full width.
 */
public class JustifyTextView extends TextView {

    public JustifyTextView(Context context) {
        super(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setJustificationMode(LineBreaker.JUSTIFICATION_MODE_INTER_WORD);
        }
    }
}
