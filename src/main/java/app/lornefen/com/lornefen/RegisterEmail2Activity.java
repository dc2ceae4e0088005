/*
 * Second step of email sign-up: collects gender and date of birth, derives a username, and submits
 * the full registration. Email, password and names arrive as intent extras in onCreate. The gender
 * buttons and the date picker callback fill in the other fields, and the submit handler checks
 * them before passing a single map to the model. The model's answer comes back later through
 * EventBus to onEvent. On success, onEvent asks for the user's profile and, once that arrives,
 * opens LornefenCentralActivity.
 */
package app.lornefen.com.lornefen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lornefen.app.training.LornefenCentralActivity;
import com.lornefen.app.training.R;
import com.lornefen.app.training.model.LornefenAnalytics;
import com.lornefen.app.training.model.LornefenEvent;
import app.lornefen.com.lornefen.model.LornefenModel;
import com.lornefen.app.training.utils.LornefenUtils;

import com.flurry.android.FlurryAgent;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.HashMap;

public class RegisterEmail2Activity extends Activity {
	// ---------------------------------------------
    // activity elements and data
    // ---------------------------------------------
    private String time_zone = "0";
    private String email;
    private String password;
    private String first_name;
    private String last_name;
    /**
     * Stays null until a date giving an age of 13 or more is picked; it is formatted as M/D/YYYY
     * with no zero padding.
     */
    private String birthdate;
    private String gender;
    /**
     * Set only together with birthdate, from the part of the email before the first '@'.
     */
    private String username;
 // date
    private TextView birthdayDisplayDate;
    private DatePicker dpResult;
    /**
     * Hold the date the picker dialog is built with; they start at today and are overwritten by
     * every pick, rejected ones included.
     */
    private int year;
    private int month;
    private int day;
    private LornefenAnalytics analytics;
    private LornefenModel model;
	/**
	 * The builder is reused for the under-age alert, and alertDialog is rebuilt from it each time
	 * that alert is shown.
	 */
	private AlertDialog.Builder alertDialogBuilder;
	private AlertDialog alertDialog;

    // ---------------------------------------------
   // date picker dialog id
    // ---------------------------------------------
   static final int DATE_DIALOG_ID = 999;

	// ---------------------------------------------
    // activity lifecycle
    // ---------------------------------------------	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_email2);
        this.model = LornefenModel.getInstance(getApplicationContext());
        this.analytics =  LornefenAnalytics.getInstance(getApplicationContext(),this.getApplication());
		analytics.trackScreen("Page View - Register Email 2");
		this.alertDialogBuilder = new AlertDialog.Builder(this);
		this.alertDialog = alertDialogBuilder.create();
		EventBus.getDefault().register(this);
		Intent intent = getIntent();
		this.email = intent.getStringExtra("email");
		this.password = intent.getStringExtra("password");
		this.first_name = intent.getStringExtra("first_name");
		this.last_name = intent.getStringExtra("last_name");
		this.birthdayDisplayDate = (TextView) this.findViewById(R.id.register_email2_dob_txt);

