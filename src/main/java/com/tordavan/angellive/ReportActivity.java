/*
 * Lets the user pick a reason for reporting a photo or a live master, then sends that report.
 * startActivity packs the subject id and type into the intent. onCreate calls setupViews, which
 * reads them back; when an id is present, loadReasons asks UserManagerImpl for the reason list
 * that matches mType. The reply reaches mReasonGernericTracker, which parses it with Gson and
 * passes it to setupList. Tapping a row sends that reason's id through the report call that
 * matches mType, and the result goes to mReportTracker.
 */
package com.tordavan.angellive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.tordavan.angellive.http.Response;
import com.tordavan.angellive.impl.UserManagerImpl;
import com.tordavan.angellive.model.ReportReason;
import com.tordavan.angellive.model.ReportReasons;
import com.tordavan.angellive.tracker.GenericTracker;
import com.tordavan.angellive.utils.UiUtils;
import com.google.gson.Gson;

public class ReportActivity
        extends Activity {
    private static final String TAG = ReportActivity.class.getSimpleName();
    /**
     * Values for the "type" extra; loadReasons and the click handler treat any value other than
     * TYPE_PHOTO as a live master report.
     */
    public static final int TYPE_PHOTO = 0;
    public static final int TYPE_MASTER = 1;
    private static final int MSG_SCROLL_TO_BOTTOM = 0;

    ListView mListView;
    String mSubjectId;
    /**
     * Stays TYPE_PHOTO until setupViews reads the extra, which also falls back to TYPE_PHOTO when
     * the extra is absent.
     */
    int mType = TYPE_PHOTO;

    /**
     * Parses the response content as ReportReasons JSON and builds the list from it; on error it
     * toasts and closes the screen, since there is nothing left to choose from.
     */
    GenericTracker mReasonGernericTracker = new GenericTracker() {
        @Override
        public void onSuccess(Response response) {
            final ReportReasons reasons = new Gson().fromJson(response.getContent(), ReportReasons.class);
            Logger.d(TAG, "reasons:" + new Gson().toJson(reasons));
            setupList(reasons);
        }

        @Override
        public void onError(String errMsg) {
            UiUtils.showToast(ReportActivity.this, "Server error!");
            finish();
        }
    };

    /**
     * Success shows the completion text and closes the screen; error keeps the screen open.
     */
    GenericTracker mReportTracker = new GenericTracker() {
        @Override
        public void onSuccess(Response response) {
            UiUtils.showToast(ReportActivity.this, getString(R.string.text_complete) );
            finish();
        }

        @Override
        public void onError(String errMsg) {
            UiUtils.showToast( ReportActivity.this, "Server error!" );

        }
    };

    /**
     * The extra keys "subjectId" and "type" must match the keys setupViews reads back.
     */
    public static void startActivity(Context ctx, String subjectId, int type) {
        final Intent intent = new Intent();
        intent.setClass(ctx, ReportActivity.class);
        intent.putExtra("subjectId", subjectId);
        intent.putExtra("type", type);

        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_picker);

        setupViews();
    }

    private void loadReasons() {
        if (mType == TYPE_PHOTO) {
            UserManagerImpl.get().getReportPhotoReasons(mReasonGernericTracker);
        } else {
            UserManagerImpl.get().getReportLiveMasterReasons(mReasonGernericTracker);
        }
    }

    private void setupList(final ReportReasons reasons) {
        // One display string per reason, in the order of reasons.reasons, so a clicked row
        // position indexes straight back into that array.
        String[] data = new String[reasons.reasons.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = reasons.reasons[i].description;
        }

        mListView = (ListView) this.findViewById(R.id.listView);
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, data);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Logger.d(TAG, "onItemClick:" + position);
                // position matches the array index because data was built in reasons order; the
                // reason id is sent as a decimal string, e.g. id 3 becomes "3".
                ReportReason r = reasons.reasons[position];
                if (mType == TYPE_PHOTO) {
                    UserManagerImpl.get().reportPhoto( mSubjectId, r.id + "", mReportTracker);
                } else {
                    UserManagerImpl.get().reportLiveMaster( mSubjectId, r.id + "", mReportTracker );
                }
            }
        });
    }

    private void setupViews() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
        } else {
            mType = intent.getIntExtra("type", TYPE_PHOTO);
            mSubjectId = intent.getStringExtra("subjectId");

            // Without a subject id there is nothing to report, so the screen closes instead of
            // loading reasons.
            if (mSubjectId == null) {
                UiUtils.showToast(this, "Unknonw Id!");
                finish();
            } else {
                loadReasons();
            }
        }
        // The back button is wired on every path, including the ones that already called finish.
        ImageButton imgBtnBack = (ImageButton) findViewById(R.id.imagebutton_back);
        imgBtnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ReportActivity.this.finish();
            }
        });
    }
}
