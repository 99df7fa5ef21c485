/*
 * Shows a fixed four-row menu. Each row takes its label and icon from parallel arrays by position
 * and, when clicked, opens the gift list, revenue, points settings or personal settings. The
 * activity is stored in onCreate for the click handlers to use. The user id for the gift list is
 * read from Settings in onCreateView and kept in a static field.
 */
package com.tordavan.angellive;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordavan.angellive.settings.PersonalSettingsActivity;
import com.tordavan.angellive.settings.PointsSettings;

public class PersonalFragment extends Fragment {


    /**
     * Static, so all instances share it; it is overwritten from Settings each time a view is
     * created.
     */
    private static String liveMasterID;

    private ListView personalListView;

    private Activity mActivity;
    /**
     * Parallel arrays: index i gives the label and icon of row i, and the same index chooses the
     * action in the click switch. All three must stay in step.
     */
    String[] item_name = {"我的禮物", "我的收入", "我的點數", "我的設定"};
    int[] item_image = {R.drawable.info_person_item_icon_3, R.drawable.info_person_item_icon_4, R.drawable.info_person_item_icon_5, R.drawable.info_person_item_icon_7};

    /**
     * Returns a fragment with an empty arguments bundle; the fragment reads the user id from
     * Settings instead.
     */
    public static PersonalFragment newInstance(String liveMasterId) {
        PersonalFragment fragment = new PersonalFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public PersonalFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_personal, container, false);
        personalListView = (ListView) view.findViewById(R.id.personal_list);
        // The adapter's row count comes from item_name, which gives four rows.
        PersonalFragment.PersonalAdapter personalAdapter = new PersonalFragment.PersonalAdapter(getActivity(), R.layout.list_item_personal, item_name);
        personalListView.setAdapter(personalAdapter);

        liveMasterID = Settings.getUserData().getId();

        return view;
    }


    class PersonalAdapter extends ArrayAdapter {
        public PersonalAdapter(Context context, int resource, String[] objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Every call inflates a new row and does not reuse a passed-in view. The cast requires
            // the adapter's context to be an Activity, and getActivity() supplies one.
            convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.list_item_personal, null);
            TextView label = (TextView) convertView.findViewById(R.id.tx_personal);
            ImageView personalImg = (ImageView) convertView.findViewById(R.id.img_personal);

            label.setText(item_name[position]);
            personalImg.setImageResource(item_image[position]);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // the key here is "position", you have the exact position of the item
                    switch (position) {
                        // Positions outside 0 to 3 do nothing.
                        case 0:
                            GiftListActivity.startActivity(mActivity, liveMasterID, "0");
                            break;
                        case 1:
                            RevenueActivity.startActivity(mActivity);
                            break;
                        case 2:
                            PointsSettings.startActivity(mActivity);
                            break;
                        case 3:
                            PersonalSettingsActivity.startActivity(mActivity);
                            break;
                    }
                }
            });

            return convertView;
        }
    }
}
