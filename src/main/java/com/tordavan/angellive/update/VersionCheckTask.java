/*
 * Checks on a background thread whether the server offers a newer build, then may show an update
 * dialog on the UI thread. doInBackground derives a per-user factor from the MD5 of the user id,
 * fetches version info, and stores the download path, the force flag and the prompt proportion in
 * fields. onPostExecute reads those fields after the background step finishes. The dialog appears
 * only for users whose factor does not exceed the served proportion. When the update is forced,
 * cancelling closes the activity.
 */
package com.tordavan.angellive.update;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.tordavan.angellive.Logger;
import com.tordavan.angellive.R;
import com.tordavan.angellive.Settings;
import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.UserManagerImpl;
import com.tordavan.angellive.utils.UiUtils;
import com.tordavan.angellive.utils.Utility;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class VersionCheckTask extends AsyncTask<Void, Integer, Boolean> {

    private static final String TAG = "VersionCheckTask";

    /**
     * A weak reference, so the task does not keep the activity alive. onPostExecute checks it for
     * null.
     */
    WeakReference<Activity> mActivity;

    /**
     * A boxed Boolean that stays null when the force flag is not parsed. The cancel handler treats
     * null as not forced.
     */
    private Boolean forceUpdate;
    private String downloadUrl;
    private double promptProportion = 0;
    private double updateFactor = 0;

    /**
     * Position lookup for the last character of the hashed user id. Its index sets updateFactor.
     */
    private String[] meta = {
            "0", "1", "2", "3", "4",
            "5", "6", "7", "8", "9",
            "a", "b", "c", "d", "e",
            "f", "g", "h", "i", "j",
            "k", "l", "m", "n", "o",
            "p", "q", "r", "s", "t",
            "u", "v", "w", "x", "y",
            "z"};

    public VersionCheckTask(Activity activity) {
        mActivity = new WeakReference<Activity>(activity);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Logger.d(TAG, "checking version ...");

        String userId = Settings.getUserId(mActivity.get());
        String md5UserId = Utility.MD5Encoding(userId);
        String last_md5 = md5UserId.substring(md5UserId.length() - 1);
        // Takes the hash's last character's index, minus one, over 36. For example, "a" has index
        // 10 and gives 9/36 = 0.25. A character not in the table gives indexOf -1, so the factor
        // is -2/36.
        updateFactor = ((Arrays.asList(meta).indexOf(last_md5)) - 1) / 36.0;

        try {

            Future future = UserManagerImpl.get().getVersionInfo();
            String content = "";

            try {
                // Waits up to ten seconds. A timeout, interrupt or failure leaves content empty,
                // and the task then returns false.
                Response response = (Response) future.get(10000, TimeUnit.MILLISECONDS);
                content = response.getContent();
            } catch (InterruptedException | TimeoutException | ExecutionException e) {
                e.printStackTrace();
            }

            // 其他參數json
            int app_build = 0;
            // If build is missing or the JSON is invalid, app_build stays 0. If a later field
            // fails, the fields after it keep their defaults, so promptProportion stays 0.
            if (!TextUtils.isEmpty(content)) {
                try {
                    app_build = new JSONObject(content).getInt("build");
                    try {
                        downloadUrl = new JSONObject(content).getString("downloadPath");
                        forceUpdate = new JSONObject(content).getBoolean("forceUpdate");
                        promptProportion = new JSONObject(content).getDouble("promptProportion");
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                    app_build = 0;
                }
            }

            // Reports an update only when the server's build number is above 140.
            return app_build > 140;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {

        Logger.d(TAG, "Has new version = " + result);

        Activity activity = mActivity.get();
        // With promptProportion 0.3, a user whose factor is 0.25 sees the dialog and one with 0.4
        // does not. Raising the proportion widens the share of users prompted.
        if (!result || activity == null || !UiUtils.isSafe(activity) || promptProportion < updateFactor) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.update_message)
                .setCancelable(false)
                .setPositiveButton(R.string.update_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Logger.d(TAG, "update, go to landing page");

                        Uri uri;
                        if ("iab".toLowerCase().contains("iab")) {
                            uri = Uri.parse("http://play.google.com/store/apps/details?id=" + "com.tordavan.truelovelive");
                        } else {
                            uri = Uri.parse(downloadUrl);
                        }

                        // 轉換至下載頁面
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        // Checks that an app can handle the URI first, since startActivity would
                        // throw if none can.
                        if (i.resolveActivity(activity.getPackageManager()) != null) {
                            activity.startActivity(i);
                        }
                    }
                })
                .setNegativeButton(R.string.update_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (Boolean.TRUE.equals(forceUpdate)) {
                            activity.finish(); // 強制升級，取消時關閉頁面
                        }
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();

    }
}
