// Stand-in for the Facebook Android SDK's com.facebook.AccessToken: a token string and a user id.
package com.facebook;

public class AccessToken {

    private final String token;
    private final String userId;

    /**
     * Stand-in constructor: tests and runs build the token they hand to
     * LoginManager.setNextLoginResult with it.
     */
    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "AccessToken{userId=" + userId + "}";
    }
}
