/*
 * Shows the end-of-broadcast summary: publish duration, a popularity figure and total gift points,
 * read from a LiveAnalysis and a RoomInfo passed in the arguments. A missing analysis is replaced
 * by an empty one, so the view can still be built.
 */
package com.tordavan.angellive;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tordavan.angellive.model.LiveAnalysis;
import com.tordavan.angellive.model.RoomInfo;
import com.tordavan.angellive.utils.Utility;
import com.tordavan.angellive.utils.Utils;

public class LiveSummaryFragment extends Fragment {
    private static final String TAG = LiveSummaryFragment.class.getSimpleName();

    LiveAnalysis mAnalysis;
    RoomInfo mRoomInfo;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        mAnalysis = bundle.getParcelable("bundle_liveanalysis");
        mRoomInfo = bundle.getParcelable("bundle_roominfo");

        if (mAnalysis == null) {
            Logger.e(TAG, "Missing live analysis");
            mAnalysis = new LiveAnalysis();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_summary, container, false /* attachToRoot */);
        setupView(view);

        return view;
    }

    /**
     * The popularity figure is the room's user count plus one, multiplied by 1331; a room with
     * four users shows 5 × 1331 = 6655.
     */
    private void setupView(View view) {
        ((TextView) view.findViewById(R.id.time)).setText(Utils.formatDuration(mAnalysis.getPublishTime()));
        ((TextView) view.findViewById(R.id.hot_num)).setText(Utility.formatPoint((mRoomInfo.getUserIds().size() + 1)  * 1331));
        ((TextView) view.findViewById(R.id.point_num)).setText(Utility.formatPoint(mRoomInfo.mTotalGiftPoints));

        view.findViewById(R.id.close_live_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the activity and, when it was the root of its task, starts
                // MainActivity.
                if (getActivity() != null) {
                    getActivity().finish();

                    if (getActivity().isTaskRoot()) {
                        MainActivity.startActivity(getActivity());
                    }
                }
            }
        });
    }

    /**
     * Navigation up is handled as a back press on the activity.
     */
    public void onNavUpClicked() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }
}
