/*
 * Shows a ranking list in a RecyclerView where position 0 uses a top-rank header layout and every
 * other position uses a content layout. Both are bound from the same list index. Each row shows
 * rank, avatar, nickname, score and level. It also carries a toggle that follows or unfollows the
 * ranked user through AngelLiveServiceHelper, and the model's tracking flag is updated only on
 * success. The score appears as points or as a duration, depending on the model's rank type. The
 * list is held by reference: clearData empties it with a removal notification, while updateList
 * swaps it without one.
 */
package com.tordavan.angellive.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.tordavan.angellive.AngelLiveServiceHelper;
import com.tordavan.angellive.GlideApp;
import com.tordavan.angellive.HostIntroActivity;
import com.tordavan.angellive.R;
import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.model.LiveRankingModel;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.utils.Utility;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class LiveRankingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<LiveRankingModel> liveRankingModelArrayList;
    /**
     * Number of leading positions that use the header layout. With 1, only position 0 is a header.
     */
    private int mHeaderCount = 1;
    public static final int ITEM_TYPE_HEADER = 0;
    public static final int ITEM_TYPE_CONTENT = 1;

    public LiveRankingAdapter(Context context, ArrayList<LiveRankingModel> liveRankingModelArrayList) {
        this.liveRankingModelArrayList = liveRankingModelArrayList;
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: position 0 gives ITEM_TYPE_HEADER, and positions 1 and up give
        // ITEM_TYPE_CONTENT. With mHeaderCount set to 0, every position would be content.
        if (mHeaderCount != 0 && position < mHeaderCount) {
            return ITEM_TYPE_HEADER;
        } else {
            return ITEM_TYPE_CONTENT;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_TYPE_HEADER) {
            // Header rows inflate list_item_ranking_top and content rows inflate
            // list_item_ranking. The holder class created here then decides which bind branch
            // runs.
            View itemView = LayoutInflater.from(context).inflate(R.layout.list_item_ranking_top, parent, false);
            return new HeaderViewHolder(itemView);
        } else if (viewType == ITEM_TYPE_CONTENT) {
            View header_itemView = LayoutInflater.from(context).inflate(R.layout.list_item_ranking, parent, false);
            return new ContentViewHolder(header_itemView);
        }
        // Reached only for a view type other than the two constants, and getItemViewType returns
        // only those two.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // No index is shifted for the header: position 0 binds element 0, so the header shows the
        // first ranked entry and getItemCount equals the list size.
        LiveRankingModel liveRankingModel = liveRankingModelArrayList.get(position);
        // The holder's class, not the position, picks the branch, so this depends on
        // onCreateViewHolder pairing each view type with its holder class.
        if (holder instanceof HeaderViewHolder) {

            ((HeaderViewHolder) holder).textIndex.setText(String.valueOf(liveRankingModel.getRanking()));

            // The placeholder shows until the thumbnail loads. Tapping the avatar hands this row's
            // model to HostIntroActivity.startActivity.
            GlideApp.with(context).load(liveRankingModel.getProfileThumbPicture())
                    .placeholder(R.drawable.live_personal_photo)
                    .into(((HeaderViewHolder) holder).avatar);
            ((HeaderViewHolder) holder).avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HostIntroActivity.startActivity(context,liveRankingModel);
                }
            });
            ((HeaderViewHolder) holder).textNickName.setText(liveRankingModel.getNickname());
            ((HeaderViewHolder) holder).button_tracking.setChecked(liveRankingModel.tracking);
            ((HeaderViewHolder) holder).button_tracking.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Track or untrack is chosen from the model's tracking flag, not from the
                    // toggle's new checked state. Each call's success sets the flag, so the next
                    // tap does the other call.
                    if (liveRankingModel.tracking) {
                        // The ToggleButton has already flipped itself on the click. On failure it
                        // is set back to the unchanged flag; on success it keeps its new state and
                        // only the flag changes.
                        AngelLiveServiceHelper.untrackLiveMaster(new GenericTracker() {
                            @Override
                            public void onError(String errorMsg) {
                                ((ToggleButton) v).setChecked(liveRankingModel.tracking);
                            }

                            @Override
                            public void onSuccess(Response response) {
                                // After this, the next tap on the same row calls trackLiveMaster.
                                liveRankingModel.tracking = false;

                            }
                        },liveRankingModel.getUserId());

                    } else {
                        // Mirrors the untrack call. Success sets the flag, so the next tap calls
                        // untrackLiveMaster.
                        AngelLiveServiceHelper.trackLiveMaster(new GenericTracker() {
                            @Override
                            public void onError(String errorMsg) {
                                ((ToggleButton) v).setChecked(liveRankingModel.tracking);
                            }

                            @Override
                            public void onSuccess(Response response) {
                                liveRankingModel.tracking = true;

                            }
                        },liveRankingModel.getUserId());
                    }


                }
            });
            // Rank type POINT shows the grade through Utility.formatPoint, while TIME treats the
            // grade as milliseconds. Any other rank type sets no score text. getRankType must not
            // be null, since equals is called on it.
            if (liveRankingModel.getRankType().equals("POINT")) {
                ((HeaderViewHolder) holder).textGiftNumber.setText(String.valueOf(Utility.formatPoint(liveRankingModel.getGrade())));

            }else if (liveRankingModel.getRankType().equals("TIME")) {
                // Hours are the whole hours in the milliseconds, and minutes are what remains
                // after those hours. For example, 5,400,000 ms gives 1 hour and 90 minus 60 = 30
                // minutes, shown as " 1小時30分" with each number padded to two places.
                Long time = liveRankingModel.getGrade();
                ((HeaderViewHolder) holder).textGiftNumber.setText(String.valueOf(String.format("%2d小時%2d分",
                        TimeUnit.MILLISECONDS.toHours(time),
                        TimeUnit.MILLISECONDS.toMinutes(time) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(time))
                )));
            }
            // Level ids bronze, silver, gold, diamond and niello map to icons 1 to 5, and any
            // other id leaves the icon as it was. levelId must not be null, since equals is called
            // on it.
            if (liveRankingModel.levelId.equals("bronze")) {
                ((HeaderViewHolder) holder).img_level.setImageResource(R.drawable.showroom_lv_icon_1);
            } else if (liveRankingModel.levelId.equals("silver")) {
                ((HeaderViewHolder) holder).img_level.setImageResource(R.drawable.showroom_lv_icon_2);
            } else if (liveRankingModel.levelId.equals("gold")) {
                ((HeaderViewHolder) holder).img_level.setImageResource(R.drawable.showroom_lv_icon_3);
            } else if (liveRankingModel.levelId.equals("diamond")) {
                ((HeaderViewHolder) holder).img_level.setImageResource(R.drawable.showroom_lv_icon_4);
            } else if (liveRankingModel.levelId.equals("niello")) {
                ((HeaderViewHolder) holder).img_level.setImageResource(R.drawable.showroom_lv_icon_5);
            }
            ((HeaderViewHolder) holder).tx_level.setText(liveRankingModel.getLevelNum());


        } else if (holder instanceof ContentViewHolder) {
            ((ContentViewHolder) holder).textIndex.setText(String.valueOf(liveRankingModel.getRanking()));
            // Content rows bind the same fields as the header row. They also set img_type to a
            // gift or clock icon matching the rank type.
            GlideApp.with(context).load(liveRankingModel.getProfileThumbPicture())
                    .placeholder(R.drawable.live_personal_photo)
                    .into(((ContentViewHolder) holder).avatar);
            ((ContentViewHolder) holder).avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HostIntroActivity.startActivity(context,liveRankingModel);
                }
            });
            ((ContentViewHolder) holder).textNickName.setText(liveRankingModel.getNickname());
            ((ContentViewHolder) holder).button_tracking.setChecked(liveRankingModel.tracking);
            ((ContentViewHolder) holder).button_tracking.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same track and untrack handling as the header row: the model's flag picks
                    // the call, a success flips the flag, and an error resets the toggle to it.
                    if (liveRankingModel.tracking) {
                        AngelLiveServiceHelper.untrackLiveMaster(new GenericTracker() {
                            @Override
                            public void onError(String errorMsg) {
                                ((ToggleButton) v).setChecked(liveRankingModel.tracking);
                            }

                            @Override
                            public void onSuccess(Response response) {
                                liveRankingModel.tracking = false;

                            }
                        },liveRankingModel.getUserId());

                    } else {
                        AngelLiveServiceHelper.trackLiveMaster(new GenericTracker() {
                            @Override
                            public void onError(String errorMsg) {
                                ((ToggleButton) v).setChecked(liveRankingModel.tracking);
                            }

                            @Override
                            public void onSuccess(Response response) {
                                liveRankingModel.tracking = true;

                            }
                        },liveRankingModel.getUserId());
                    }


                }
            });
            if (liveRankingModel.getRankType().equals("POINT")) {
                ((ContentViewHolder) holder).textGiftNumber.setText(String.valueOf(Utility.formatPoint(liveRankingModel.getGrade())));
                ((ContentViewHolder) holder).img_type.setImageResource(R.drawable.rank_gift_icon);

            } else if (liveRankingModel.getRankType().equals("TIME")) {
                // Same millisecond split as the header row. For example, 7,260,000 ms gives 2
                // hours and 121 minus 120 = 1 minute, shown as " 2小時 1分".
                Long time = liveRankingModel.getGrade();
                ((ContentViewHolder) holder).textGiftNumber.setText(String.valueOf(String.format("%2d小時%2d分",
                        TimeUnit.MILLISECONDS.toHours(time),
                        TimeUnit.MILLISECONDS.toMinutes(time) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(time))
                )));
                ((ContentViewHolder) holder).img_type.setImageResource(R.drawable.rank_time_icon);
            }
            // Same level-to-icon mapping as the header row.
            if (liveRankingModel.levelId.equals("bronze")) {
                ((ContentViewHolder) holder).img_level.setImageResource(R.drawable.showroom_lv_icon_1);
            } else if (liveRankingModel.levelId.equals("silver")) {
                ((ContentViewHolder) holder).img_level.setImageResource(R.drawable.showroom_lv_icon_2);
            } else if (liveRankingModel.levelId.equals("gold")) {
                ((ContentViewHolder) holder).img_level.setImageResource(R.drawable.showroom_lv_icon_3);
            } else if (liveRankingModel.levelId.equals("diamond")) {
                ((ContentViewHolder) holder).img_level.setImageResource(R.drawable.showroom_lv_icon_4);
            } else if (liveRankingModel.levelId.equals("niello")) {
                ((ContentViewHolder) holder).img_level.setImageResource(R.drawable.showroom_lv_icon_5);
            }
            ((ContentViewHolder) holder).tx_level.setText(liveRankingModel.getLevelNum());
        }

    }


    @Override
    public int getItemCount() {
        return liveRankingModelArrayList.size();

    }

    /**
     * Empties the shared list from the front and announces one removed range. With 4 items, index
     * 0 is removed four times and positions 0 to 3 are reported. An empty list sends nothing.
     */
    public void clearData() {
        int size = liveRankingModelArrayList.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {

                liveRankingModelArrayList.remove(0);
            }

            notifyItemRangeRemoved(0, size);
        }
    }

    /**
     * Holds a content row's views, including img_type, which the header holder does not have.
     */
    public static class ContentViewHolder extends RecyclerView.ViewHolder {
        private TextView textIndex;
        private ImageView avatar;
        private TextView textNickName;
        private TextView textGiftNumber;
        private ImageView img_type;
        private ImageView img_level;
        private TextView tx_level;
        private ToggleButton button_tracking;

        public ContentViewHolder(View view) {
            super(view);
            textIndex = (TextView) view.findViewById(R.id.textIndex);
            avatar = (ImageView) view.findViewById(R.id.avatar);
            textNickName = (TextView) view.findViewById(R.id.textNickName);
            textGiftNumber = (TextView) view.findViewById(R.id.textGiftNumber);
            button_tracking = (ToggleButton) view.findViewById(R.id.button_tracking);
            img_type = (ImageView) view.findViewById(R.id.img_type);
            img_level = (ImageView) view.findViewById(R.id.img_level);
            tx_level = (TextView) view.findViewById(R.id.tx_level);
        }
    }

    /**
     * Same views as ContentViewHolder, without the rank-type icon.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView textIndex;
        private ImageView avatar;
        private TextView textNickName;
        private TextView textGiftNumber;
        private ImageView img_level;
        private TextView tx_level;
        private ToggleButton button_tracking;

        public HeaderViewHolder(View view) {
            super(view);
            textIndex = (TextView) view.findViewById(R.id.textIndex);
            avatar = (ImageView) view.findViewById(R.id.avatar);
            textNickName = (TextView) view.findViewById(R.id.textNickName);
            textGiftNumber = (TextView) view.findViewById(R.id.textGiftNumber);
            button_tracking = (ToggleButton) view.findViewById(R.id.button_tracking);
            img_level = (ImageView) view.findViewById(R.id.img_level);
            tx_level = (TextView) view.findViewById(R.id.tx_level);
        }
    }
    /**
     * Swaps the reference that getItemCount and onBindViewHolder read. No change notification is
     * sent here.
     */
    public void updateList(ArrayList<LiveRankingModel> newList) {
        liveRankingModelArrayList = newList;
    }
}
