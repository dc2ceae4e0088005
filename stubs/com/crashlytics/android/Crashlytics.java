// Stand-in for Fabric's com.crashlytics.android.Crashlytics kit; it reports nothing anywhere.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }
}
