/*
 * Shows the terms and conditions as HTML in a WebView. The text is stored in two string resources
 * that are joined before loading.
 */
package com.dalvetia.goldilocks.ui.home.about;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.ui.BaseFragment;

public class AboutTermsAndConditionsFragment extends BaseFragment
{
    public static AboutTermsAndConditionsFragment newInstance()
    {
        return new AboutTermsAndConditionsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.tag = "AboutTermsAndConditionsFragment";
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_about_terms_and_conditions, container, false);

        // display terms and conditions in the webview
        WebView webView = root.findViewById(R.id.terms_and_conditions_webview);
        String part1 = getString(R.string.dialog_terms_and_conditions_message_p1_8);
        String part2 = getString(R.string.dialog_terms_and_conditions_message_p9_16);
        // part1 comes first, then part2, in one HTML string with no separator. A null base URL and
        // null history URL load it as plain inline data with UTF-8 encoding.
        webView.loadDataWithBaseURL(null, part1 + part2, "text/html", "utf-8", null);

        return root;
    }
}
