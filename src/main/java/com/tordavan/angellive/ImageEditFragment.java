/*
 * Shows three filter buttons (angle, brightness, contrast) that act as a single-choice group,
 * dimming the others to 0.4 alpha and raising the chosen one to full opacity. Choosing a button
 * makes the host ImageProcessActivity switch to the matching filter, show its seek bar, and reset
 * both the bar and the filter to a starting value. Buttons are looked up and registered in
 * onActivityCreated, once the inflated view exists.
 */
package com.tordavan.angellive;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class ImageEditFragment extends Fragment implements View.OnClickListener {


    private final static float SELECTED_ALPHA = 1f;
    private final static float NORMAL_ALPHA = 0.4f;
    /**
     * Holds the group's buttons in registration order. switchButton walks this list, and onClick
     * uses it to ignore clicks from any other view.
     */
    private List<View> mButtons = new ArrayList<View>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceStat) {
        View rootView = inflater.inflate(R.layout.image_edit, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initButton();

    }


    private void initButton(){
        // getView() is non-null here because onActivityCreated runs after onCreateView has
        // returned the inflated layout.
        View angelButton = getView().findViewById(R.id.angle);
        angelButton.setOnClickListener(this);
        // All buttons start dimmed, so no filter is selected until the first tap.
        angelButton.setAlpha(NORMAL_ALPHA);
        mButtons.add(angelButton);


        View brightButton = getView().findViewById(R.id.bright);
        brightButton.setOnClickListener(this);
        brightButton.setAlpha(NORMAL_ALPHA);
        mButtons.add(brightButton);

        View contrastButton = getView().findViewById(R.id.contrast);
        contrastButton.setOnClickListener(this);
        contrastButton.setAlpha(NORMAL_ALPHA);
        mButtons.add(contrastButton);

    }

    @Override
    public void onClick(View v) {
        // Only views registered in initButton change the selection; any other view that gets this
        // listener is ignored.
        if(mButtons.contains(v)){
            switchButton(v);
        }
    }

    private void switchButton(View view){
        for(int i=0;i<mButtons.size();i++){
            View button = mButtons.get(i);
            // The match is by identity, and onButtonClicked runs even when the tapped button was
            // already selected, so tapping it again recreates the filter and resets the slider.
            if(button == view){
                button.setAlpha(SELECTED_ALPHA);
                onButtonClicked(button);
                continue;
            }
            button.setAlpha(NORMAL_ALPHA);
        }

    }

    /**
     * The host activity must be an ImageProcessActivity, or the casts throw. onProgress gets
     * the same starting value as the slider, so each new filter starts there: 0 for angle, 50 for
     * brightness and contrast.
     */
    private void onButtonClicked(View view){
        switch (view.getId()){
            case R.id.angle:
                ((ImageProcessActivity)getActivity()).switchFilter(ImageFilterFragment.createFilterForType(getActivity(), ImageFilterFragment.FilterType.TRANSFORM2D));
                ((ImageProcessActivity)getActivity()).showSeekBar(true);
                ((ImageProcessActivity)getActivity()).setSeekBarProgress(0);
                ((ImageProcessActivity)getActivity()).onProgress(0);
                break;
            case R.id.bright:
                ((ImageProcessActivity)getActivity()).switchFilter(ImageFilterFragment.createFilterForType(getActivity(), ImageFilterFragment.FilterType.BRIGHTNESS));
                ((ImageProcessActivity)getActivity()).showSeekBar(true);
                ((ImageProcessActivity)getActivity()).setSeekBarProgress(50);
                ((ImageProcessActivity)getActivity()).onProgress(50);
                break;
            case R.id.contrast:
                ((ImageProcessActivity)getActivity()).switchFilter(ImageFilterFragment.createFilterForType(getActivity(), ImageFilterFragment.FilterType.CONTRAST));
                ((ImageProcessActivity)getActivity()).showSeekBar(true);
                ((ImageProcessActivity)getActivity()).setSeekBarProgress(50);
                ((ImageProcessActivity)getActivity()).onProgress(50);
                break;
        }
    }
}
