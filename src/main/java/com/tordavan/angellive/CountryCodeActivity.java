/*
 * Reads a JSON array of countries from the app's assets once in onCreate and hands it to
 * CountryCodeAdapter for the list. A row tap answers with RESULT_OK and that row's dial_code, then
 * closes. The back button closes without setting a result, so the caller gets the default canceled
 * result.
 */
package com.tordavan.angellive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tordavan.angellive.ui.CountryCodeAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Lists the countries from assets/country_code.json. A tap returns the country's dial code, such
 * as "+886", in the "bundle_country_code" extra.
 */
public class CountryCodeActivity extends Activity implements AdapterView.OnItemClickListener {
    private static final String TAG = CountryCodeActivity.class.getSimpleName();
    private static final String COUNTRY_CODE_FILE = "country_code.json";

    private CountryCodeAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_code);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The file is read on the main thread before the list is shown. An unreadable file yields
        // an empty list, so the screen still opens.
        mAdapter = new CountryCodeAdapter(this, loadCountryCodes());
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * Each element is an object with cht_name, code and dial_code. A file that cannot be read
     * gives an empty list.
     */
    private JsonArray loadCountryCodes() {
        // Try-with-resources closes the reader, and with it the asset stream, on both the return
        // and the catch path.
        try (Reader reader = new InputStreamReader(getAssets().open(COUNTRY_CODE_FILE), "UTF-8")) {
            return JsonParser.parseReader(reader).getAsJsonArray();
        } catch (IOException e) {
            // Only IOException, as thrown when the asset cannot be opened, lands here.
            Logger.e(TAG, "loadCountryCodes", e);
            return new JsonArray();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast expects each array element to be a JSON object. An object without dial_code
        // makes get return null, and the next line then throws.
        JsonObject country = ((JsonObject) mAdapter.getItem(position));
        Intent data = new Intent();
        data.putExtra("bundle_country_code", country.get("dial_code").getAsString());
        // RESULT_OK tells the caller's onActivityResult that a country was chosen and the extra is
        // present.
        setResult(RESULT_OK, data);
        finish();
    }
}
