/*
 * Fetches a Facebook profile picture on a background thread in two requests. It first asks the
 * Graph API for the picture's metadata as JSON, then reads the image URL from data.url, then
 * downloads that URL and decodes it into a Bitmap. Intermediate values are kept in instance
 * fields. Most failures are logged and the next step still runs. Null is returned when no user
 * name is given, a URL cannot be built, or decoding throws.
 */
package app.lornefen.com.lornefen.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.lornefen.app.training.utils.LornefenUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FacebookProfilePicture extends AsyncTask<String, Void, Bitmap> {

    private Exception exception = null;
    private Gson gson;
    private JSONObject jsonObj;
    private Bitmap bitmap = null;
    private URL imageUrl = null;
    private InputStream inputStream = null;
    private BufferedInputStream bufferedInputStream = null;
    private String responseString = null;
    private String fbImagePath = null;

    protected void onPreExecute() {
    }

    protected Bitmap doInBackground(String... username) {
        if (username.length > 0) {

            gson = new Gson();
            jsonObj = new JSONObject();
            // With redirect=false the endpoint answers with JSON describing the picture instead of
            // the image bytes. Only the first argument is used.
            String urlString = "https://graph.facebook.com/" + username[0] + "/picture?width=1200&height=1200&redirect=false";
            Logger.log("Facebook Profile Picture", urlString);

            try {
                imageUrl = new URL(urlString);
            } catch (Exception e) {
                Logger.log("Facebook Profile Picture", e.toString());
                return null;
            }

            try {
                // If this read fails, responseString stays null, so the parse below fails and is
                // logged.
                responseString = LornefenUtils.convertStreamToString(imageUrl.openStream());
            } catch (Exception e) {
                Logger.log("Facebook Profile Picture", e.toString());
            }

            try {
                // On a failed parse, jsonObj is still the empty object made above, so the data.url
                // lookup then throws and is logged.
                jsonObj = new JSONObject(responseString);
            } catch (Exception e) {
                Logger.log(this.getClass().getSimpleName(), e.toString());
            }

            Map<String,Object> map = new HashMap<String,Object>();
            map = (Map<String,Object>) gson.fromJson(jsonObj.toString(), map.getClass());

            try {
                fbImagePath = jsonObj.getJSONObject("data").get("url").toString();
                Logger.log("Facebook Profile Picture", fbImagePath);
            } catch (Exception e) {
                Logger.log("Facebook Profile Picture", e.toString());
            }

            try {
                // If data.url was never found, fbImagePath is still null, new URL throws, and the
                // task gives up with null.
                imageUrl = new URL(fbImagePath);
            } catch (Exception e) {
                Logger.log("Facebook Profile Picture", e.toString());
                return null;
            }

            try {
                inputStream = imageUrl.openConnection().getInputStream();
            } catch (IOException e) {
                Logger.log("Facebook Profile Picture", e.toString());
            }

            try {
                bufferedInputStream = new BufferedInputStream(inputStream);
            } catch (Exception e) {
                Logger.log("Facebook Profile Picture", e.toString());
            }

            try {
                // decodeStream returns null when the bytes are not an image, and that null is then
                // returned.
                bitmap = BitmapFactory.decodeStream(bufferedInputStream);
            } catch (Exception e) {
                Logger.log("Facebook Profile Picture", e.toString());
                return null;
            } finally {
                // Closing the wrapper closes the connection's stream too.
                try {
                    bufferedInputStream.close();
                } catch (Exception e) {
                    Logger.log("Facebook Profile Picture", e.toString());
                }
            }
            return bitmap;
        }
        // Reached only when no user name was passed.
        return null;
    }

    protected void onProgressUpdate(Void... progress) {
    }

    /**
     * Does nothing with the decoded bitmap beyond the superclass call.
     */
    protected void onPostExecute(Bitmap bmp) {
        super.onPostExecute(bmp);
    }
}
