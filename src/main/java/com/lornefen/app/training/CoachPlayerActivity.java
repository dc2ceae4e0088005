/*
 * Shows a choice between coach and player after sign-up, stores that choice in the shared model
 * cache and sends it to analytics, then builds the registration request from the launching
 * Intent's extras and passes it to the model. A facebook_id extra selects Facebook registration;
 * without it, the assembled map goes to register. Results arrive as LornefenEvent objects on the
 * default EventBus. This activity listens for them only between onStart and onStop. On success it
 * starts the app, and on failure it returns to the landing screen.
 */
package com.lornefen.app.training;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lornefen.app.training.model.LornefenAnalytics;
import com.lornefen.app.training.model.LornefenEvent;
import com.lornefen.app.training.model.LornefenModelNew;
import com.lornefen.app.training.utils.LornefenLogger;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

public class CoachPlayerActivity extends Activity {
    private final static String   TAG                 = "CoachPlayerActivity";

  /**
   * These fields are refilled from Intent extras each time registerUser runs, and that same call
   * uses them to build the request map.
   */
  private String first_name;
  private String last_name;
  private String email;
  private String username;
  private String gender;
  private String birthdate;
  private String timezone;
  private String password;
  private String facebook_id;
  private String access_token;
    private String platform;
    /**
     * The isCoach flag in this model's cache is written by the button handlers and read back in
     * registerUser to produce the is_coach value.
     */
    LornefenModelNew mModel;
    LornefenAnalytics analytics;

    // ---------------------------------------------------------------------------------------------
    // Activity Methods
    // ---------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coach_player);

        // Both singletons are obtained with the application context rather than this activity.
        mModel = LornefenModelNew.getInstance(getApplicationContext());
        analytics = LornefenAnalytics.getInstance(getApplicationContext(), getApplication());
        analytics.trackScreen("Lornefen User Type");

