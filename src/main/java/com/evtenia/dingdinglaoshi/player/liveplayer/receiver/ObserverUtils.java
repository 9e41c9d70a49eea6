/*
 * Keeps a caller-owned observer list and delivers one value to each registered observer;
 * registration and notification both work on that same list, which the caller must supply.
 */
package com.evtenia.dingdinglaoshi.player.liveplayer.receiver;

import java.util.ArrayList;
import java.util.List;

/**
 * 观察者 工具
 */

public class ObserverUtils {

    public static <T> void notifyObservers(List<Observer<T>> observers, T result) {
        if (observers == null || observers.isEmpty()) return;
        // Iterating a copy lets an observer register or unregister itself inside onEvent without
        // disturbing this loop.
        List<Observer<T>> notifyRegs = new ArrayList<>(observers.size());
        notifyRegs.addAll(observers);
        for (Observer<T> listener : notifyRegs) {
            listener.onEvent(result);
        }
    }


    public static <T> void registerObservers(
            List<Observer<T>> observers,
            Observer<T> observer,
            boolean register
    ) {
        if (observers == null || observer == null) return;
        if (register) {
            observers.add(observer);
        } else {
            observers.remove(observer);
        }
    }
}
