/*
 * Second step of e-mail sign-up. It takes the e-mail, password and names passed in by the previous
 * screen. The user picks a gender with two icon buttons and a date of birth through a date-picker
 * dialog. On submit, all of it goes to CoachPlayerActivity, together with a username and fixed
 * timezone and platform values. Only the date-picker callback fills birthdate and username, so
 * submit passes only after a date at least 13 years back is picked. Meanwhile the activity listens
 * on the default EventBus for registration success or failure events for as long as it exists.
 */
package com.lornefen.app.training;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lornefen.app.training.model.LornefenAnalytics;
import com.lornefen.app.training.model.LornefenEvent;
import com.lornefen.app.training.model.LornefenModelNew;
import com.lornefen.app.training.utils.LornefenUtils;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.HashMap;

public class RegisterEmail2Activity extends Activity {

    private static final String TAG = "RegisterEmail2Activity";

    /**
     * Sent to the next screen as the timezone extra; nothing in this class changes it, so it is
     * always "0" here.
     */
    private String time_zone = "0";

    private LornefenModelNew mModel;

    private AlertDialog alertDialog;
    /**
     * Shared builder for the under-age warning; each rejected date sets the same title, message
     * and button again before it shows a new dialog from it.
     */
    private AlertDialog.Builder alertDialogBuilder;

    /**
     * Copied from the launching intent in onCreate; each of the four is null if its extra was not
     * supplied.
     */
    private String email;
    private String password;
    private String first_name;
    private String last_name;
    /**
     * Gender stays null until an icon is tapped; birthdate and username stay null until an
     * accepted date is picked. The submit handler checks them in that order.
     */
    private String birthdate;
    private String gender;
    private String username;

    private LornefenAnalytics analytics;

    private TextView birthdayDisplayDate;
    private DatePicker dpResult;

    /**
     * Start at today's date and then hold the last date picked, even one rejected for age; month
     * is zero-based as in Calendar.
     */
    private int year;
    private int month;
    private int day;

