// Stand-in for the Facebook Android SDK's com.facebook.FacebookCallback (login results).
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    /** Part of the interface callers implement; the stand-in reports a refusal through onError. */
    void onCancel();

    void onError(FacebookException error);
}
