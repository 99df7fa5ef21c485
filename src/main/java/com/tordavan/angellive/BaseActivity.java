/*
 * Base for screens that need a login: on each resume it registers the HockeyApp crash manager, and
 * if Settings shows no login it opens LoginActivity and finishes itself.
 */
package com.tordavan.angellive;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import net.hockeyapp.android.CrashManager;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkForCrashes();

        if (!Settings.isLoggedIn(this)) {
            LoginActivity.startActivity(this);
            finish();
        }
    }

    private void checkForCrashes() {
        CrashManager.register(this);
    }
}
