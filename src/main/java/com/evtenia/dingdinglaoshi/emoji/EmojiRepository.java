package com.evtenia.dingdinglaoshi.emoji;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * The emoticons a chat message may hold, each written in the text as its tag ("[微笑]") and shown
 * as a small round placeholder of its own colour.
 */
public class EmojiRepository {

    private static final String[] TAGS = {
            "[微笑]", "[大笑]", "[可爱]", "[害羞]", "[得意]", "[调皮]", "[惊讶]", "[疑问]", "[思考]",
            "[难过]", "[大哭]", "[生气]", "[发怒]", "[流汗]", "[困]", "[晕]", "[酷]", "[再见]",
            "[鼓掌]", "[加油]", "[赞]", "[握手]", "[胜利]", "[OK]", "[爱心]", "[玫瑰]", "[太阳]"
    };

    public static int getEmojiCount() {
        return TAGS.length;
    }

    public static String getEmojiText(int index) {
        return TAGS[index];
    }

    /** Index of the tag, -1 when it is no emoticon. */
    public static int indexOf(String tag) {
        for (int i = 0; i < TAGS.length; i++) {
            if (TAGS[i].equals(tag)) {
                return i;
            }
        }
        return -1;
    }

    public static Drawable getEmojiDrawable(Context context, int index) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.HSVToColor(new float[]{index * 360f / TAGS.length, 0.7f, 0.95f}));
        int size = (int) (24 * context.getResources().getDisplayMetrics().density);
        drawable.setBounds(0, 0, size, size);
        return drawable;
    }
}