		// Get current date by calender
		final Calendar cal = Calendar.getInstance();
		// Until the user chooses a date, the picker opens on today's date.
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH);
		day = cal.get(Calendar.DAY_OF_MONTH);
		RelativeLayout btnChangeDate = (RelativeLayout) findViewById(R.id.register_email2_dob_layout);
		btnChangeDate.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			public void onClick(View v) {
				analytics.trackEvent("Select Date of Birth");
				// This uses the deprecated managed-dialog call; the Activity routes this id to
				// onCreateDialog.
				showDialog(DATE_DIALOG_ID);
			}
		});
		final ImageButton femaleBtn = (ImageButton) this.findViewById(R.id.register_email2_female_icon);
		final ImageButton maleBtn = (ImageButton) this.findViewById(R.id.register_email2_male_icon);
		maleBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each gender button swaps both backgrounds, so only the chosen icon looks
				// selected.
				gender = "male";
				analytics.trackEvent("Male Selected");
				femaleBtn.setBackgroundResource(R.drawable.reg_flow_female_icon);
				maleBtn.setBackgroundResource(R.drawable.reg_flow_male_icon_selected);
			}
		});
		femaleBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gender = "female";
				analytics.trackEvent("Female Selected");
				femaleBtn.setBackgroundResource(R.drawable.reg_flow_female_icon_selected);
				maleBtn.setBackgroundResource(R.drawable.reg_flow_male_icon);
			}
		});
		TextView submitTxt = (TextView) this.findViewById(R.id.register_email2_submit_txt);
		submitTxt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				analytics.trackEvent("Submit Register Email 2");
				// The checks run independently, so one tap can show several toasts; nothing is
				// sent unless all of them pass.
				Boolean proceed = true;
				if(TextUtils.isEmpty(gender)){
					proceed = false;
					Toast.makeText(getApplicationContext(), "Please select your gender", Toast.LENGTH_SHORT).show();
				}
				if(TextUtils.isEmpty(birthdate)){
					proceed = false;
					Toast.makeText(getApplicationContext(), "Please select your date of birth", Toast.LENGTH_SHORT).show();
				}
				// Because username is set with birthdate, this fails when no valid date was
				// picked, or when the email starts with '@' and the part before it is empty.
				if(TextUtils.isEmpty(username)){
					proceed = false;
					Toast.makeText(getApplicationContext(), "There was an error, please try again", Toast.LENGTH_SHORT).show();
				}
				if(proceed){
					HashMap<String, String> regHashMap = new HashMap<String, String>();
					regHashMap.put("email", email);
					regHashMap.put("password", password);
					regHashMap.put("first_name", first_name);
					regHashMap.put("last_name", last_name);
					regHashMap.put("birthday", birthdate);
					regHashMap.put("gender", gender);
					// This class never changes time_zone from "0".
					regHashMap.put("timezone", time_zone);
					regHashMap.put("username", username);
					regHashMap.put("platform", "android");
					// No result comes back from this call; it arrives later as a LornefenEvent in
					// onEvent.
					model.register(regHashMap);
				}
			  
		   }
		});
	}

    // ---------------------------------------------
	// event handling
	// ---------------------------------------------	
	public void onEvent(LornefenEvent event) {
		if (event.eventName.equalsIgnoreCase("UserRegisteredSuccess")) {
			// A registration-success event without a logged-in session is treated as the email
			// already being taken.
			if(model.isLoggedIn()){
				HashMap<String, String> properties = new HashMap<String, String>();
				properties.put("Sign Up Method", "Email");
				analytics.trackEventWithProperties("Sign Up", properties, false);
				// The profile fetch must finish before leaving; GetMeSuccess below opens
				// LornefenCentralActivity.
				model.getMe();
			}else{
				Toast.makeText(getApplicationContext(), "Email address already registered", Toast.LENGTH_LONG).show();
			}
		}
		// The event name is the only thing checked, so any GetMeSuccess received while this screen
		// is registered opens the central screen.
		if(event.eventName.equalsIgnoreCase("GetMeSuccess")){
        	Intent intent = new Intent(this, LornefenCentralActivity.class);
        	startActivity(intent);
		}
	}
    

    // ---------------------------------------------
    // flurry session
    @Override
	protected void onStart() {
		super.onStart();
		// The Flurry session opened here is closed in onStop, so it covers the time the screen is
		// visible.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	// Registered from onCreate to here, so a finished screen no longer handles results.
	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

    // ---------------------------------------------
    // interactions - date picker
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG_ID:
			// Built from the current year, month and day fields; any other id returns null and no
			// dialog is shown.
			DatePickerDialog temp = new DatePickerDialog(this,
					datePickerListener, year, month, day);
			temp.setTitle("Select your date of birth");
			return temp;
		}
		return null;
	}

	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
		// called when a date is chosen in the dialog
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;

			// Example: a date 12 years ago gives age 12, so the alert is shown and birthdate and
			// username keep their earlier values, even though year, month and day already hold the
			// rejected date.
			int age = LornefenUtils.getAge(year, month, day);
			if (age < 13) {
				alertDialogBuilder.setTitle("Registration Error");
				alertDialogBuilder.setMessage("You need to be at least 13 years old to register.");
				alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				});
				alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			} else {
				StringBuilder bday = new StringBuilder()
				// Month is 0 based, just add 1
				.append(month + 1).append("/").append(day).append("/")
				.append(year).append("");
				birthdayDisplayDate.setText(bday.toString());
				birthdate = bday.toString();
				String[] emailSplitter = email.split("@");
				username = emailSplitter[0];
			}
		}
	};
	
	
}