    /**
     * Id passed to showDialog and matched in onCreateDialog to build the date picker.
     */
    static final int DATE_DIALOG_ID = 999;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_email2);

        // Both come from getInstance; analytics must be set before any click handler below can
        // fire, since each of them uses it.
        mModel = LornefenModelNew.getInstance(getApplicationContext());
        analytics = LornefenAnalytics.getInstance(this.getApplicationContext(),
                this.getApplication());

        alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialog = alertDialogBuilder.create();

        // Registered from here until onDestroy, so events are received only between those two
        // calls.
        EventBus.getDefault().register(this);

        Intent intent = getIntent();

        email = intent.getStringExtra("email");
        password = intent.getStringExtra("password");
        first_name = intent.getStringExtra("first_name");
        last_name = intent.getStringExtra("last_name");

        birthdayDisplayDate = (TextView) findViewById(R.id.register_email2_dob_txt);
        // Seeds the picker so it opens on today's date.
        final Calendar cal = Calendar.getInstance();
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);

        RelativeLayout btnChangeDate = (RelativeLayout) findViewById(R.id.register_email2_dob_layout);
        btnChangeDate.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                 // Managed dialog: the activity builds it once
                                                 // through onCreateDialog and reuses it on later
                                                 // taps.
                                                 showDialog(DATE_DIALOG_ID);
                                             }

                                         }
        );

        final ImageButton femaleBtn = (ImageButton) this.findViewById(R.id.register_email2_female_icon);
        final ImageButton maleBtn = (ImageButton) this.findViewById(R.id.register_email2_male_icon);

        maleBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each tap records the choice and an analytics event, even when the same icon is
                // tapped again; the two backgrounds are swapped so only the chosen icon shows its
                // selected image.
                gender = "male";
                HashMap<String, String> properties = new HashMap<String, String>();
                properties.put("User Gender", "male");
                analytics.trackEventWithProperties("Lornefen User Gender", properties, true);
                femaleBtn.setBackgroundResource(R.drawable.reg_flow_female_icon);
                maleBtn.setBackgroundResource(R.drawable.reg_flow_male_icon_selected);
                femaleBtn.invalidate();
                maleBtn.invalidate();
            }
        });

        femaleBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same as the male handler, with the roles of the two icons reversed.
                gender = "female";
                HashMap<String, String> properties = new HashMap<String, String>();
                properties.put("User Gender", "female");
                analytics.trackEventWithProperties("Lornefen User Gender", properties, true);
                femaleBtn.setBackgroundResource(R.drawable.reg_flow_female_icon_selected);
                maleBtn.setBackgroundResource(R.drawable.reg_flow_male_icon);
                femaleBtn.invalidate();
                maleBtn.invalidate();
            }
        });

        TextView submitTxt = (TextView) this.findViewById(R.id.register_email2_submit_txt);
        submitTxt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tracked on every tap, whether or not validation passes.
                analytics.trackScreen("Submit Register Email 2");
                // Only the first missing value is reported. Username is filled whenever birthdate
                // is, so it is empty here only when the e-mail starts with @.
                if (TextUtils.isEmpty(gender)) {
                    Toast.makeText(getApplicationContext(), "Please select your gender", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(birthdate)) {
                    Toast.makeText(getApplicationContext(), "Please select your date of birth", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(username)) {
                    Toast.makeText(getApplicationContext(), "There was an error, please try again", Toast.LENGTH_SHORT).show();
                } else {
                    proceedToNextStep();
                }
            }
        });

        TextView mBackText = (TextView) this.findViewById(R.id.register_email2_register_email_back_txt);
        mBackText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                goBack();
            }
        });
    }

    /**
     * Passes the collected values on; birthdate goes under the key "birthday". This screen is not
     * finished here, so it stays behind the next one and keeps receiving events.
     */
    public void proceedToNextStep() {
        Intent intent = new Intent(this, CoachPlayerActivity.class);
        intent.putExtra("email", email);
        intent.putExtra("password", password);
        intent.putExtra("first_name", first_name);
        intent.putExtra("last_name", last_name);
        intent.putExtra("birthday", birthdate);
        intent.putExtra("gender", gender);
        intent.putExtra("timezone", time_zone);
        intent.putExtra("username", username);
        intent.putExtra("platform", "android");
        startActivity(intent);
    }

    /**
     * Called by EventBus for each posted LornefenEvent; the name is compared ignoring case, and a
     * matching event is cancelled so later subscribers do not receive it.
     */
    public void onEvent(LornefenEvent event) {

        if (event.eventName.equalsIgnoreCase("UserRegisteredSuccess")) {
            EventBus.getDefault().cancelEventDelivery(event);

            HashMap<String, String> properties = new HashMap<String, String>();
            properties.put("Sign Up Method", "Email");
            // Sign-up is tracked before the login check, so it is recorded in both branches below.
            analytics.trackEventWithProperties("Sign up", properties, false);

            // With a logged-in user, this activity is handed to LornefenCentralActivity and the
            // model's onAppStartStep1 runs; a success event without a login is reported as an
            // address already registered.
            if (mModel.isLoggedIn()) {
                LornefenCentralActivity.setCallingActivityToFinish(this);
                mModel.onAppStartStep1();
            } else {
                Toast.makeText(getApplicationContext(), "Email address already registered", Toast.LENGTH_LONG).show();
            }
        }

        if (event.eventName.equalsIgnoreCase("UserRegisteredFailure")) {
            EventBus.getDefault().cancelEventDelivery(event);

            // The failure text is read from the event's data map under "data" and shown in a
            // centered custom toast built from the reps_selected_toast layout.
            String message = (String) event.data.get("data");
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.reps_selected_toast,
                    (ViewGroup) findViewById(R.id.reps_toast_layout_root));

            TextView text = (TextView) layout.findViewById(R.id.reps_toast_confirmation_text);
            text.setText(message);

            Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Counted on every resume, including a return from the next screen.
        analytics.trackEvent("Register Email 2 View");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Registered from onCreate to here, so results still reach this screen while the coach or
     * player choice is in front, and a finished screen no longer handles them.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only DATE_DIALOG_ID gets a dialog; any other id returns null.
        switch (id) {
            case DATE_DIALOG_ID:
                DatePickerDialog.OnDateSetListener mDateSetListener =
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                // Acts only while the picker view is on screen; calls made
                                // otherwise change nothing.
                                if (view.isShown()) {
                                    RegisterEmail2Activity.this.year = year;
                                    RegisterEmail2Activity.this.month = monthOfYear;
                                    RegisterEmail2Activity.this.day = dayOfMonth;

                                    int age = LornefenUtils.getAge(RegisterEmail2Activity.this.year, RegisterEmail2Activity.this.month, RegisterEmail2Activity.this.day);

                                    // Under 13 the year, month and day fields already hold the new
                                    // date, but birthdate and username keep their old values, so a
                                    // date accepted earlier still counts for submit.
                                    if (age < 13) {
                                        alertDialogBuilder.setTitle("Registration Error");
                                        alertDialogBuilder.setMessage("You need to be at least 13 years old to register.");

                                        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });

                                        alertDialogBuilder.show();

                                    } else {
                                        // Month is zero-based, so one is added: picking 5 March
                                        // 2001 arrives as monthOfYear 2 and is stored as
                                        // "3/5/2001".
                                        StringBuilder bday = new StringBuilder()
                                                .append(RegisterEmail2Activity.this.month + 1).append("/")
                                                .append(RegisterEmail2Activity.this.day).append("/")
                                                .append(RegisterEmail2Activity.this.year).append("");

                                        birthdayDisplayDate.setText(bday.toString());
                                        birthdate = bday.toString();

                                        // The username defaults to the local part of the e-mail address
                                        String[] emailSplitter = email.split("@");
                                        // Index 0 holds the text before the first @, or the whole
                                        // string when it has none.
                                        username = emailSplitter[0];
                                    }
                                }
                            }
                        };

                // Opens on the stored year, month and day, which start at today.
                DatePickerDialog dpDialog =
                        new DatePickerDialog(this, mDateSetListener, year, month, day);
                dpDialog.setTitle("Select your date of birth");

                return dpDialog;
        }

        return null;
    }

    private void goBack() {
        // Closes this step without a result; unregistering from EventBus follows in onDestroy.
        finish();
    }

}
