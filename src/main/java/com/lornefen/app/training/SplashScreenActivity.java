/*
 * Entry screen that initialises the Facebook, crash-reporting and push SDKs, then decides where
 * the app goes. On start, a Branch session is opened, and its referring parameters path, id and
 * challengeId are copied into the model cache as startPathMain, startPathId1 and startPathId2,
 * which later screens such as the shop read. Push notification extras with the same keys are
 * copied there on resume and on each new intent. Once Branch answers, a logged-in user goes on
 * through the model, and anyone else goes to LandingActivity.
 */
package com.lornefen.app.training;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.localytics.android.Localytics;
import com.lornefen.app.training.model.LornefenModelNew;
import com.lornefen.app.training.utils.LornefenLogger;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.fabric.sdk.android.Fabric;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends Activity {

    private static final String TAG = "SplashScreenActivity";

    /**
     * Set inside the Branch callback, not in onCreate.
     */
    LornefenModelNew model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_splash);
        Fabric.with(this, new Crashlytics());
        // The push sender id is picked per build: the dev resource when DEV_MODE is true, the prod
        // one otherwise.
        if (BuildConfig.DEV_MODE) {
            Localytics.registerPush(getString(R.string.google_cloud_messaging_sender_id_dev));
        } else {
            Localytics.registerPush(getString(R.string.google_cloud_messaging_sender_id_prod));
        }
        // Started after push registration is requested; the service only logs the registration id
        // it reads.
        startService(new Intent(this, RegistrationIntentService.class));
    }

    @Override
    public void onStart() {
        super.onStart();

        Branch branch = Branch.getInstance();
        // Routing happens only inside this callback, so the screen stays up until Branch answers,
        // with or without an error. The intent's data URI is passed as the link to resolve.
        branch.initSession(
                new Branch.BranchReferralInitListener() {
                    @Override
                    public void onInitFinished(JSONObject referringParams, BranchError error) {
                        // On a Branch error, or when a key is missing, the value stays empty.
                        String path = "";
                        String id1 = "";
                        String id2 = "";

                        if (error == null) {
                            LornefenLogger.log(TAG, "Branch: init onStart OK");
                            // Each key is read in its own try, because getString throws
                            // JSONException for a missing key; a missing key then leaves only that
                            // value empty.
                            try {
                                path = Branch.getInstance().getLatestReferringParams().getString("path");
                            } catch (JSONException e) {
                                LornefenLogger.log(TAG, "Branch: no path parameter");
                            }

                            try {
                                id1 = Branch.getInstance().getLatestReferringParams().getString("id");
                            } catch (JSONException e) {
                                LornefenLogger.log(TAG, "Branch: no id parameter");
                            }

                            try {
                                id2 = Branch.getInstance().getLatestReferringParams().getString("challengeId");
                            } catch (JSONException e) {
                                LornefenLogger.log(TAG, "Branch: no challenge id parameter");
                            }

                            LornefenLogger.log(TAG, "path=" + path);
                            LornefenLogger.log(TAG, "id1=" + id1);
                            LornefenLogger.log(TAG, "id2=" + id2);

                        } else {
                            LornefenLogger.log(TAG, "Branch: init fail (onStart): " + error.getMessage());
                        }

                        model = LornefenModelNew.getInstance(getApplicationContext());

                        // A cache field is filled only while it is still empty, so a value already
                        // set, for example by a push open, wins over the Branch one. Example: an
                        // empty cache id and a Branch id "42" give startPathId1 "42".
                        if (model.mModelCache.startPathMain.equalsIgnoreCase("")) {
                            model.mModelCache.startPathMain = path;
                        }

                        if (model.mModelCache.startPathId1.equalsIgnoreCase("")) {
                            model.mModelCache.startPathId1 = id1;
                        }

                        if (model.mModelCache.startPathId2.equalsIgnoreCase("")) {
                            model.mModelCache.startPathId2 = id2;
                        }

                        // Logged-in users continue through the model; others get LandingActivity
                        // as the root of a fresh task, which removes this screen from the back
                        // stack.
                        if (model.isLoggedIn()) {
                            model.onAppStartStep1();
                        } else {
                            Intent intent = new Intent(getApplication(), LandingActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    }
                },
                this.getIntent().getData(),
                this
        );
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the launching intent's extras are applied again each time the
        // screen comes back.
        final Intent afterSplash = getIntent();

        // Check if app was opened directly via push
        Localytics.handlePushNotificationOpened(afterSplash);

        handlePushNotificationOpen(afterSplash);
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        // Replacing the stored intent lets getIntent, and so the onResume that follows, see the
        // new one; its extras are then applied a second time with the same values.
        setIntent(newIntent);

        // Check if app was opened directly via push
        Localytics.handlePushNotificationOpened(newIntent);

        handlePushNotificationOpen(newIntent);
    }

    private void handlePushNotificationOpen(Intent intent) {
        // Needs both an intent and extras. Unlike the Branch callback, each key present with a
        // non-null value overwrites its cache field, whatever that held.
        if ((intent != null) && (intent.getExtras() != null)) {
            LornefenModelNew model = LornefenModelNew.getInstance(getApplicationContext());

            String path = "";
            String id1 = "";
            String id2 = "";

            Bundle data = intent.getExtras();
            if (data.containsKey("path") && (data.getString("path") != null)) {
                path = data.getString("path");
                LornefenLogger.log(TAG, "push path = " + path);
                model.mModelCache.startPathMain = path;
            }

            if (data.containsKey("id") && (data.getString("id") != null)) {
                id1 = data.getString("id");
                LornefenLogger.log(TAG, "push id = " + id1);
                model.mModelCache.startPathId1 = id1;
            }

            if (data.containsKey("challengeId") && (data.getString("challengeId") != null)) {
                id2 = data.getString("challengeId");
                LornefenLogger.log(TAG, "push challengeId = " + id2);
                model.mModelCache.startPathId2 = id2;
            }
        }
    }

}
