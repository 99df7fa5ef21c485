/*
 * Shows one photo post full screen. The Photo passed under the intent extra "photo" is wrapped in
 * a PhotoModifier, and its id is used to fetch fresh post info from the service. Each successful
 * fetch rebuilds the modifier and binds the image, owner, like, comment and count views. The
 * activity registers itself as the modifier's listener, so like changes refresh the like count and
 * toggle. A popup menu controller receives the current modifier when More is tapped and can delete
 * the photo, which closes the screen. The latest photo is handed back as the result on finish.
 */
package com.tordavan.angellive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tordavan.angellive.feeds.PhotoModifier;
import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.model.Photo;
import com.tordavan.angellive.model.PhotoInfo;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.ui.FountainView;
import com.tordavan.angellive.utils.UiUtils;
import com.tordavan.angellive.utils.Utils;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

public class ViewPhotoActivity extends Activity implements
		PhotoModifier.ModifyListener{
	private static final String TAG = ViewPhotoActivity.class.getSimpleName();
	ProgressDialog progressDialog;
	FrameLayout mFrameLayout;
	private View mMenu;
	private PhotoModifier mPhoto;
	PhotoMenuController menuController;
	/**
	 * The photo goes in as an extra under "photo", the same key setupViews reads back with
	 * getSerializableExtra and finish writes the result to.
	 */
	public static Intent newStartIntent(Context context, Photo photo) {
		Intent intent = new Intent();
		intent.setClass(context, ViewPhotoActivity.class);
		intent.putExtra("photo", photo);
		return intent;

	}
	public static void startActivity(Context context, Photo photo) {
		Intent intent = newStartIntent(context, photo);
		context.startActivity(intent);

	}

	FountainView mFountainView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_photo);

		setupViews();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// mPhoto stays null when the start intent carried no photo, and then no refresh is made.
		// On a fresh start setupViews has already issued this request, so two requests go out.
		if (mPhoto != null) {
			getPhotoPostInfo(mPhoto.getPhoto().getId());
		}
	}

	@Override
	public void onBackPressed() {
		// A press while the popup menu is showing only closes the menu; a second press leaves the
		// screen.
		if (mMenu.getVisibility() == View.VISIBLE) {
			Utils.dismissMenu(mMenu, 200L);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void finish() {
		// Every exit path (back button, delete, photo not found) ends here. The modifier's photo,
		// which may have been replaced by a fetch or changed by a like, is returned with
		// RESULT_OK; without a photo no result is set.
		if (mPhoto != null){
			Intent data = new Intent();
			data.putExtra("photo",  mPhoto.getPhoto());
			setResult(RESULT_OK, data);
		}
		super.finish();
	}

	private void setupViews() {
		mFrameLayout = (FrameLayout) findViewById(R.id.view_content);

		// The photo card is inflated without a parent and then added to the frame, which is why
		// its views are later looked up through mFrameLayout.
		View viewPhoto = getLayoutInflater().inflate(R.layout.image_list_item, null);

		mFrameLayout.addView(viewPhoto);


        Intent intent = getIntent();
		if (intent != null) {
			mPhoto = PhotoModifier.createModifier((Photo)intent.getSerializableExtra("photo"));

            Logger.d(TAG, "onCreate#photo="+mPhoto);
		}

		if (mPhoto != null) {
			getPhotoPostInfo(mPhoto.getPhoto().getId());
		}

		ImageButton ibnBack = (ImageButton) findViewById(R.id.imagebutton_back);
		ibnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});


		View btnMore = viewPhoto.findViewById(R.id.button_more);
		btnMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The menu is given mPhoto at click time because updatePhotoInfo replaces the
				// modifier after each fetch, so the instance passed at construction can be stale.
				menuController.setPhoto(mPhoto);
				Utils.popupMenu(mMenu, 300L);
			}
		});

		mFountainView = (FountainView) mFrameLayout
				.findViewById(R.id.fountainView);

		// onBackPressed reads mMenu without a null check, so it must be assigned here during
		// onCreate.
		mMenu = findViewById(R.id.menu);
		menuController = new PhotoMenuController(this, mMenu, mPhoto,
				new PhotoMenuController.OnDeleteListener() {

					@Override
					public void onDeleting() {
						// progressDialog is shared between the callbacks: onDeleting opens it and
						// onDeleted closes it before leaving the screen.
						progressDialog = UiUtils.showProgress(ViewPhotoActivity.this, getString(R.string.please_wait));
						
					}

					@Override
					public void onDeleted() {
						UiUtils.closeProgress(ViewPhotoActivity.this, progressDialog);
						finish();
					}

					@Override
					public void onEdited() {
					}

				});
	}

	/**
	 * A null or empty id skips the request. On success the body is parsed as PhotoInfo. A null
	 * result or a missing photoInfo means the post no longer exists, so a toast is shown and the
	 * screen closes. Errors are only logged and leave the views as they were.
	 */
	private void getPhotoPostInfo(String photoId) {
		if (TextUtils.isEmpty(photoId))
			return;
		AngelLiveServiceHelper.getPhotoPostInfo(
				new GenericTracker() {

					@Override
					public void onSuccess(Response response) {
						Gson gson = new Gson();

						PhotoInfo info = gson.fromJson(response.getContent(),
								PhotoInfo.class);
						if (info != null && info.photoInfo != null) {
							final Photo photo = info.photoInfo;
							Logger.d(TAG, "getPhotoPostInfo#"+photo);
							updatePhotoInfo(photo);
						} else {
							UiUtils.showToast(ViewPhotoActivity.this, getString(R.string.photo_not_existed));
							finish();
						}

					}

					@Override
					public void onError(String curlCommand) {
						Logger.e(TAG, curlCommand);
					}

				}, photoId);

	}

	/**
	 * Each call builds a new modifier around the fetched photo, reattaches this activity as its
	 * listener and rebinds every view. The click handlers capture this photo instance.
	 */
	private void updatePhotoInfo(final Photo photo) {
		if (photo == null)
			return;
		mPhoto = PhotoModifier.createModifier(photo);
		mPhoto.setModifyListener(this);

		ImageView imageView = (ImageView) mFrameLayout
				.findViewById(R.id.imageview_viewphoto);
		Picasso.with(this)
				.load(photo.getPhotoPath())
				.placeholder(R.drawable.empty_photo)
				.into(imageView);
		imageView = (ImageView) mFrameLayout
				.findViewById(R.id.imageview_thumbImage);
		Picasso.with(this)
				.load(photo.getOwner().getProfileThumbPicture())
				.placeholder(R.drawable.live_personal_photo_100)
				.into(imageView);
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HostIntroActivity.startActivity(ViewPhotoActivity.this,
						photo);
			}
		});
		ToggleButton btnLike = (ToggleButton) mFrameLayout
				.findViewById(R.id.button_like);
		// The toggle itself ignores touches, so taps land on its parent, whose handler reaches the
		// toggle as child 0.
		btnLike.setEnabled(false);
		btnLike.setClickable(false);

		btnLike.setChecked(photo.isLiked());
		
		((View)btnLike.getParent()).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This relies on the toggle being the parent's first child. Every tap calls
				// setLike(true) and plays the fountain animation, even when the photo is already
				// liked. The check is only ever forced on here, never off.
				CompoundButton cb = (CompoundButton)((ViewGroup)v).getChildAt(0);
				Logger.d(TAG, "click like: "+cb.isChecked());
				mPhoto.setLike(true);
				mFountainView.shotOneAnimation();
				if (!cb.isChecked()) {
					cb.setChecked(true);
				}
			}
		});
	

		ImageButton btnComment = (ImageButton) mFrameLayout
				.findViewById(R.id.imagebutton_comment);
		btnComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommentActivity.startActivity(ViewPhotoActivity.this, photo);
			}
		});

		TextView tvLivemaster = (TextView) mFrameLayout
				.findViewById(R.id.textview_livemaster);
		tvLivemaster.setText(photo.getOwner().getNickname());
		TextView tvCreateAt = (TextView) mFrameLayout
				.findViewById(R.id.textview_createat);
		tvCreateAt.setText(Utils.getPastString(photo.getCreateAt()));
		TextView tvContent = (TextView) mFrameLayout
				.findViewById(R.id.textview_content);
		tvContent.setText(photo.getContent());
		TextView tvLikes = (TextView) mFrameLayout
				.findViewById(R.id.textview_likes);
		tvLikes.setText(getString(R.string.number_of_like, String.valueOf(photo.getLikes())));
		TextView tvComments = (TextView) mFrameLayout
				.findViewById(R.id.textview_comments);
		tvComments.setText(getString(R.string.number_of_comments,
				String.valueOf(photo.getComments())));
		tvComments.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommentActivity.startActivity(ViewPhotoActivity.this, photo);
			}
		});
	}

	/**
	 * Called by the modifier after a change. A negative like count is shown as 0, for example -1
	 * displays as 0, and the toggle mirrors the photo's liked flag.
	 */
	@Override
	public void PhotoModified(Photo photo) {
		TextView tvLikes = (TextView)mFrameLayout.findViewById(R.id.textview_likes);
		int likes = photo.getLikes();
		tvLikes.setText(getString(R.string.number_of_like, String.valueOf(likes < 0? 0 : likes)));
		ToggleButton btnLike = (ToggleButton)mFrameLayout.findViewById(R.id.button_like);
		btnLike.setChecked(photo.isLiked());
	}

}
