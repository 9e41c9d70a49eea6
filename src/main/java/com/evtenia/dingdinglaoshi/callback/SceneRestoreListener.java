/*
 * Scene-restore hook for the link library. When a scene is about to be restored, it saves the
 * scene's path and parameters in UserPrefs and routes the launch to SplashActivity. The completion
 * and not-found callbacks only log.
 */
package com.evtenia.dingdinglaoshi.callback;

import android.app.Activity;

import com.mob.moblink.RestoreSceneListener;
import com.mob.moblink.Scene;
import com.evtenia.dingdinglaoshi.SplashActivity;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

public class SceneRestoreListener implements RestoreSceneListener {


    @Override
    public Class<? extends Activity> willRestoreScene(Scene scene){
        scene.getPath();
        // Both values are stored before the method returns, so they are already in UserPrefs when
        // the library opens SplashActivity.
        UserPrefs.getInstance().setScenePath(scene.path);
        UserPrefs.getInstance().setSceneMap(scene.params);
        Logger.logError("willRestoreScene ");
        return SplashActivity.class;
    }

    @Override
    public void completeRestore(Scene scene){
        Logger.logError("completeRestore ");
    }

    @Override
    public void notFoundScene(Scene scene){
        Logger.logError("notFoundScene ");
    }
}
