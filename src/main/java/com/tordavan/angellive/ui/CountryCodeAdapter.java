/*
 * Supplies list rows from a Gson JsonArray of country objects. Each row's text is built from the
 * object's cht_name, code and dial_code inside full-width parentheses. For example, code US with
 * dial_code +1 gives "name（US, +1）". Rows reuse convertView when the list supplies one.
 */
package com.tordavan.angellive.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tordavan.angellive.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class CountryCodeAdapter extends BaseAdapter {
    private Context context;
    private JsonArray countryCodeArray;

    public CountryCodeAdapter(Context context, JsonArray countryCodeArray) {
        this.context = context;
        this.countryCodeArray = countryCodeArray;
    }

    @Override
    public int getCount() {
        return countryCodeArray.size();
    }

    @Override
    public Object getItem(int position) {
        // This returns the raw JsonElement at that position, and callers must read its fields
        // themselves.
        return countryCodeArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A layout is inflated only when there is no recycled row to reuse, and it is attached
            // to the parent only for layout parameters.
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_country_code, parent, false);
        }

        JsonObject countryCodeObject = countryCodeArray.get(position).getAsJsonObject();
        if (countryCodeObject != null) {
            ((TextView) convertView.findViewById(R.id.textCountry)).setText(countryCodeObject.get("cht_name").getAsString() + "（" + countryCodeObject.get("code").getAsString() + ", " + countryCodeObject.get("dial_code").getAsString() + "）");
        }

        return convertView;
    }
}
