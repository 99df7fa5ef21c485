/*
 * Shows the app's privacy policy, a bundled HTML asset, in a WebView inside an AlertDialog hosted
 * by a DialogFragment; onCreateDialog inflates the layout, configures its WebView through
 * setupWebView, and sets the view on the builder.
 */
package com.tordavan.angellive;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class PrivacyPolicyDialog extends DialogFragment {
    private static final String TAG = PrivacyPolicyDialog.class.getSimpleName();

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null root because the dialog has no parent view yet.
        View view = inflater.inflate(R.layout.fragment_privacy, null);
        setupWebView((WebView)view.findViewById(R.id.webview));
        builder.setView(view);
        return builder.create();
    }

    void setupWebView(WebView webView){
        WebSettings settings = webView.getSettings();
        String encoding = "UTF-8";
        // The encoding is set to UTF-8 only when the current default differs, ignoring case. Both
        // the old and new values are logged.
        String encodingOld = settings.getDefaultTextEncodingName();
        if(!encoding.equalsIgnoreCase(encodingOld))
            settings.setDefaultTextEncodingName(encoding);
        String encodingNew = settings.getDefaultTextEncodingName();
        Logger.d(TAG, "web view default encoding, old:" + encodingOld + ", new:" + encodingNew);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/privacy_policy.html");
    }
}
