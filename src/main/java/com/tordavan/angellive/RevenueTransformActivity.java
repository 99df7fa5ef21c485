/*
 * Shows the user's current revenue amount in three places: two labeled amount rows and a button
 * text. initUI finds the title and amount views inside the current and future containers and sets
 * their labels. fetchData then asks UserManagerImpl for the current revenue and writes the
 * formatted amount into all three views.
 */
package com.tordavan.angellive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.UserManagerImpl;
import com.tordavan.angellive.tracker.GenericTracker;

public class RevenueTransformActivity extends Activity {

	private TextView mCurrentNTD;
	private TextView mFutureNTD;
	private TextView mButton;

	public static void startActivity(Context ctx) {
		final Intent intent = new Intent();
		intent.setClass(ctx, RevenueTransformActivity.class);
		ctx.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_revenue_transform);

		initUI();

		fetchData();
	}

	private void initUI() {
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Both rows use the same child ids, so title and amount are looked up inside each
		// container view rather than at activity level.
		View view = null;

		view = findViewById(R.id.current);
		((TextView) view.findViewById(R.id.title)).setText("目前分潤金額");
		mCurrentNTD = (TextView) view.findViewById(R.id.amount);

		view = findViewById(R.id.future);
		((TextView) view.findViewById(R.id.title)).setText("即將出帳金額");
		mFutureNTD = (TextView) view.findViewById(R.id.amount);

		mButton = (TextView) findViewById(R.id.button);

		((TextView) findViewById(R.id.message)).setText("除值遇到問題?聯絡客服\n服務條款與隱私權政策");
	}

	private void fetchData() {
		UserManagerImpl.get().getRevenueCurrent(new GenericTracker() {

			@Override
			public void onSuccess(Response response) {
				if( null!=response ) {
					// The amount is cast to Double and printed with four decimals, e.g. 12.5
					// becomes "12.5000 NTD"; the same text fills all three views.
					double amount = (Double) response.getJsonObj().get("amount");
					String text = String.format("%.4f NTD", amount );
					mCurrentNTD.setText(text);
					mFutureNTD.setText(text);
					mButton.setText( "可供轉點金額\n\n" + text );
				}
			}

			@Override
			public void onError(String errMsg) {

			}

		} );
	}
}
