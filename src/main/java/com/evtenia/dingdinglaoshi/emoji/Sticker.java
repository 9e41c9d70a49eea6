/*
 * Pairs a sticker category with a sticker name, and equals treats two stickers as the same when
 * both strings are equal.
 */
package com.evtenia.dingdinglaoshi.emoji;

public class Sticker {
    private String category;
    private String name;

    public Sticker(String category, String name) {
        this.category = category;
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Sticker)) {
            return false;
        }

        Sticker other = (Sticker) obj;
        return other.getCategory().equals(category) && other.getName().equals(name);
    }
}
