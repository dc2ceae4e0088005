// Stand-in for the Facebook Android SDK's com.facebook.login.LoginManager. It signs in no account
// by itself: a login succeeds only with a token the test or run supplies (see setNextLoginResult).
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {

    private static final String TAG = "LoginManager(stub)";

    /** Run hook: system properties read when no test has called setNextLoginResult. */
    public static final String TOKEN_PROPERTY = "stub.facebook.token";
    public static final String USER_ID_PROPERTY = "stub.facebook.userId";

    private static LoginManager instance;

    private static volatile boolean nextLoginResultSet = false;
    private static volatile AccessToken nextLoginResult = null;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * STAND-IN ONLY (test/run hook, not part of the SDK): the token every later
     * logInWithReadPermissions hands out, until set again. null means the login is refused.
     * Before any call, the token comes from the system property stub.facebook.token (user id
     * from stub.facebook.userId); with neither, logins are refused.
     */
    public static void setNextLoginResult(AccessToken token) {
        nextLoginResult = token;
        nextLoginResultSet = true;
    }

    public void registerCallback(CallbackManager callbackManager,
                                 FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Answers on the main thread through the registered callback: onSuccess with the supplied
     * token, or onError when none was supplied.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final AccessToken token = suppliedToken();
        Log.d(TAG, "logInWithReadPermissions " + permissions + " -> "
                + (token == null ? "refused" : token));
        final FacebookCallback<LoginResult> target = callback;
        if (target == null) {
            Log.w(TAG, "no callback registered");
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (token != null) {
                    target.onSuccess(new LoginResult(token));
                } else {
                    target.onError(new FacebookException("Facebook login refused: no account was supplied"));
                }
            }
        });
    }

    public void logOut() {
        Log.d(TAG, "logOut");
    }

    private static AccessToken suppliedToken() {
        if (nextLoginResultSet) {
            return nextLoginResult;
        }
        String token = System.getProperty(TOKEN_PROPERTY);
        if (token == null || token.isEmpty()) {
            return null;
        }
        return new AccessToken(token, System.getProperty(USER_ID_PROPERTY));
    }
}
