package com.evtenia.dingdinglaoshi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;

/**
 * Long text in a list row, cut to three lines until tapped; a second tap folds it again. The
 * child TextView with id expandable_text holds the text. Each row position keeps its own state.
 */
public class ExpandableTextView extends LinearLayout implements View.OnClickListener {

    private static final int COLLAPSED_LINES = 3;

    private TextView textView;
    private final SparseBooleanArray expanded = new SparseBooleanArray();
    private int position;

    public ExpandableTextView(Context context) {
        super(context);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        textView = (TextView) findViewById(R.id.expandable_text);
        setOnClickListener(this);
        textView.setOnClickListener(this);
    }

    public void setText(String text, int position) {
        this.position = position;
        textView.setText(text);
        apply();
    }

    @Override
    public void onClick(View v) {
        expanded.put(position, !expanded.get(position));
        apply();
    }

    private void apply() {
        textView.setMaxLines(expanded.get(position) ? Integer.MAX_VALUE : COLLAPSED_LINES);
    }
}
