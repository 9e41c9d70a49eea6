package com.evtenia.dingdinglaoshi.utils;

import android.content.Context;
import android.text.TextUtils;

import com.evtenia.dingdinglaoshi.bean.TeacherAreaInfo;
import com.evtenia.dingdinglaoshi.database.AreaCodeDao;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.HttpManager;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fills the local area table (AreaCodeDao) that the address pickers read: the provinces
 * (GET_AREA_PROVINCE 900001), the cities of each province (GET_AREA_CITY 900002, province_id)
 * and the districts of each city (API_DISTRICTS 900005, city_id). Each reply holds its areas in
 * the list named by the key given to load ("area"), each {area_id, area_code, area_level,
 * parent_area_id, area_name}. Runs on the caller's (background) thread; when all three levels are
 * saved, UserPrefs' init_area is set so that it is not loaded again.
 */
public class AreaLoader {

    private final Gson gson = new Gson();

    public void load(Context context, String key) {
        List<TeacherAreaInfo> provinces = request(ApiUrls.GET_AREA_PROVINCE, null, null, key);
        if (provinces == null || provinces.isEmpty()) {
            return;
        }
        AreaCodeDao dao = AreaCodeDao.getInstance();
        dao.saveAreas(provinces);
        for (TeacherAreaInfo province : provinces) {
            List<TeacherAreaInfo> cities = request(ApiUrls.GET_AREA_CITY, "province_id", province.getArea_id(), key);
            if (cities == null) {
                return;
            }
            dao.saveAreas(cities);
            for (TeacherAreaInfo city : cities) {
                List<TeacherAreaInfo> districts = request(ApiUrls.API_DISTRICTS, "city_id", city.getArea_id(), key);
                if (districts == null) {
                    return;
                }
                dao.saveAreas(districts);
            }
        }
        UserPrefs.getInstance().setInitArea(true);
    }

    /** The areas of one reply; null when the request failed. */
    private List<TeacherAreaInfo> request(int requestId, String idName, Integer id, String key) {
        Map<String, String> params = new HashMap<>();
        if (idName != null) {
            params.put(idName, String.valueOf(id));
        }
        try {
            String response = HttpManager.getInstance().requestSync(requestId, params);
            if (TextUtils.isEmpty(response)) {
                return null;
            }
            JsonObject reply = gson.fromJson(response, JsonObject.class);
            if (reply == null || !reply.has("code") || reply.get("code").getAsInt() != 0) {
                return null;
            }
            JsonElement list = reply.get(key);
            if (list == null || !list.isJsonArray()) {
                return new ArrayList<>();
            }
            return gson.fromJson(list, new TypeToken<List<TeacherAreaInfo>>() {
            }.getType());
        } catch (IOException e) {
            return null;
        }
    }
}
