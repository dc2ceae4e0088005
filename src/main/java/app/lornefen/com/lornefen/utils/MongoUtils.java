/*
 * Reads a MongoDB object id (the string at _id.$oid) from a JSON document, returning an empty
 * string instead of throwing.
 */
package app.lornefen.com.lornefen.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class MongoUtils {
    public static String getMongoId(org.json.JSONObject value) {
        org.json.JSONObject jsonObjId = null;
        try {
            jsonObjId = value.getJSONObject("_id");
        } catch (JSONException e) {
            Logger.log("MongoUtils", e.toString());
        }

        String strId = "";
        try {
            // If _id was missing, jsonObjId is null and this throws, so strId stays empty.
            strId = jsonObjId.optString("$oid");
        } catch (Exception e) {
            Logger.log("MongoUtils", e.toString());
        }

        if (strId.isEmpty())
            strId = "";

        return strId;
    }
}
