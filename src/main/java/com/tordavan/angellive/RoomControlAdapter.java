/*
 * Binds search results to list rows. Each row shows the user's name, an avatar fetched for that
 * row, and a switch icon that is on when the user's id appears in the controller list. Tapping the
 * switch reports the user id and the wanted new state to the listener set by the activity, which
 * makes the server call and then passes in a fresh controller list.
 */
package com.tordavan.angellive;

import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.model.LiveControllerListData;
import com.tordavan.angellive.model.LiveMaster;
import com.tordavan.angellive.model.SearchData;
import com.tordavan.angellive.tracker.GenericTracker;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class RoomControlAdapter extends BaseQuickAdapter<SearchData, BaseViewHolder> {

		/**
		 * Starts empty so rows can be drawn before any list arrives; setControllerList swaps the
		 * reference, and the caller must then call notifyDataSetChanged.
		 */
		List<LiveControllerListData> controllerList = new ArrayList<>();

		public RoomControlAdapter() {
				super(R.layout.item_room_control);
		}

		public void setControllerList(List<LiveControllerListData> controllerList) {
				this.controllerList = controllerList;
		}

		private OnItemClickListener onItemClickListener;

		public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
				this.onItemClickListener = onItemClickListener;
		}

		@Override
		protected void convert(final BaseViewHolder helper, final SearchData item) {
			// Tagging the avatar with this row's item lets the reply below detect whether the view
			// was recycled for another item in the meantime.
			helper.getView(R.id.avatar).setTag(R.id.avatar, item);
			AngelLiveServiceHelper.getLiveMasterInfo(new GenericTracker() {
						@Override
						public void onSuccess(Response response) {
								if (response == null) {
												onError("getLiveMasterInfo");
										return;
								}
								// The view now shows a different user, so loading this picture
								// into it would show the wrong avatar.
								if (helper.getView(R.id.avatar).getTag(R.id.avatar) != item) {
										return;
								}
								String content = response.getContent();
								LiveMaster result = new Gson().fromJson(content, LiveMaster.class);

								Glide.with(mContext).load(result.getProfilePicture()).into((ImageView) helper.getView(R.id.avatar));
						}

						@Override
						public void onError(String err) {

						}
					},item.getId());

				helper.setText(R.id.name, item.getNickname());
				boolean isController = false;
				// Linear scan by id; a row counts as a controller if any entry matches.
				for (LiveControllerListData controller : controllerList) {
					if (controller.getId().equals(item.getId())) {
						isController = true;
							break;
					}
				}
				if (isController) {
					helper.setImageResource(R.id.control, R.mipmap.set_ccontrol_button_on);
				} else {
					helper.setImageResource(R.id.control, R.mipmap.set_ccontrol_button_off);
				}
				final boolean finalIsController = isController;
				helper.getView(R.id.control).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
								if (onItemClickListener != null) {
										// Sends the opposite of the state captured when the row
										// was bound: an off row asks to be bound, an on row asks
										// to be unbound.
										onItemClickListener.onItemClick(item.getId(), !finalIsController);
								}
						}
				});
		}

		public interface OnItemClickListener {
				void onItemClick(String userId, boolean isBind);
		}
}
