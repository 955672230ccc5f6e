/*
 * Shows the embedded licenses page from the packaged assets in a WebView, reusing the same layout
 * as the app licenses screen, with a transparent background.
 */
package com.dalvetia.goldilocks.ui.home.about;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.ui.BaseFragment;

public class AboutLicensesFwFragment extends BaseFragment {
    private WebView webView;

    public static AboutLicensesFwFragment newInstance() {
        return new AboutLicensesFwFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tag = "AboutLicensesFwFragment";
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_about_licenses, container, false);

        // Get webview
        webView = view.findViewById(R.id.licenses_webview);
        // Same layout and WebView id as the app licenses screen; only the asset page differs.
        webView.loadUrl("file:///android_asset/www/embedded_licenses.html");
        webView.setBackgroundColor(Color.TRANSPARENT);

        return view;
    }
}
