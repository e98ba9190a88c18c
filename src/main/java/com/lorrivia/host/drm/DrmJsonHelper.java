/*
 * Parses a reply into an SDKResponse made of the integer responseId and every entry of the
 * responseMap object, all as strings.
 */
package com.lorrivia.host.drm;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class DrmJsonHelper {

    // the reply mirrors DRMRequest's JSON: {"responseId": 16, "responseMap": {"PackageName": "...", ...}}
    public static SDKResponse getSDKResponse(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        // If responseMap or responseId is missing, a JSONException goes to the caller.
        JSONObject jsonMapObject = jsonObject.getJSONObject("responseMap");

        Map<String, String> responseMap = new HashMap<String, String>();
        Iterator<String> iterator = jsonMapObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Values are read with getString, so a number in the map comes back as its text.
            responseMap.put(key, jsonMapObject.getString(key));
        }

        return new SDKResponse(jsonObject.getInt("responseId"), responseMap);
    }
}