        Button coachBtn = (Button) findViewById(R.id.coach_btn);
        coachBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCoach();
            }
        });
        Button playerBtn = (Button) findViewById(R.id.player_btn);
        playerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPlayer();
            }
        });
    }

    private void setCoach() {
        // isCoach must be set before registerUser is called, because registerUser reads it to
        // choose between "1" and "0".
        mModel.mModelCache.isCoach = true;
        HashMap<String, String> properties = new HashMap<String, String>();
        properties.put("User Type", "Coach");
        analytics.trackEventWithProperties("Lornefen User Type", properties, true);
        registerUser();
    }

    private void setPlayer() {
        mModel.mModelCache.isCoach = false;
        HashMap<String, String> properties = new HashMap<String, String>();
        properties.put("User Type", "Player");
        analytics.trackEventWithProperties("Lornefen User Type", properties, true);
        registerUser();
    }

    private void registerUser() {
        LornefenLogger.log(TAG, "registerUser!!!!!!");
        // The registration details come from the Intent that started this activity; this screen
        // only adds the user type.
        Intent intent = getIntent();
        //Are we doing FB's reg
        this.facebook_id = intent.getStringExtra("facebook_id");
        boolean isFacebookReg = false;
        // Any non-null facebook_id, even an empty one, selects the Facebook path, which then reads
        // access_token instead of password.
        if (this.facebook_id != null) {
            isFacebookReg = true;
        }
        //Get appropriate reg params
        if (isFacebookReg) {
            this.access_token = intent.getStringExtra("access_token");
        } else {
            this.password = intent.getStringExtra("password");
        }
        first_name = intent.getStringExtra("first_name");
        last_name = intent.getStringExtra("last_name");
        email = intent.getStringExtra("email");
        birthdate = intent.getStringExtra("birthday");
        gender = intent.getStringExtra("gender");
        // Timezone is carried as an int and turned into text, so an extra of -5 becomes "-5" and a
        // missing extra becomes "0".
        timezone = String.valueOf(intent.getIntExtra("timezone", 0));
        username = intent.getStringExtra("username");
        platform = intent.getStringExtra("platform");

        // A missing string extra is still put under its key, with a null value.
        HashMap regHashMap = new HashMap();
        regHashMap.put("email", email);
        regHashMap.put("first_name", first_name);
        regHashMap.put("last_name", last_name);
        regHashMap.put("birthday", birthdate);
        regHashMap.put("gender", gender);
        regHashMap.put("timezone", timezone);
        regHashMap.put("username", username);
        regHashMap.put("platform", platform);

        // Only one kind of credential goes into the map: either facebook_id with access_token, or
        // password.
        if (isFacebookReg) {
            regHashMap.put("facebook_id", facebook_id);
            regHashMap.put("access_token", access_token);
        } else {
            regHashMap.put("password", password);
        }
        // The flag is sent as the string "1" for coach and "0" for player.
        String is_coach = "0";
        if (mModel.mModelCache.isCoach) {
            is_coach = "1";
        }
        regHashMap.put("is_coach", is_coach);

        // only the keys are logged so credentials stay out of the log
        LornefenLogger.log(TAG, regHashMap.keySet().toString());

        // toast
        LayoutInflater inflater = getLayoutInflater();
        // The confirmation toast uses a custom layout, is centred, and is shown before the request
        // is started.
        View layout = inflater.inflate(R.layout.reps_selected_toast,
                (ViewGroup) findViewById(R.id.reps_toast_layout_root));
        TextView text = (TextView) layout.findViewById(R.id.reps_toast_confirmation_text);
        text.setText(getString(R.string.register_and_start_app));

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();

        // The map is passed only on the email path; facebookRegistration is called with no
        // arguments.
        if (isFacebookReg) {
            LornefenLogger.log(TAG, "FB reg!");
            mModel.facebookRegistration();
        } else {
            LornefenLogger.log(TAG, "email reg!");
            mModel.register(regHashMap);
        }
    }

    // -------------------------------------------------------------------------------------------
    // Events
    // -------------------------------------------------------------------------------------------
    public void onEvent(LornefenEvent event) {
        // Event names are matched case-insensitively. Each matching branch cancels further
        // delivery so that other subscribers do not also act on the result.
        if (event.eventName.equalsIgnoreCase("FacebookUserRegistrationLoginSuccess")) {
            EventBus.getDefault().cancelEventDelivery(event);
            // If the model does not report a logged-in user, the success event is still consumed,
            // but nothing else happens.
            if (mModel.isLoggedIn()) {
                // This activity is handed to LornefenCentralActivity before onAppStartStep1 begins
                // the app start sequence.
                LornefenCentralActivity.setCallingActivityToFinish(this);
                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.reps_selected_toast,
                        (ViewGroup) findViewById(R.id.reps_toast_layout_root));
                TextView text = (TextView) layout.findViewById(R.id.reps_toast_confirmation_text);
                text.setText(getString(R.string.successful_login_starting_app));

                Toast toast = new Toast(getApplicationContext());
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(layout);
                toast.show();
                mModel.onAppStartStep1();
            }
        }
        // These checks are separate if statements rather than else-if. Because the names differ,
        // at most one of them matches a given event.
        if (event.eventName.equalsIgnoreCase("FacebookUserRegistrationLoginFailed")) {
            EventBus.getDefault().cancelEventDelivery(event);
            LornefenLogger.log(TAG, " >> FacebookUserRegistrationLoginFailed - Registration failed for some reason....");

            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.reps_selected_toast,
                    (ViewGroup) findViewById(R.id.reps_toast_layout_root));
            TextView text = (TextView) layout.findViewById(R.id.reps_toast_confirmation_text);
            text.setText(getString(R.string.facebook_reg_fail_msg));

            Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
            LornefenLogger.log(TAG, "FacebookUserRegistrationLoginFailed (reg)");

            // LandingActivity is started without finishing this activity, so this screen stays on
            // the back stack.
            Intent intent = new Intent(this, LandingActivity.class);
            startActivity(intent);
        }

        // Records that the sign-up came through Facebook, as its own analytics event.
        if (event.eventName.equalsIgnoreCase("FacebookUserRegisterTrack")) {
            EventBus.getDefault().cancelEventDelivery(event);
            HashMap<String, String> properties = new HashMap<String, String>();
            properties.put("Sign Up Method", "Facebook");
            analytics.trackEventWithProperties("Sign Up", properties, false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The isRegistered check keeps the subscriber from being registered twice when onStart
        // runs again after a restart.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        // Unregistering here means any result posted while the activity is stopped is not
        // delivered to it.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
