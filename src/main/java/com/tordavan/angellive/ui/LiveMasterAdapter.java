/*
 * Fills a list of live hosts, one reused row per item, with a thumbnail, a name and a follow
 * toggle. Tapping the row, or the thumbnail when a picture exists, opens HostIntroActivity for
 * that host. Toggling follow calls the service helper to track or untrack the host by id. Only a
 * successful reply updates the item's tracking field, and the toggle is restored from that field
 * each time the row is bound again.
 */
package com.tordavan.angellive.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tordavan.angellive.AngelLiveServiceHelper;
import com.tordavan.angellive.HostIntroActivity;
import com.tordavan.angellive.Logger;
import com.tordavan.angellive.R;
import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.model.LiveMaster;
import com.tordavan.angellive.tracker.GenericTracker;
import com.squareup.picasso.Picasso;

public class LiveMasterAdapter extends ArrayAdapter<LiveMaster> {
    public final static String TAG = LiveMasterAdapter.class.getSimpleName();

    private Context mContext;

    public LiveMasterAdapter(Context context) {
        super(context, R.layout.item_live_master);

        this.mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LiveMaster data = getItem(position);

        // Rows are reused, so every piece of view state set below must be set in both branches, or
        // it carries over from whichever item the row showed before.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_live_master, parent, false);
        }

        if (data != null) {
            ImageView imagebutton_thumbImage = (ImageView) convertView.findViewById(R.id.imagebutton_thumbImage);
            // The placeholder shows while the picture loads, and only rows with a picture make the
            // thumbnail a separate tap target.
            if (!TextUtils.isEmpty(data.getProfilePicture())) {
                Picasso.with(mContext)
                        .load(data.getProfilePicture())
                        .placeholder(R.drawable.live_personal_photo_100)
                        .into(imagebutton_thumbImage);
                imagebutton_thumbImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HostIntroActivity.startActivity(mContext, data);
                    }
                });
            }
            else {
                // Cancelling stops a load started for the row's previous item from replacing the
                // placeholder later.
                Picasso.with(mContext).cancelRequest(imagebutton_thumbImage);
                imagebutton_thumbImage.setImageResource(R.drawable.live_personal_photo_100);
                // Clearing the listener and clickability undoes what a picture-bearing item set on
                // this reused view.
                imagebutton_thumbImage.setOnClickListener(null);
                imagebutton_thumbImage.setClickable(false);
            }

            ((TextView) convertView.findViewById(R.id.textview_loginId)).setText(data.loginId);
            ((TextView) convertView.findViewById(R.id.textview_loginId)).setVisibility(View.GONE);
            ((TextView) convertView.findViewById(R.id.textview_userName)).setText(data.userName);

            ToggleButton button_tracking = (ToggleButton) convertView.findViewById(R.id.button_tracking);
            // Drop the listener of a recycled row so setChecked doesn't act on its previous item
            button_tracking.setOnCheckedChangeListener(null);
            // Any non-zero tracking value counts as followed.
            button_tracking.setChecked(data.tracking != 0);
            button_tracking.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The new checked state picks the call: checked tracks and unchecked untracks,
                    // both keyed by data.id.
                    if (isChecked) {
                        AngelLiveServiceHelper.trackLiveMaster(new GenericTracker() {
                            @Override
                            public void onSuccess(Response response) {
                                Logger.d(TAG, "response=" + response);
                                // This is set only on success, so on error the toggle keeps the
                                // tapped state until the row is rebound and reset from the
                                // unchanged field.
                                data.tracking = 1;
                            }

                            @Override
                            public void onError(String error) {
                                Logger.e(TAG, error);
                            }
                        }, data.id);
                    }
                    else {
                        AngelLiveServiceHelper.untrackLiveMaster(new GenericTracker() {
                            @Override
                            public void onSuccess(Response response) {
                                Logger.d(TAG, "response=" + response);
                                data.tracking = 0;
                            }

                            @Override
                            public void onError(String error) {
                                Logger.e(TAG, error);
                            }
                        }, data.id);
                    }
                }
            });
        }
        // The whole row opens the same intro screen, so even rows without a picture lead there.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HostIntroActivity.startActivity(mContext, data);
            }
        });

        return convertView;
    }
}
