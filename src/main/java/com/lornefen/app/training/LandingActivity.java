package com.lornefen.app.training;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.lornefen.app.training.model.LornefenEvent;
import com.lornefen.app.training.model.LornefenModelNew;
import com.lornefen.app.training.utils.LornefenLogger;

import de.greenrobot.event.EventBus;

import java.util.Arrays;

/**
 * Screen for signed-out users: email sign-in, the start of email sign-up, and Facebook sign-in.
 */
public class LandingActivity extends AppCompatActivity {

    private static final String TAG = "LandingActivity";

    private LornefenModelNew mModel;
    private CallbackManager callbackManager;

    private EditText emailTxt;
    private EditText passwordTxt;
    private EditText firstNameTxt;
    private EditText lastNameTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);

        mModel = LornefenModelNew.getInstance(getApplicationContext());

        emailTxt = (EditText) findViewById(R.id.landing_email);
        passwordTxt = (EditText) findViewById(R.id.landing_password);
        firstNameTxt = (EditText) findViewById(R.id.landing_first_name);
        lastNameTxt = (EditText) findViewById(R.id.landing_last_name);

        Button loginBtn = (Button) findViewById(R.id.landing_login_btn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        Button signUpBtn = (Button) findViewById(R.id.landing_signup_btn);
        signUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                mModel.facebookGetUserInfo(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                LornefenLogger.log(TAG, "Facebook login cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                LornefenLogger.log(TAG, "Facebook login error: " + error.getMessage());
                showMessage(getString(R.string.facebook_reg_fail_msg));
            }
        });

        Button facebookBtn = (Button) findViewById(R.id.landing_facebook_btn);
        facebookBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().logInWithReadPermissions(LandingActivity.this,
                        Arrays.asList("public_profile", "email", "user_birthday"));
            }
        });
    }

    private void login() {
        String email = emailTxt.getText().toString().trim();
        String password = passwordTxt.getText().toString();
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            showMessage(getString(R.string.landing_login_fields_msg));
            return;
        }
        mModel.login(email, password);
    }

    private void signUp() {
        String email = emailTxt.getText().toString().trim();
        String password = passwordTxt.getText().toString();
        String firstName = firstNameTxt.getText().toString().trim();
        String lastName = lastNameTxt.getText().toString().trim();
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)
                || TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)) {
            showMessage(getString(R.string.landing_sign_up_fields_msg));
            return;
        }
        Intent intent = new Intent(this, RegisterEmail2Activity.class);
        intent.putExtra("email", email);
        intent.putExtra("password", password);
        intent.putExtra("first_name", firstName);
        intent.putExtra("last_name", lastName);
        startActivity(intent);
    }

    private void showMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void onEvent(LornefenEvent event) {
        if (event.eventName.equalsIgnoreCase("UserLoggedInSuccess")
                || event.eventName.equalsIgnoreCase("FacebookUserRegistrationLoginSuccess")) {
            if (mModel.isLoggedIn()) {
                LornefenCentralActivity.setCallingActivityToFinish(this);
                showMessage(getString(R.string.successful_login_starting_app));
                mModel.onAppStartStep1();
            }
        }
        if (event.eventName.equalsIgnoreCase("UserLoggedInFailure")) {
            showMessage(getString(R.string.landing_login_fail_msg));
        }
        if (event.eventName.equalsIgnoreCase("FacebookUserRegistrationLoginFailed")) {
            showMessage(getString(R.string.facebook_reg_fail_msg));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }
}
