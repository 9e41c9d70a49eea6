/*
 * Builds the grid on the first show call and reuses it afterwards, while each call replaces the
 * listener and makes the panel visible. Item taps are turned into keys through EmojiRepository.
 */
package com.evtenia.dingdinglaoshi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.evtenia.dingdinglaoshi.emoji.EmojiGridAdapter;
import com.evtenia.dingdinglaoshi.emoji.EmojiRepository;

/**
 * The emoticon panel under the chat box: a grid of emoticons ending with a delete key. A tap
 * hands the emoticon's tag, or "/DEL" for the delete key, to the listener.
 */
public class EmoticonPickerView extends LinearLayout implements AdapterView.OnItemClickListener {

    public interface EmoticonSelectedListener {
        void onEmojiSelected(String key);

        void onStickerSelected(String category, String name);
    }

    /**
     * Created once and kept, so later show calls don't add a second grid.
     */
    private GridView grid;
    private EmoticonSelectedListener listener;

    public EmoticonPickerView(Context context) {
        super(context);
    }

    public EmoticonPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show(EmoticonSelectedListener listener) {
        this.listener = listener;
        if (grid == null) {
            grid = new GridView(getContext());
            // Seven columns, with 8 dp of padding and row spacing (16 px at density 2.0).
            grid.setNumColumns(7);
            int pad = (int) (8 * getResources().getDisplayMetrics().density);
            grid.setPadding(pad, pad, pad, pad);
            grid.setVerticalSpacing(pad);
            grid.setAdapter(new EmojiGridAdapter(getContext(), 0));
            grid.setOnItemClickListener(this);
            addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps that come before show has set a listener are dropped.
        if (listener == null) {
            return;
        }
        // The adapter's item id, not the grid position, indexes the emoticon table.
        int index = (int) id;
        // The delete key is chosen either by grid position 27 or by an item id equal to
        // EmojiRepository.getEmojiCount().
        if (position == 27 || index == EmojiRepository.getEmojiCount()) {
            listener.onEmojiSelected("/DEL");
        } else {
            listener.onEmojiSelected(EmojiRepository.getEmojiText(index));
        }
    }
}
