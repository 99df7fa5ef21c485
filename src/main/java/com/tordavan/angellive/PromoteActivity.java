/*
 * Shows a welcome banner for eight seconds, then opens MainActivity and finishes. onCreate starts
 * a Volley request for the banner URL, whose result Glide loads into the image view. It also
 * starts a countdown whose label shows the seconds left. Either the end of the countdown or a tap
 * on the skip label leads to MainActivity. The timer and the request queue are both stopped in
 * onDestroy.
 */
package com.tordavan.angellive;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoteActivity extends BaseActivity {
    private ImageView img_promote;

    private TextView btn_skip;

    private CountDownTimer timer;

    private RequestQueue queue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promote);

        img_promote = (ImageView) findViewById(R.id.img_promote);
        btn_skip = (TextView) findViewById(R.id.btn_skip);

        getPromote();

        // Runs 8000 ms in total and ticks every 1000 ms. The label shows whole seconds left: for
        // example, 7400 ms remaining gives 7, because the integer division truncates.
        timer = new CountDownTimer(8000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                btn_skip.setText("跳過("+(millisUntilFinished/1000)+")");
            }

            @Override
            public void onFinish() {
                btn_skip.setText("跳過(0)");

                timer.cancel();

                MainActivity.startActivity(PromoteActivity.this);
                finish();
            }
        };
        timer.start();

        btn_skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling first keeps onFinish from also starting MainActivity.
                timer.cancel();

                MainActivity.startActivity(PromoteActivity.this);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        timer.cancel();
        // queue is set in getPromote, which onCreate calls, so it is non-null here once onCreate
        // has completed.
        queue.stop();
        super.onDestroy();
    }

    public static void startActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, PromoteActivity.class);
        context.startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super skips Activity's default key-down handling for
        // every key.
        return false;
    }

    private void getPromote() {
        String url = Settings.getBaseHost() + "/api/v1/welcomeBanner";
        StringRequest rq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // If the body is not JSON or has no bannerUrl, a JSONException is thrown and
                    // only printed. The same drawable serves as placeholder and error image, so a
                    // failed load still shows it.
                    GlideApp.with(getApplicationContext())
                            .load(json.getString("bannerUrl"))
                            .placeholder(R.drawable.angel_live_image)
                            .error(R.drawable.angel_live_image)
                            .into(img_promote);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("ERROR","error => "+error.toString());
            }
        }){
            // Each request carries the auth token and nonce from AngelLiveServiceHelper as
            // headers.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String,String> headers = new HashMap<>();
                headers.put("X-Auth-Token", AngelLiveServiceHelper.getAuthToken());
                headers.put("X-Auth-Nonce", AngelLiveServiceHelper.getAuthNonce());
                return headers;
            }
        };

        // A 500000 ms timeout with one retry and a backoff multiplier of 1.0, so the retry gets
        // the same timeout.
        rq.setRetryPolicy(new DefaultRetryPolicy(
                500000, 1, 1.0f));
        // A new queue is created on every call and stopped when the activity is destroyed.
        queue = Volley.newRequestQueue(this);
        queue.add(rq);
    }
}
