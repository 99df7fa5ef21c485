/*
 * Shows activity banners in a RecyclerView and supplies a touch listener that turns taps and long
 * presses on rows into callbacks. The adapter reads the caller's list directly for item count and
 * binding, so clearData empties that same list. RecyclerTouchListener is attached to the
 * RecyclerView on its own. It feeds touch events to a GestureDetector and reports the child view
 * under the finger, with its adapter position, to a ClickListener.
 */
package com.tordavan.angellive.adapter;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.tordavan.angellive.GlideApp;
import com.tordavan.angellive.R;
import com.tordavan.angellive.model.ActivityModel;

import java.util.ArrayList;

public class ActivityListAdapter extends RecyclerView.Adapter<ActivityListAdapter.ViewHolder> {
    private Context mContext;
    /**
     * Assigned directly from the constructor argument, so clearData removes entries from the
     * caller's own list.
     */
    private ArrayList<ActivityModel> activityModelArrayList;

    public ActivityListAdapter(Context mContext, ArrayList<ActivityModel> activityModelArrayList) {
        this.mContext = mContext;
        this.activityModelArrayList = activityModelArrayList;
    }



    public class ViewHolder extends RecyclerView.ViewHolder {
         public ImageView banner_img;


        public ViewHolder(View view) {
            super(view);
            banner_img = (ImageView) view.findViewById(R.id.activity_banner_img);

        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_list_row, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ActivityModel activityModel = activityModelArrayList.get(position);
        // Each bind loads the row's image URL into the banner with center-crop scaling. Glide is
        // tied to the adapter's context rather than the row view.
        GlideApp.with(mContext).load(activityModel.getImgURL()).centerCrop()
                .into(holder.banner_img);

    }


    @Override
    public int getItemCount() {
        return activityModelArrayList.size();
    }
    /**
     * Removes the front element once per original element, then reports one range removal. For a
     * size of 3, index 0 is removed three times and rows 0 to 2 are announced. An empty list sends
     * no notification.
     */
    public void clearData() {
        int size = activityModelArrayList.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {

                activityModelArrayList.remove(0);
            }

            notifyItemRangeRemoved(0, size);
        }
    }
    public static interface ClickListener {
        public void onClick(View view, int position);

        public void onLongClick(View view, int position);
    }

    /**
     * Watches touches without taking them over. A tap is recognised on its up event and a long
     * press by the detector's own timing. Neither consumes the touch.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private ActivityListAdapter.ClickListener clickListener;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ActivityListAdapter.ClickListener clickListener) {
            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes gestureDetector.onTouchEvent report true for the up
                    // event of a single tap, and that result is what triggers onClick in
                    // onInterceptTouchEvent.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // The long press is resolved against the coordinates of the event the detector
                    // held, and the position comes from the RecyclerView for that child.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // Because of the short-circuit, the detector only receives events that land on a child
            // while a listener is set.
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, rv.getChildPosition(child));
            }
            // Returning false leaves the gesture with the RecyclerView, so scrolling and the
            // children's own handling continue.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
