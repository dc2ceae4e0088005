// Stand-in for the Shopify Buy SDK's com.shopify.buy.dataprovider.BuyClient (product pages only):
// it asks https://<shop domain>/products.json for a page of products over HTTPS.
package com.shopify.buy.dataprovider;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.shopify.buy.model.Product;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Fetches product pages itself with a plain HttpURLConnection on a new thread instead of through
 * the SDK's Retrofit client, then builds the Retrofit Callback arguments, Response and
 * RetrofitError by hand and delivers them on the main thread.
 */
public class BuyClient {

    private static final String TAG = "BuyClient(stub)";

    private final String shopDomain;
    /**
     * The API key, channel id and application name are only stored: no request here sends them, so
     * the shop's public products.json answers without any authorization.
     */
    private final String apiKey;
    private final String channelId;
    private final String applicationName;

    BuyClient(String shopDomain, String apiKey, String channelId, String applicationName) {
        this.shopDomain = shopDomain;
        this.apiKey = apiKey;
        this.channelId = channelId;
        this.applicationName = applicationName;
    }

    public String getShopDomain() {
        return shopDomain;
    }

    /**
     * GET https://SHOP/products.json?page=PAGE on a background thread, answered on the main
     * thread: success with the page's products (in the answer's order), or failure with a
     * network, HTTP or unexpected (unreadable JSON) RetrofitError.
     */
    public void getProductPage(final int page, final Callback<List<Product>> callback) {
        final String url = "https://" + shopDomain + "/products.json?page=" + page;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Product> products = null;
                Response response = null;
                RetrofitError error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.setRequestProperty("Accept", "application/json");
                    try {
                        int status = connection.getResponseCode();
                        boolean ok = status >= 200 && status < 300;
                        InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
                        byte[] body = in == null ? new byte[0] : readAll(in);
                        response = new Response(url, status, connection.getResponseMessage(),
                                Collections.<Header>emptyList(),
                                new TypedByteArray("application/json", body));
                        if (ok) {
                            // A 2xx body that is not JSON fails as an unexpected error, while a
                            // 2xx body with no "products" succeeds with an empty list.
                            ProductsPage parsed = new Gson().fromJson(new String(body, "UTF-8"), ProductsPage.class);
                            products = new ArrayList<Product>();
                            if (parsed != null && parsed.products != null) {
                                products.addAll(parsed.products);
                            }
                        } else {
                            error = RetrofitError.httpError(url, response, null, null);
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    error = RetrofitError.networkError(url, e);
                } catch (JsonParseException e) {
                    error = RetrofitError.unexpectedError(url, e);
                }
                if (error != null) {
                    Log.w(TAG, "getProductPage " + page + " failed: " + error.getMessage());
                }
                final List<Product> result = products;
                final Response finalResponse = response;
                final RetrofitError finalError = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalError == null) {
                            callback.success(result, finalResponse);
                        } else {
                            callback.failure(finalError);
                        }
                    }
                });
            }
        }, "BuyClient-products").start();
    }

    /**
     * The body the failed request got back, or the error's message when it got none. Never null.
     */
    public static String getErrorBody(RetrofitError error) {
        if (error == null) {
            return "";
        }
        Response response = error.getResponse();
        if (response != null && response.getBody() != null) {
            try {
                return new String(readAll(response.getBody().in()), "UTF-8");
            } catch (IOException e) {
                // falls back to the message below
            }
        }
        return error.getMessage() != null ? error.getMessage() : error.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** The products.json answer: {"products": [...]}. */
    private static class ProductsPage {
        List<Product> products;
    }
}
