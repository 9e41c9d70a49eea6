package com.evtenia.dingdinglaoshi.player.liveplayer.receiver;

import java.io.Serializable;

/**
 * 观察者
 */

public interface Observer<T> extends Serializable {

    /**
     * 事件
     *
     * @param t 数据
     */
    void onEvent(T t);
}
