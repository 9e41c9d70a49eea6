// Stand-in for MobLink's ActionListener: the answer to MobLink.getMobID (the mob id, a String).
package com.mob.moblink;

public interface ActionListener {
    void onResult(Object result);

    void onError(Throwable t);
}
