/*
 * The static startActivity opens this screen with an explicit Intent. onCreate shows the upgrade
 * layout and makes the back button finish the activity.
 */
package com.tordavan.angellive.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tordavan.angellive.R;

/**
 * The VIP upgrade page. Its only entry, the settings hub's VIP button, is kept hidden.
 */
public class UpgradeActivity extends Activity {

    public static void startActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, UpgradeActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);

        // btnBack must exist in activity_upgrade, or findViewById returns null and this call
        // throws.
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
