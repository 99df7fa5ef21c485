/*
 * Offers two feedback routes, email and phone, and closes itself after either button is tapped.
 * Email opens a mailto SENDTO intent prefilled with a subject and a body that carries the account
 * id and nickname. Phone opens the dialer with the support number filled in, without placing the
 * call.
 */
package com.tordavan.angellive.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.tordavan.angellive.R;
import com.tordavan.angellive.Settings;

public class FeedbackExternalActivity extends Activity implements View.OnClickListener {
    public static void startActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, FeedbackExternalActivity.class);
        context.startActivity(intent);
    }

    private static final String MAIL_ADDRESS = "service@contact.example";
    private static final String DIAL_PHONE = "0900000000";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_external);

        initUI();
    }

    private void initUI() {
        findViewById(R.id.nav_up_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.feedback_mail_btn).setOnClickListener(this);
        findViewById(R.id.feedback_phone_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.feedback_mail_btn:
                sendEmail();
                break;
            case R.id.feedback_phone_btn:
                dialPhone();
                break;
        }
        // Runs for every click, after the external app has been launched, so the user returns past
        // this screen.
        finish();
    }


    private void sendEmail() {
        StringBuilder sb = new StringBuilder();

        // Appending nickname + "" turns a null nickname into the text "null" rather than failing;
        // the body ends with the feedback label so the user types below it.
        sb.append("帳號ID:").append(Settings.getUserData().getId()).append("\n")
                .append("暱稱:").append(Settings.getUserData().nickname + "").append("\n\n")
                .append(getText(R.string.feedback)).append(":\n");

        Intent emailIntent = new Intent();
        // SENDTO with a mailto URI limits the choice to email apps, and the address comes from the
        // URI rather than an extra.
        emailIntent.setAction(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:" + MAIL_ADDRESS));

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.feedback));
        emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());

        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            // No email app is installed; the screen still closes after the click.
        }
    }

    private void dialPhone() {
        Intent dialIntent = new Intent();
        // ACTION_DIAL only fills in the dialer, so no call permission is needed.
        dialIntent.setAction(Intent.ACTION_DIAL);
        dialIntent.setData(Uri.parse("tel:" + DIAL_PHONE));
        startActivity(dialIntent);
    }
}
