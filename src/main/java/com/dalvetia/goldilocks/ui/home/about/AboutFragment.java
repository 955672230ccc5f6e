/*
 * Shows the about screen rows for version, support, licenses, terms and legal information. Four of
 * the rows forward their taps to the host activity through AboutFragmentListener, which is set in
 * onAttach and cleared in onDetach. The legal information row is handled here, passing the text
 * shown in the row to GeoUtils.
 */
package com.dalvetia.goldilocks.ui.home.about;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.activities.BaseActivity;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.ui.BaseFragment;

public class AboutFragment extends BaseFragment {
    private AboutFragmentListener listener;

    private LinearLayout appVersionLayout;
    private TextView appVersionText;

    private LinearLayout supportLayout;
    private LinearLayout licensesLayout;
    private LinearLayout termsLayout;

    private LinearLayout legalInfoLayout;
    private TextView legalInfoText;

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // The host is checked at attach time, so a host without the interface fails before any row
        // can be tapped.
        if (context instanceof AboutFragmentListener) {
            listener = (AboutFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnAboutFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tag = "AboutFragment";
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_about_layout, container, false);

        // Version
        appVersionLayout = view.findViewById(R.id.linear_app_version);
        appVersionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAppVersionClicked();
            }
        });
        appVersionText = view.findViewById(R.id.app_version_sum);
        // The label is the app name followed by a fixed string, not a value read at run time.
        appVersionText.setText(getResources().getString(R.string.app_name) + " 6.1.4.128");

        // Support
        supportLayout = view.findViewById(R.id.linear_support);
        supportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSupportClicked();
            }
        });

        // Licenses
        licensesLayout = view.findViewById(R.id.linear_licenses);
        licensesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLicensesClicked();
            }
        });

        // TC
        termsLayout = view.findViewById(R.id.linear_terms_and_conditions);
        termsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTermsClicked();
            }
        });

        // Legal information
        legalInfoLayout = view.findViewById(R.id.linear_legal_information);
        legalInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads legalInfoText when the row is clicked; the field is assigned below, but
                // onCreateView has returned before any click can arrive. The host activity must be
                // a BaseActivity for the cast to succeed.
                GeoUtils.showLegalInformation((BaseActivity) getActivity(), legalInfoText.getText().toString());
            }
        });
        legalInfoText = view.findViewById(R.id.legal_information_sum);
        // The shown text is the resource string formatted with a fixed argument, and the same text
        // is what the legal click passes on.
        legalInfoText.setText(getString(R.string.about_legal_information_sum, "2018"));

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Drops the host reference once the fragment is no longer attached to it.
        listener = null;
    }

    public interface AboutFragmentListener {
        void onAppVersionClicked();
        void onSupportClicked();
        void onLicensesClicked();
        void onTermsClicked();
    }
}
