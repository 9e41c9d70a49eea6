/*
 * For intents flagged load=true, this IntentService stamps the base-data time, clears the stored
 * kick-off-live state, and loads area data only while UserPrefs reports it as not yet initialized.
 * startLoadingBaseData sends the intent that sets the flag.
 */
package com.evtenia.dingdinglaoshi.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.evtenia.dingdinglaoshi.utils.AreaLoader;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

public class LoadBaseDataService extends IntentService {
    public LoadBaseDataService(String name) {
        super(name);
    }

    /**
     * Android creates services through the no-argument constructor; the name given here becomes
     * the name of the IntentService worker thread.
     */
    public LoadBaseDataService() {
        this("loadBaseData");
    }

    public static void startLoadingBaseData(Context context) {
        Intent intent = new Intent(context, LoadBaseDataService.class);
        intent.setAction("com.evtenia.dingdinglaoshi.service.action.load_base_data");
        intent.putExtra("load", true);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Intents without the load flag are ignored; this method runs on the IntentService worker
        // thread, not the main thread.
        if (intent != null && intent.getBooleanExtra("load", false)) {
            Logger.logDebug(LoadBaseDataService.class, "start load base data");
            //更新时间
            UserPrefs.getInstance().setBaseDataTime(System.currentTimeMillis());
            UserPrefs.getInstance().clearKickoffLive();
            if (!UserPrefs.getInstance().isInitArea()) {
                loadAreaData();
            }
        }
    }

    private void loadAreaData() {
        new AreaLoader().load(getApplicationContext(), "area");
    }
}
