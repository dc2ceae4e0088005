// Stand-in for the Facebook Android SDK's com.facebook.GraphResponse: how one Graph request
// ended (its HTTP status, and an error message when it failed).
package com.facebook;

public class GraphResponse {

    private final int statusCode;
    private final String error;

    GraphResponse(int statusCode, String error) {
        this.statusCode = statusCode;
        this.error = error;
    }

    @Override
    public String toString() {
        return "GraphResponse{statusCode=" + statusCode
                + (error == null ? "" : ", error=" + error) + "}";
    }
}
