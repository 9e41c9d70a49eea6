// Stand-in for MobLink (deep links that reopen a scene of the app): a plain in-process link
// service. getMobID files the scene under a new id, as the service would; opening a link is what
// another user does, so it reaches the app only through openLink, which only a test's own call uses.
// A restored scene's path is given relative to the app (without the leading "/").
package com.mob.moblink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MobLink {
    private static final String EXTRA_MOB_ID = "com.mob.moblink.MOB_ID";
    private static final Map<String, Scene> scenes = new HashMap<>();
    private static RestoreSceneListener restoreListener;

    public static void setRestoreSceneListener(RestoreSceneListener listener) {
        restoreListener = listener;
    }

    public static void getMobID(Scene scene, final ActionListener listener) {
        final String mobId;
        final Throwable error;
        if (scene == null || scene.path == null || scene.path.isEmpty()) {
            mobId = null;
            error = new IllegalArgumentException("scene without a path");
        } else {
            Scene copy = new Scene();
            copy.path = scene.path;
            copy.params = scene.params == null ? new HashMap<String, Object>() : new HashMap<>(scene.params);
            mobId = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            error = null;
            synchronized (scenes) {
                scenes.put(mobId, copy);
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    listener.onResult(mobId);
                } else {
                    listener.onError(error);
                }
            }
        });
    }

    /** Hands the scene of the link that opened this activity to it, when it takes scenes. */
    public static void updateNewIntent(Intent intent, Activity activity) {
        if (intent == null || !(activity instanceof SceneRestorable)) {
            return;
        }
        Scene scene = restore(intent.getStringExtra(EXTRA_MOB_ID));
        if (scene != null) {
            ((SceneRestorable) activity).onReturnSceneData(scene);
        }
    }

    /** Test entry point: someone opens the shared link with this mob id. */
    public static void openLink(Context context, String mobId) {
        Scene scene = restore(mobId);
        if (restoreListener == null) {
            return;
        }
        if (scene == null) {
            restoreListener.notFoundScene(new Scene());
            return;
        }
        Class<? extends Activity> target = restoreListener.willRestoreScene(scene);
        if (target != null) {
            Intent intent = new Intent(context, target);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(EXTRA_MOB_ID, mobId);
            context.startActivity(intent);
        }
        restoreListener.completeRestore(scene);
    }

    private static Scene restore(String mobId) {
        Scene filed;
        synchronized (scenes) {
            filed = mobId == null ? null : scenes.get(mobId);
        }
        if (filed == null) {
            return null;
        }
        Scene scene = new Scene();
        scene.path = filed.path.startsWith("/") ? filed.path.substring(1) : filed.path;
        scene.params = new HashMap<>(filed.params);
        return scene;
    }
}
