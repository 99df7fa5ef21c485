/*
 * Shows popular live masters in a RecyclerView with a three-column grid. On create it shows a
 * progress dialog and fetches the hot list. It parses the response with Gson and builds a
 * RecommendsAdapter over the master list. A span lookup gives the first nine items one cell each
 * and every later item a full row, which matches the adapter's two view types. Both the complete
 * button and back lead to MainActivity.
 */
package com.tordavan.angellive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.FeedManagerImpl;
import com.tordavan.angellive.model.LiveMasters;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.utils.UiUtils;
import com.google.gson.Gson;

public class RecommendsActivity extends Activity {

    private static final String TAG = RecommendsActivity.class.getSimpleName();

    /**
     * Starts this activity with an explicit intent that carries no extras.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context,RecommendsActivity.class);
        context.startActivity(intent);
    }

    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;

    RecommendsAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommends);
        // Binding must follow setContentView so the bound views exist.
        ButterKnife.bind(this);
        fetchData();
    }

    LiveMasters liveMasters = null;
    private void setupViews() {
        adapter = new RecommendsAdapter();
        // setData stores the list itself and sends no change notice, so it is set before the
        // adapter is attached.
        adapter.setData(liveMasters.liveList);

        GridLayoutManager lm = new GridLayoutManager(this,3);
        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Out of three spans, each of the first nine items takes one, so they fill three
                // rows of three. From position 9 on, each item takes all three. Keep the 9 equal
                // to RecommendsAdapter.getItemViewType.
                if( position < 9 )  return 1;
            else  return 3;
            }
        });
        recyclerView.setLayoutManager(lm);
        recyclerView.setAdapter(adapter);
    }

    private void fetchData() {
        final ProgressDialog progressDialog = UiUtils.showProgress(this,getString(R.string.please_wait));
        FeedManagerImpl.get().getHotList(new GenericTracker() {
            @Override
            public void onSuccess(Response response) {
                Logger.d(TAG, "fetch# " + response);
                // The dialog is closed before parsing, on success and on error alike.
                UiUtils.closeProgress(RecommendsActivity.this,progressDialog);
                liveMasters = new Gson().fromJson(response.getContent(),LiveMasters.class);
                Logger.d(TAG, "fetch# " + liveMasters);

                // Gson gives null for empty content; then nothing is shown.
                if( liveMasters == null )
                    return;
                setupViews();
            }

            @Override
            public void onError(String error) {
                UiUtils.closeProgress(RecommendsActivity.this,progressDialog);
            }
        });
    }

    @OnClick(R.id.btnComplete)
    void onCompleteClick() {
        onBackPressed();
    }

    /**
     * super is not called, so back opens MainActivity rather than finishing this activity.
     */
    @Override
    public void onBackPressed() {
        MainActivity.startActivity(this);
    }
}
