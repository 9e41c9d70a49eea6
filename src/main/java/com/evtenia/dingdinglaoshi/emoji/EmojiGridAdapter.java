/*
 * Fills one page of an emoji grid: a page starting at startIndex shows up to 27 emoji from
 * EmojiRepository followed by a delete key. Every getView call inflates a fresh cell instead of
 * reusing convertView.
 */
package com.evtenia.dingdinglaoshi.emoji;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evtenia.dingdinglaoshi.R;

public class EmojiGridAdapter extends BaseAdapter {
    private Context mContext;
    private int startIndex;

    public EmojiGridAdapter(Context context, int startIndex) {
        this.mContext = context;
        this.startIndex = startIndex;
    }

    @Override
    public int getCount() {
        // The +1 reserves a cell for the delete key after the last emoji. For example, 30 emoji
        // with startIndex 28 give 3 cells (emoji 28, emoji 29, delete), while startIndex 0 is
        // capped at 28 cells.
        return Math.min(EmojiRepository.getEmojiCount() - startIndex + 1, 28);
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return startIndex + position;
    }

    @SuppressLint({"ViewHolder", "InflateParams"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View emojiView = layoutInflater.inflate(R.layout.emoji_item, null);
        ImageView emojiThumb = (ImageView) emojiView
                .findViewById(R.id.imgEmoji);
        int count = EmojiRepository.getEmojiCount();
        int index = startIndex + position;
        // Position 27 is the delete key on a full page, and index == count puts it right after the
        // last emoji on a shorter page.
        if (position == 27 || index == count) {
            emojiThumb.setBackgroundResource(R.mipmap.emoji_del);
        } else if (index < count) {
            emojiThumb.setBackgroundDrawable(EmojiRepository.getEmojiDrawable(mContext, index));
        }

        return emojiView;
    }
}
