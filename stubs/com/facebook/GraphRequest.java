// Stand-in for the Facebook Android SDK's com.facebook.GraphRequest (the "me" request only):
// it asks https://graph.facebook.com/me for the given token, which the stub server answers.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class GraphRequest {

    private static final String TAG = "GraphRequest(stub)";
    /**
     * The real SDK puts a Graph API version in the path before me; this stub always requests the
     * unversioned path.
     */
    private static final String ME_URL = "https://graph.facebook.com/me";

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken,
                                            GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * GET https://graph.facebook.com/me?access_token=TOKEN[&fields=FIELDS] on a background
     * thread. The callback runs on the main thread: with the answer's JSON object, or with a
     * null object when the request, its HTTP status or its JSON failed.
     */
    public void executeAsync() {
        // Unlike the SDK's executeAsync, which returns a GraphRequestAsyncTask, this one returns
        // nothing and runs on a plain new thread, so callers get no handle to wait on or cancel.
        final String url = buildUrl();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject object = null;
                int status = -1;
                String error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    try {
                        status = connection.getResponseCode();
                        if (status >= 200 && status < 300) {
                            object = new JSONObject(readAll(connection.getInputStream()));
                        } else {
                            InputStream errorStream = connection.getErrorStream();
                            error = "HTTP " + status
                                    + (errorStream == null ? "" : ": " + readAll(errorStream));
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    error = e.toString();
                } catch (JSONException e) {
                    error = e.toString();
                }
                if (error != null) {
                    Log.w(TAG, "me request failed: " + error);
                }
                final JSONObject result = object;
                // The real GraphResponse carries a FacebookRequestError and the raw JSON; this one
                // holds only the status, -1 when no connection answered, and an error string.
                final GraphResponse response = new GraphResponse(status, error);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onCompleted(result, response);
                        }
                    }
                });
            }
        }, "GraphRequest-me").start();
    }

    private String buildUrl() {
        StringBuilder url = new StringBuilder(ME_URL);
        url.append("?access_token=").append(encode(accessToken == null ? "" : accessToken.getToken()));
        String fields = parameters == null ? null : parameters.getString("fields");
        if (fields != null) {
            url.append("&fields=").append(encode(fields));
        }
        return url.toString();
    }

    private static String encode(String value) {
        try {
            // %20 rather than '+' for spaces, so any query decoder reads them back the same way.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
