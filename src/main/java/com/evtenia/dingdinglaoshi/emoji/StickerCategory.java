package com.evtenia.dingdinglaoshi.emoji;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of stickers, one picker page each eight.
 */
public class StickerCategory {

    private final List<Sticker> stickers = new ArrayList<>();

    public List<Sticker> getStickers() {
        return stickers;
    }
}
