/*
 * Base fragment for wizard steps. It inflates a shared frame with an up button, a right (next)
 * button, an optional left button and a title, then nests the subclass's content layout from
 * getContentLayout inside it. Button taps are forwarded to the host context, which must implement
 * OnNextStepListener or attaching throws. The left button and title ids must be set before the
 * view is created to apply at inflation.
 */
package com.tordavan.angellive;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

public class WizardFragment extends Fragment  {

	/**
	 * Assigned in onAttach and cleared in onDetach, so each click forwarder checks it for null.
	 */
	protected OnNextStepListener mListener;
	/**
	 * Not assigned in this class, so setCountryCode does nothing unless a subclass sets this
	 * field.
	 */
	protected EditText mEditCountryCode;
	

	/**
	 * Holds a drawable resource id; 0 keeps the left button hidden.
	 */
	int mLeftButtonTextId;
	TextView mTitleView;
	int mTitleId;
	public WizardFragment() {
		// empty constructor
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View layout = inflater.inflate(R.layout.fragment_wizard, container, false);
		
		ImageButton btn = (ImageButton)layout.findViewById(R.id.nav_up_btn);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onNavUpClicked(v);
			}
		});

		btn = (ImageButton)layout.findViewById(R.id.right_btn);
		
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onNextStepClicked(v);
			}
		});
		
		// The left button only appears if enableLeftButton ran before this view was built. Later
		// calls do not change an existing view.
		if (mLeftButtonTextId != 0) {
			btn = (ImageButton)layout.findViewById(R.id.left_btn);
			btn.setVisibility(View.VISIBLE);
			btn.setImageResource(mLeftButtonTextId);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onLeftButtonClicked(v);
				}
			});
		}
		// The default 0 leaves the content area empty. With a root given, inflate attaches the
		// subclass layout to wizard_content.
		int layoutId = getContentLayout();
		if (layoutId != 0) {
			inflater.inflate(layoutId, (ViewGroup)layout.findViewById(R.id.wizard_content));
		}
		mTitleView = (TextView)layout.findViewById(R.id.title_text);
		
		if (mTitleId != 0) {
			mTitleView.setText(mTitleId);
		}
		
		return layout;
	}
	public void setCountryCode(String code) {
		if (mEditCountryCode != null) {
			mEditCountryCode.setText(code);
		}
	}

	public void onNavUpClicked(View view) {
		if (mListener != null) {
			mListener.onNavUp();
		}
	}
	
	/**
	 * The base class forwards null args; the method is public and can be overridden to pass a
	 * Bundle.
	 */
	public void onNextStepClicked(View view) {
		if (mListener != null) {
			mListener.onForward(null);
		}
	}
	
	public void onLeftButtonClicked(View view) {
		if (mListener != null) {
			mListener.onLeftButtonClick(null);
		}
	}
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Failing at attach time surfaces a host that lacks the listener immediately, rather than
		// at the first tap.
		if (activity instanceof OnNextStepListener) {
			mListener = (OnNextStepListener) activity;
		} else {
			throw new RuntimeException(activity.toString()
					+ " must implement OnNextStepListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
	
	public interface OnNextStepListener {
		void onForward(Bundle args);
		void onCountryCodeClick();
		void onNavUp();
		void onLeftButtonClick(Bundle args);
	}

	public void enableLeftButton(@DrawableRes int res){
		mLeftButtonTextId = res;
	}

	/**
	 * The id is stored for the next onCreateView and is also applied at once if the title view
	 * already exists.
	 */
	public void setTitle(@StringRes int title_res) {
		mTitleId = title_res;
		if (mTitleView != null){
			mTitleView.setText(title_res);
		}
	}

	public int getContentLayout() {
		return 0;
	}
}
