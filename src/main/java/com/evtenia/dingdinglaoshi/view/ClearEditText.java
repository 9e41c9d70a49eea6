/*
 * Shows a grey circle as the right compound drawable whenever the field holds text, and empties
 * the field when a finger lifts over that circle. A text watcher keeps the drawable in step with
 * every edit, and onTouchEvent tests each lift against the field's right edge.
 */
package com.evtenia.dingdinglaoshi.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A search box with a clear button at its right end while it holds text; a tap on the button
 * empties it.
 */
public class ClearEditText extends AppCompatEditText {

    /**
     * A plain grey circle drawn in place of an icon; its bounds give its size, because
     * setCompoundDrawables uses the bounds as they are set.
     */
    private final Drawable clearDrawable;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xFFCCCCCC);
        // 16 dp converted to pixels, so at density 2.0 the circle is 32 px square.
        int size = (int) (16 * getResources().getDisplayMetrics().density);
        circle.setBounds(0, 0, size, size);
        clearDrawable = circle;
        // Called once here, because text set during inflation arrives before the watcher is
        // attached.
        updateClearButton();
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateClearButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Keeps the left, top and bottom drawables and swaps only the right one.
     */
    private void updateClearButton() {
        Drawable[] drawables = getCompoundDrawables();
        boolean show = getText() != null && getText().length() > 0;
        setCompoundDrawables(drawables[0], drawables[1], show ? clearDrawable : null, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The hit test uses only x: the lift counts when it falls within the circle's width left
        // of the right padding. For a 300-px field with 20 px padding and a 32-px circle, that
        // means x > 248. Other events go to super, so focus and the cursor behave normally.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() > getWidth() - getPaddingRight() - clearDrawable.getBounds().width()) {
            // Clearing the text fires the watcher, which removes the button.
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
