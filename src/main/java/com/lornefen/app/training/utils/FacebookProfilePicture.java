/*
 * Fetches a user's profile picture as a Bitmap on a background thread in two requests. The first
 * asks the Graph API picture endpoint with redirect=false, which returns JSON rather than the
 * image, and reads the image link from its data.url field. The second downloads that link and
 * decodes it. Every failure is logged; a bad URL or a decode exception returns null, and any other
 * failure flows on into the later steps. The callbacks after doInBackground add no behaviour.
 */
package com.lornefen.app.training.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FacebookProfilePicture extends AsyncTask <String, Void, Bitmap> {

    private Gson gson;
    private JSONObject jsonObj;
    private Exception exception = null;
    private Bitmap bitmap = null;
    private URL imageUrl = null;
    private InputStream inputStream = null;
    private BufferedInputStream bufferedInputStream = null;

    private String responseString = null;
    private String fbImagePath = null;

    @Override
    protected Bitmap doInBackground(String... username) {
        Bitmap bmp = null;
        // With no username argument, no request is made and null is returned.
        if(username.length > 0) {
            gson = new Gson();
            jsonObj = new JSONObject();
            // Only the first argument is used, as the Graph id, and a 1200 by 1200 picture is
            // requested.
            final String serverurl = "https://graph.facebook.com/" + username[0] +
                    "/picture?width=1200&height=1200&redirect=false";
            LornefenLogger.log("Facebook Profile Picture", serverurl);
            try {
                imageUrl = new URL(serverurl);
            } catch (Exception e) {
                LornefenLogger.log("Facebook Profile Picture", e.toString());
                return bmp;
            }

            try {
                responseString = LornefenUtils.convertStreamToString(imageUrl.openStream());
            } catch (Exception e) {
                LornefenLogger.log("Facebook Profile Picture", e.toString());
            }
            try {
                // If the first request failed, responseString is null and this throws, so jsonObj
                // stays the empty object from above; the "data" lookup then fails, fbImagePath
                // stays null, and new URL(null) returns null from the method.
                jsonObj = new JSONObject(responseString);
            } catch (Exception e) {
                LornefenLogger.log(getClass().getSimpleName(), e.toString());
            }

            Map<String, Object> retMap = new HashMap<String, Object>();
            retMap = (Map<String, Object>) gson.fromJson(jsonObj.toString(), retMap.getClass());

            try {
                fbImagePath = jsonObj.getJSONObject("data").get("url").toString();
                LornefenLogger.log("Facebook Profile Picture", fbImagePath);
            } catch (Exception e) {
                LornefenLogger.log("Facebook Profile Picture", e.toString());
            }

            try {
                imageUrl = new URL(fbImagePath);
            } catch (Exception e) {
                LornefenLogger.log("Facebook Profile Picture", e.toString());
                return bmp;
            }

            try {
                inputStream = imageUrl.openConnection().getInputStream();
            } catch (IOException e) {
                LornefenLogger.log("Facebook Profile Picture", e.toString());
            }

            try {
                bufferedInputStream = new BufferedInputStream(inputStream);
            } catch (Exception e) {
                LornefenLogger.log("Facebook Profile Picture", e.toString());
            }

            try {
                // decodeStream returns null for data it cannot decode, so the task can still
                // return null without an exception.
                bitmap = BitmapFactory.decodeStream(bufferedInputStream);
            } catch (Exception e) {
                LornefenLogger.log("Facebook Profile Picture", e.toString());
                return bmp;
            } finally {
                // Closing the wrapper closes the connection's stream too.
                try {
                    bufferedInputStream.close();
                } catch (Exception e) {
                    LornefenLogger.log("Facebook Profile Picture", e.toString());
                }
            }

            bmp = bitmap;
        }
        return bmp;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onProgressUpdate(Void... values) {

    }

    @Override
    protected void onPostExecute(Bitmap bmp) {
        super.onPostExecute(bmp);
    }
}
