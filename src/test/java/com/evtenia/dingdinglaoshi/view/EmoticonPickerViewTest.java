/*
 * Robolectric test that hosts an EmoticonPickerView in a bare Activity, taps cells of its emoji
 * grid and records the keys the listener receives, then measures a mixed chat string with
 * EmojiUtils.
 */
package com.evtenia.dingdinglaoshi.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.widget.GridView;

import com.evtenia.dingdinglaoshi.Ui;
import com.evtenia.dingdinglaoshi.emoji.EmojiRepository;
import com.evtenia.dingdinglaoshi.emoji.EmojiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmoticonPickerViewTest {

    /** Job I14: a tapped emoticon reaches the chat box as its tag, the last cell as "/DEL". */
    @Test
    public void tappedEmoticonIsHandedOnAndCountsAsOneCharacter() {
        final List<String> keys = new ArrayList<>();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        EmoticonPickerView picker = new EmoticonPickerView(host);
        host.setContentView(picker);
        picker.show(new EmoticonPickerView.EmoticonSelectedListener() {
            @Override
            public void onEmojiSelected(String key) {
                keys.add(key);
            }

            @Override
            public void onStickerSelected(String category, String name) {
            }
        });
        // Runs pending main-looper work so the grid is filled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) picker.getChildAt(0);
        // One cell per emoji plus a trailing delete cell, so the emoji count is also the delete
        // cell's position.
        int deleteCell = EmojiRepository.getEmojiCount();
        assertEquals(deleteCell + 1, grid.getAdapter().getCount());

        Ui.tapItem(grid, 0);
        Ui.tapItem(grid, deleteCell);
        assertEquals(EmojiRepository.getEmojiText(0), keys.get(0));
        assertEquals("/DEL", keys.get(1));

        Editable text = new SpannableStringBuilder("好" + keys.get(0) + "[不是]");
        // 好 counts 1 and the plain text [不是] counts its 4 characters, leaving 1 for the emoji tag
        // however long its text is.
        assertEquals(6, EmojiUtils.getTextLength(RuntimeEnvironment.getApplication(), text));
    }
}
