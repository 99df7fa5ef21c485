package com.tordavan.angellive;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher and landing screen: log in, sign up, or read the privacy policy. With a stored
 * login it goes on as a login would, to the welcome banner, and closes.
 */
public class LaunchActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = LaunchActivity.class.getSimpleName();

    public static Intent newStartIntent(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, LaunchActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Settings.isLoggedIn(this)) {
            Logger.d(TAG, "stored login, go on");
            PromoteActivity.startActivity(this);
            finish();
            return;
        }

        setContentView(R.layout.activity_launch);
        findViewById(R.id.btnLogin).setOnClickListener(this);
        findViewById(R.id.btnSignUp).setOnClickListener(this);
        findViewById(R.id.btnPrivacy).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLogin:
                // LoginActivity is left as the task root; its Back brings this screen again.
                LoginActivity.startActivity(this);
                finish();
                break;
            case R.id.btnSignUp:
                // Kept open below the sign-up wizard, so Back from its first step returns here.
                Intent intent = new Intent();
                intent.setClass(this, PhoneRegActivity.class);
                startActivity(intent);
                break;
            case R.id.btnPrivacy:
                new PrivacyPolicyDialog().show(getSupportFragmentManager(), "privacy_policy");
                break;
        }
    }
}
