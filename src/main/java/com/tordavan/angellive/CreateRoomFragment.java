/*
 * Pre-broadcast setup screen that collects a room title and forwards start, beauty filter and
 * camera switch actions to the host activity. onAttach requires the host to implement
 * OnCreateRoomListener. The four buttons and the title field's keyboard action all go through one
 * onClick dispatcher keyed on view id. The beauty button's selected state picks its image and
 * tracks whether the filter is on. Half a second after the view is created it is switched on
 * automatically if a listener is attached.
 */
package com.tordavan.angellive;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class CreateRoomFragment extends Fragment
        implements View.OnClickListener {
    /**
     * Callbacks the host activity must provide; the room title arrives in the bundle under
     * "bundle_room_title".
     */
    public interface OnCreateRoomListener {
        void onCreateRoom(Bundle args);

        void onEnableFilterBeauty(boolean enable);

        void onSwitchCamera();
    }

    private static final String TAG = "CreateRoomFragment";

    /**
     * Set in onAttach and cleared in onDetach; every use checks for null because clicks or the
     * delayed task can run after detach.
     */
    private OnCreateRoomListener mListener;
    EditText mTitleEdit;

    public CreateRoomFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_create_room, container, false);

        setupImageButton(view, R.id.start_live_btn);
        setupImageButton(view, R.id.close_live_btn);
        setupImageButton(view, R.id.filter_beauty_btn);
        setupImageButton(view, R.id.switch_camera_btn);

        mTitleEdit = view.findViewById(R.id.room_name_edit);
        // A keyboard action on the title field is handled like the start button, since onClick
        // matches the room_name_edit id.
        mTitleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                onClick(textView);
                return false;
            }
        });

        final Drawable offDrawable = getResources().getDrawable(R.drawable.live_beauty_button_off, null);
        final Drawable onDrawable = getResources().getDrawable(R.drawable.live_beauty_button_on, null);

        // The selected state shows the "on" image; the empty state set matches any state, so it
        // must come after the selected entry, as the first match wins.
        StateListDrawable stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[] {android.R.attr.state_selected}, onDrawable);
        stateDrawable.addState(new int[] {}, offDrawable);

        ImageButton imageButton = view.findViewById(R.id.filter_beauty_btn);
        imageButton.setImageDrawable(stateDrawable);

        // After 500 ms the filter is switched on and the button marked selected, unless the
        // fragment has been detached by then.
        imageButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null != mListener) {
                    imageButton.setSelected(true);
                    mListener.onEnableFilterBeauty(true);
                }
            }
        }, 500);

        return view;
    }

    /**
     * An id that the layout lacks is skipped instead of throwing.
     */
    void setupImageButton(View v, @IdRes int id) {
        ImageButton imageButton = v.findViewById(id);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time when the host lacks the callbacks, rather than on the first click.
        if (context instanceof OnCreateRoomListener) {
            mListener = (OnCreateRoomListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnHostActListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.start_live_btn:
            case R.id.room_name_edit:
                // The trimmed title may be empty; it is still forwarded.
                String title = mTitleEdit.getText().toString().trim();
                Bundle args = new Bundle();
                args.putString("bundle_room_title", title);
                if (null != mListener) {
                    mListener.onCreateRoom(args);
                }
                break;
            case R.id.filter_beauty_btn:
                if (null != mListener) {
                    // The new state is the inverse of the current one: a selected button becomes
                    // unselected and turns the filter off.
                    boolean enable = !view.isSelected();

                    Logger.d(TAG, "filter beauty: " + enable);

                    view.setSelected(enable);
                    mListener.onEnableFilterBeauty(enable);
                }
                break;
            case R.id.switch_camera_btn:
                if (null != mListener) {
                    mListener.onSwitchCamera();
                }
                break;
            case R.id.close_live_btn:
                // Closing finishes the host activity when one is still attached.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
                break;

        }
    }
}
