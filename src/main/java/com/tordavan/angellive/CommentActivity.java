/*
 * Loads a photo's comments from the server into a list and posts new comments on that photo.
 * onCreate reads the photo, wires the back and send buttons and fetches the list. A successful
 * post clears the input box and fetches the whole list again, so the rows always come from the
 * server rather than from local inserts. CommentAdapter holds a copy of the last fetched list and
 * binds each row through a cached Holder.
 */
package com.tordavan.angellive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.UserManagerImpl;
import com.tordavan.angellive.model.Comments;
import com.tordavan.angellive.model.Photo;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.utils.Utils;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the comments of the photo passed in the "photo" extra and posts new ones. Only the photo
 * id is read, so a Photo holding just its id is enough.
 */
public class CommentActivity extends Activity implements View.OnClickListener {
    private static final String TAG = CommentActivity.class.getSimpleName();

    private Photo mPhoto;
    private EditText mEditComment;
    private CommentAdapter mAdapter;

    /**
     * Stored as the row's tag, so a recycled row does not look its views up again.
     */
    private static class Holder {
        public ImageView avatar;
        public TextView name;
        public TextView comment;
        public TextView date;
    }

    /**
     * The photo goes in as an extra and comes back through getSerializableExtra.
     */
    public static void startActivity(Context context, Photo photo) {
        Intent intent = new Intent();
        intent.setClass(context, CommentActivity.class);
        intent.putExtra("photo", photo);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        mPhoto = (Photo) getIntent().getSerializableExtra("photo");
        Logger.d(TAG, "onCreate#photo=" + mPhoto);

        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnSend).setOnClickListener(this);
        mEditComment = findViewById(R.id.edit_comment);

        // The adapter starts empty, and rows appear when the first fetch returns.
        mAdapter = new CommentAdapter(this);
        ((ListView) findViewById(R.id.listView)).setAdapter(mAdapter);

        fetchComments();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnSend:
                sendComment();
                break;
        }
    }

    private void fetchComments() {
        // A failed fetch is only logged, and the list keeps whatever it showed before.
        UserManagerImpl.get().getPhotoCommentList(new GenericTracker() {
            @Override
            public void onSuccess(Response response) {
                // Gson returns null for an empty body, which is why comments is checked for null
                // below.
                Comments comments = new Gson().fromJson(response.getContent(), Comments.class);
                // An error body parses without a comment list and leaves the rows as they are.
                if (comments != null && comments.comments != null) {
                    mAdapter.update(comments.comments);
                }
            }

            @Override
            public void onError(String error) {
                Logger.d(TAG, "" + error);
            }
        }, mPhoto.getId(), 10000, 0);
    }

    /**
     * An empty comment, or one of blanks only, is not sent. After a post the list is reloaded.
     */
    private void sendComment() {
        // The trimmed text is what gets sent, so leading and trailing blanks never reach the
        // server.
        final String comment = mEditComment.getText().toString().trim();
        if (TextUtils.isEmpty(comment)) {
            Toast.makeText(this, R.string.please_enter_message, Toast.LENGTH_SHORT).show();
            return;
        }

        UserManagerImpl.get().createPhotoComment(new GenericTracker() {
            @Override
            public void onSuccess(Response response) {
                Logger.d(TAG, "createPhotoComment:" + response);
                // The box is cleared only after success, so a failed post keeps the text for
                // another try.
                mEditComment.setText("");
                // The list is reloaded instead of adding a row locally, so the new comment appears
                // with the server's name, picture and time.
                fetchComments();
            }

            @Override
            public void onError(String error) {
                Logger.d(TAG, "" + error);
                Toast.makeText(CommentActivity.this, R.string.post_failed, Toast.LENGTH_SHORT).show();
            }
        }, mPhoto.getId(), comment);
    }

    class CommentAdapter extends BaseAdapter {
        /**
         * update replaces this list rather than editing it.
         */
        List<Comments.Comment> mList = new ArrayList<>();
        Context mContext;

        CommentAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Comments.Comment getItem(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View rowView = view;
            Holder holder;
            // A row is inflated only when no recycled view is offered.
            if (rowView == null) {
                holder = new Holder();
                rowView = LayoutInflater.from(mContext).inflate(R.layout.list_item_comment, viewGroup, false);
                holder.avatar = (ImageView) rowView.findViewById(R.id.avatar);
                holder.name = (TextView) rowView.findViewById(R.id.name);
                holder.comment = (TextView) rowView.findViewById(R.id.comment);
                holder.date = (TextView) rowView.findViewById(R.id.date);
                rowView.setTag(holder);
            } else {
                holder = (Holder) rowView.getTag();
            }
            Comments.Comment data = getItem(i);
            // Picasso refuses an empty path, so a user without an avatar gets the placeholder.
            if (!TextUtils.isEmpty(data.personThumbImg)) {
                Picasso.with(mContext).load(data.personThumbImg).placeholder(R.drawable.live_personal_photo_100).into(holder.avatar);
            } else {
                // Cancelling the earlier load keeps a recycled row from later showing the previous
                // comment's avatar.
                Picasso.with(mContext).cancelRequest(holder.avatar);
                holder.avatar.setImageResource(R.drawable.live_personal_photo_100);
            }
            holder.name.setText(data.userName);
            holder.comment.setText(data.comment);
            holder.date.setText(Utils.getPastString(data.createAt));
            return rowView;
        }

        public void update(List<Comments.Comment> list) {
            // Copying means later changes to the caller's list do not reach the adapter unseen by
            // notifyDataSetChanged.
            mList = new ArrayList<>(list);
            notifyDataSetChanged();
        }
    }
}
