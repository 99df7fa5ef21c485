/*
 * Supplies the sharpen page of the image editor. On view creation it makes ImageProcessActivity
 * switch to a sharpen filter, hide the activity's own seek bar and apply a strength of 50. From
 * then on its own seek bar drives the strength. Each move of that bar updates the label and calls
 * activity.onProgress with the new value.
 */
package com.tordavan.angellive;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * The sharpen page of ImageProcessActivity. It must be hosted by that activity, or the casts
 * throw ClassCastException.
 */
public class ImageClarityFragment extends Fragment {

    private final static int MIN = 0;
    private final static int MAX = 100;
    /**
     * HALF is (0 + 100) / 2 = 50, the starting strength.
     */
    private final static int HALF = (MIN + MAX) / 2;
    private SeekBar mSeekBar;
    private TextView mProgress;

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.image_clarity, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Skipped when detached, since the steps below need the host activity.
        if (getActivity() == null) {
            return;
        }

        final ImageProcessActivity activity = (ImageProcessActivity) getActivity();
        activity.switchFilter(ImageFilterFragment.createFilterForType(getActivity(), ImageFilterFragment.FilterType.SHARPEN));
        activity.mSeekBar.setVisibility(View.GONE);
        activity.onProgress(HALF);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mSeekBar = (SeekBar)getView().findViewById(R.id.seekbar);
        mProgress = (TextView)getView().findViewById(R.id.progress);
        // fromUser is ignored, so changes made from code also reach onProgress; the listener casts
        // getActivity, so it relies on the fragment still being attached.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mProgress.setText(String.valueOf(progress));
                ImageProcessActivity activity = (ImageProcessActivity) getActivity();
                activity.onProgress(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }
}
