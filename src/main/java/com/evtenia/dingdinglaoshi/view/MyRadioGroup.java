/*
 * Makes radio buttons exclusive even when they sit inside nested layouts. After inflation, listen
 * walks the whole child tree and gives every RadioButton the same listener. When any button turns
 * on, uncheckOthers walks the tree again and turns every other button off. getCheckedRadioButtonId
 * searches the tree in the same way.
 */
package com.evtenia.dingdinglaoshi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * A radio group whose buttons may sit in nested rows: checking one unchecks all the others.
 */
public class MyRadioGroup extends LinearLayout {

    /**
     * All the buttons share this listener. Only a button turning on acts here; the
     * setChecked(false) calls that uncheckOthers makes report false, so they do not recurse.
     */
    private final CompoundButton.OnCheckedChangeListener exclusive = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            if (isChecked) {
                uncheckOthers(MyRadioGroup.this, button);
            }
        }
    };

    public MyRadioGroup(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public MyRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // This runs once the XML children exist, so only buttons present at this point get the
        // listener. A button added later, or given its own listener afterwards, is not kept
        // exclusive.
        listen(this);
    }

    private void listen(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof RadioButton) {
                ((RadioButton) child).setOnCheckedChangeListener(exclusive);
            } else if (child instanceof ViewGroup) {
                listen((ViewGroup) child);
            }
        }
    }

    private void uncheckOthers(ViewGroup group, CompoundButton checked) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // The checked button is skipped, and every other RadioButton at any depth is turned
            // off.
            if (child instanceof RadioButton && child != checked) {
                ((RadioButton) child).setChecked(false);
            } else if (child instanceof ViewGroup) {
                uncheckOthers((ViewGroup) child, checked);
            }
        }
    }

    /** The id of the checked button, View.NO_ID when none is checked. */
    public int getCheckedRadioButtonId() {
        return findChecked(this);
    }

    private int findChecked(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // The search is depth-first in child order, so the first checked button found is the
            // one returned.
            if (child instanceof RadioButton && ((RadioButton) child).isChecked()) {
                return child.getId();
            } else if (child instanceof ViewGroup) {
                int id = findChecked((ViewGroup) child);
                if (id != View.NO_ID) {
                    return id;
                }
            }
        }
        return View.NO_ID;
    }
}
