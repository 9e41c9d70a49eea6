/*
 * Carries a cell's location area code, cell id and signal strength as plain ints and serializes
 * them to a JSON object under the keys cell_id, lac and strength.
 */
package com.netease.neliveplayer.proxy.dc.info;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.netease.neliveplayer.proxy.dc.model.JsonConvertible;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CellInfo 基站信息
 */
public class CellInfo implements JsonConvertible {

    private int lac;
    private int cellId;
    private int strength;

    CellInfo(int lac, int cellId, int strength) {
        this.lac = lac;
        this.cellId = cellId;
        this.strength = strength;
    }

    @Override
    public JSONObject convertToJsonObject() {
        JSONObject object = new JSONObject();
        try {
            object.put("cell_id", cellId);
            object.put("lac", lac);
            object.put("strength", strength);
        } catch (JSONException exception) {
            ThrowableExtension.printStackTrace(exception);
        }
        return object;
    }

    @Override
    public String toString() {
        // The label cid shows the cellId field.
        return "CellInfo{" +
                "lac=" + lac +
                ", cid=" + cellId +
                ", strength=" + strength +
                '}';
    }
}
