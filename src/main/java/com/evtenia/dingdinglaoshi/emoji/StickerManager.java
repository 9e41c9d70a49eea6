package com.evtenia.dingdinglaoshi.emoji;

/**
 * Where sticker pictures are read from: the app's assets, under sticker/<category>/<name>.
 */
public class StickerManager {

    private static StickerManager instance;

    public static synchronized StickerManager getInstance() {
        if (instance == null) {
            instance = new StickerManager();
        }
        return instance;
    }

    public String getStickerUri(String category, String name) {
        return "file:///android_asset/sticker/" + category + "/" + name;
    }
}
