/*
 * Loads one picture, either from a file path extra or by resolving a content uri to a file path
 * through the media store, and swaps filter, clarity and edit pages into one container under three
 * tabs. A page chooses a filter through switchFilter and can show the shared seek bar; each user
 * move then reapplies that filter to the loaded bitmap and shows the result. The next button
 * writes the filtered picture, if there is one, to the cache directory and opens
 * ImageCommentActivity with the resulting path. onProgress expects switchFilter to have been
 * called first, since it uses the filter without a null check.
 */
package com.tordavan.angellive;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 照片处理
 */
public class ImageProcessActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Indices match the order in which initTab adds the tab views to mTabs; switchTab picks the
     * title by that index.
     */
    private static final int TAB_IMAGE_FILTER = 0;
    private static final int TAB_IMAGE_CLARITY = 1;
    private static final int TAB_IMAGE_EDIT = 2;

    private List<ImageView> mTabs = new ArrayList<>();
    private TextView mTitle;
    private ImageView mPhoto;

    // 保存当前显示的图片地址
	private String mPicturePath;

    SeekBar mSeekBar;
    // The picture as loaded: every filter starts from it.
    private Bitmap mBitmap;
    /**
     * Last result of onProgress; it stays null until a filter is applied, and that decides whether
     * saveFilteredPicture writes anything.
     */
    private Bitmap mFilteredBitmap;
    private ImageFilterFragment.ImageFilter mFilter;
	
    /**
     * Passes both the uri and the path; onCreate uses the path when it is present and falls back
     * to the uri.
     */
    public static void startActivity(Context context, Uri uri, String picturePath) {
        Intent intent = new Intent();
        intent.setClass(context, ImageProcessActivity.class);
        intent.setData(uri);
		intent.putExtra("image_file", picturePath);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_process);

        mPhoto = findViewById(R.id.photo);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);
        mTitle = findViewById(R.id.title);
		
		String imageFile = getIntent().getStringExtra("image_file");
		if (imageFile != null) {
			loadImageFromFile(imageFile);
		} else {
			Uri uri = getIntent().getData();
			loadImage(uri);
		}
				
        //Init Tab
        initTab();
        initSeekBar();
    }
	
	/**
	 * Decoding runs on a pool thread and the fields are set on the UI thread, so mBitmap stays
	 * null until then and onProgress does nothing meanwhile; a failed decode leaves it null.
	 */
	private void loadImageFromFile(final String filePath) {
        // Decode the image off the UI thread
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPicturePath = filePath;
                        mBitmap = bitmap;
                        mPhoto.setImageBitmap(bitmap);
                    }
                });
            }
        });
	}

    /**
     * A null uri loads nothing, leaving mBitmap null.
     */
    private void loadImage(Uri uri){
        if (uri == null) {
            return;
        }

        AsyncTask<Uri, Void, String> appTask = new AsyncTask<Uri, Void, String>() {
            @Override
            protected String doInBackground(Uri... params) {
                Uri uri = params[0];
                String picturePath = null;
                // Resolves the uri to a file path through the DATA column.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                // A null cursor, an empty one or a missing DATA column each pass a null path on to
                // onPostExecute.
                Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                if (cursor == null) {
                    return null;
                }
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (cursor.moveToFirst() && columnIndex >= 0) {
                    picturePath = cursor.getString(columnIndex);
                }
                cursor.close();
                return picturePath;
            }

            @Override
            protected void onPostExecute(String picturePath) {
                mPicturePath = picturePath;
                Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
                mBitmap = bitmap;
                mPhoto.setImageBitmap(bitmap);
            }
        };
        appTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
    }
	
    /**
     * Tabs are added in index order; the first page is added only when the container is empty, so
     * a fragment the manager restored is kept.
     */
    private void initTab() {
        ImageView filterTab = findViewById(R.id.filter);
        filterTab.setOnClickListener(this);
        mTabs.add(filterTab);

        ImageView clarityTab = findViewById(R.id.clarity);
        clarityTab.setOnClickListener(this);
        mTabs.add(clarityTab);

        ImageView editTab = findViewById(R.id.edit);
        editTab.setOnClickListener(this);
        mTabs.add(editTab);

        //Default select first tab
        switchTab(mTabs.get(TAB_IMAGE_FILTER));

        Fragment fragment = new ImageFilterFragment();
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(R.id.tab_content) == null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.tab_content, fragment);
            transaction.commit();
        }
    }

    @Override
    public void onClick(View v) {
        // A tab click both highlights the tab and replaces the page, even when that tab is already
        // selected.
        if(mTabs.contains(v)){
            switchTab(v);
            onTabClicked(v);
        }else if(v.getId() == R.id.back){
            onBackPressed();
        }else if(v.getId() == R.id.next){
            setImageComment();
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes directly, so the back-stack entries added by the tab pages are never popped by
        // the back key.
        finish();
    }

    /**
     * Tabs are matched by identity; the matching index picks the title and every other tab is
     * deselected.
     */
    private void switchTab(View view){
        for(int i=0;i<mTabs.size();i++){
            ImageView tab = mTabs.get(i);
            if(tab == view){
                tab.setSelected(true);
                switch (i){
                    case TAB_IMAGE_FILTER:
                        mTitle.setText(R.string.image_filter);
                        break;
                    case TAB_IMAGE_CLARITY:
                        mTitle.setText(R.string.image_clarity);
                        break;
                    case TAB_IMAGE_EDIT:
                        mTitle.setText(R.string.image_edit);
                        break;
                }
            }else{
                tab.setSelected(false);
            }
        }
    }

    private void onTabClicked(View view){
        int id = view.getId();
        if (id == R.id.filter) {
            startFilter();
        } else if (id == R.id.clarity) {
            startClarity();
        } else if (id == R.id.edit) {
            startEdit();
        }
    }

    /**
     * Each call builds a new page and records the replacement on the back stack; startClarity and
     * startEdit do the same with their own pages.
     */
    private void startFilter(){
        Fragment fragment = new ImageFilterFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.tab_content, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void startClarity(){
        Fragment fragment = new ImageClarityFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.tab_content, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void startEdit(){
        Fragment fragment = new ImageEditFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.tab_content, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Saving comes first so that mPicturePath already points at the filtered copy when one was
     * made.
     */
    private void setImageComment() {
        saveFilteredPicture();
        Intent intent = new Intent();
        intent.setClass(this, ImageCommentActivity.class);
		intent.putExtra("picturePath", mPicturePath);
        startActivity(intent);
    }

    /**
     * The slider is hidden until a page shows it. Only the user's moves are applied here; pages
     * that set it call onProgress themselves.
     */
    private void initSeekBar() {
        mSeekBar = findViewById(R.id.seekbar);
        showSeekBar(false);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    onProgress(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    /**
     * Only stores the filter; the picture changes on the next onProgress.
     */
    public void switchFilter(ImageFilterFragment.ImageFilter filter) {
        mFilter = filter;
    }

    public void showSeekBar(boolean show) {
        mSeekBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setSeekBarProgress(int progress) {
        mSeekBar.setProgress(progress);
    }

    /**
     * Shows the loaded picture with the current filter at this strength (0 to 100). Nothing
     * happens before the picture has loaded.
     */
    public void onProgress(int progress) {
        if (mBitmap == null) {
            return;
        }
        // The filter always starts from the loaded bitmap, so strengths do not stack: moving to 80
        // and then 40 shows the 40 result of the original.
        mFilter.setProgress(progress);
        mFilteredBitmap = mFilter.apply(mBitmap);
        mPhoto.setImageBitmap(mFilteredBitmap);
    }

    /**
     * Once a filter was applied, the filtered picture is written to the cache and posted instead
     * of the loaded file.
     */
    private void saveFilteredPicture() {
        if (mFilteredBitmap == null) {
            return;
        }
        // The timestamp gives each save its own file name in the cache directory.
        File file = new File(getCacheDir(), "filtered_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90.
            mFilteredBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            mPicturePath = file.getPath();
        } catch (IOException e) {
            Logger.e("ImageProcessActivity", "saveFilteredPicture: " + e.getMessage());
        }
    }
}
