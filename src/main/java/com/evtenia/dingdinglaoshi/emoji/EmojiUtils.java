package com.evtenia.dingdinglaoshi.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows the emoticon tags of chat text ("[微笑]") as their pictures.
 */
public class EmojiUtils {

    private static final Pattern TAG = Pattern.compile("\\[[^\\[\\]]{1,4}\\]");

    /** Sets the text on the view with its emoticons sized at scale times the text height. */
    public static void display(Context context, TextView textView, String text, int align, float scale) {
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        int size = (int) (textView.getTextSize() * (1 + scale));
        replace(context, spannable, 0, spannable.length(), size, align);
        textView.setText(spannable);
    }

    /** Sets the (already styled) text on the view with its emoticons at the text's height. */
    public static void showEmojiText(Context context, TextView textView, SpannableString text, int align) {
        replace(context, text, 0, text.length(), (int) (textView.getTextSize() * 1.2f), align);
        textView.setText(text);
    }

    /** Re-renders the emoticons of text being typed; the whole text is scanned again. */
    public static void replaceEmoticons(Context context, Editable editable, int start, int count) {
        for (ImageSpan span : editable.getSpans(0, editable.length(), ImageSpan.class)) {
            editable.removeSpan(span);
        }
        int size = (int) (18 * context.getResources().getDisplayMetrics().scaledDensity);
        replace(context, editable, 0, editable.length(), size, ImageSpan.ALIGN_BOTTOM);
    }

    /** Characters as the user sees them: an emoticon counts as one. */
    public static int getTextLength(Context context, Editable editable) {
        String text = editable.toString();
        int length = text.length();
        Matcher m = TAG.matcher(text);
        while (m.find()) {
            if (EmojiRepository.indexOf(m.group()) >= 0) {
                length -= m.group().length() - 1;
            }
        }
        return length;
    }

    private static void replace(Context context, Spannable text, int start, int end, int size, int align) {
        Matcher m = TAG.matcher(text.subSequence(start, end));
        while (m.find()) {
            int index = EmojiRepository.indexOf(m.group());
            if (index >= 0) {
                Drawable drawable = EmojiRepository.getEmojiDrawable(context, index);
                drawable.setBounds(0, 0, size, size);
                text.setSpan(new ImageSpan(drawable, align == ImageSpan.ALIGN_BASELINE ? ImageSpan.ALIGN_BASELINE : ImageSpan.ALIGN_BOTTOM),
                        start + m.start(), start + m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
