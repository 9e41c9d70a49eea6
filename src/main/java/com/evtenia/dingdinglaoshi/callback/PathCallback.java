/*
 * Callback delivering one path, or an original path paired with its cropped path.
 */
package com.evtenia.dingdinglaoshi.callback;

public interface PathCallback {
    void onPath(String path);
    void onPathPair(String orig, String cropped);
}
