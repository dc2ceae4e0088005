/*
 * Reads a MongoDB ObjectId string from a JSON object's "_id" field, logging failures and returning
 * an empty string instead of throwing.
 */
package com.lornefen.app.training.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility functions for mongo / reused mongo code
 */


public class MongoUtils {
    // Returns mongo id of json object
    public static String getMongoId(JSONObject o) {
        JSONObject jsonObjId = null;

        try {
            jsonObjId = o.getJSONObject("_id");
        } catch (JSONException e) {
            LornefenLogger.log("MongoUtils 1", e.toString());
        }

        String strId = "";
        try {
            // A missing "_id" leaves jsonObjId null, so this throws and is caught below; a missing
            // "$oid" yields an empty string.
            strId = jsonObjId.optString("$oid");

        } catch (Exception e) {
            LornefenLogger.log("MongoUtils 2", e.toString());
        }

        if (strId.isEmpty()) { strId = ""; }

        return strId;
    };
};
