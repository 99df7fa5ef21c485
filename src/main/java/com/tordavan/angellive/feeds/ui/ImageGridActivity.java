/*
 * An activity whose onCreate only runs the FragmentActivity setup and sets no content view of its
 * own.
 */
package com.tordavan.angellive.feeds.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class ImageGridActivity extends FragmentActivity {
	private static final String TAG = "ImageGridActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
