// Stand-in for the Facebook Android SDK's com.facebook.CallbackManager and its Factory.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /**
     * The stand-in's login answers without another activity, so no result is ever its own:
     * always false.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
