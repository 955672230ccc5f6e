/*
 * A small menu with two rows, app licenses and Fw licenses, whose taps are forwarded to the host
 * activity. The host must implement AboutLicensesListener; onAttach checks this and throws
 * otherwise, and the listener is never cleared here.
 */
package com.dalvetia.goldilocks.ui.home.about;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.ui.BaseFragment;

public class AboutLicensesFragment extends BaseFragment {
    private AboutLicensesListener listener;

    private LinearLayout appLicensesLayout;
    private LinearLayout fwLicensesLayout;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // The host is checked at attach time so a host without the interface fails before either
        // row can be tapped.
        if (context instanceof AboutLicensesListener) {
            listener = (AboutLicensesListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnAboutLicFragmentInteractionListener");
        }
    }

    public static AboutLicensesFragment newInstance() {
        return new AboutLicensesFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tag = "AboutLicensesFragment";
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_about_licenses_layout, container, false);

        // App Licenses
        appLicensesLayout = view.findViewById(R.id.linear_lic_app);
        // Tapping the app row only forwards to the host, which decides what to show next.
        appLicensesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAppLicensesClicked();
            }
        });

        // FW Licenses
        fwLicensesLayout = view.findViewById(R.id.linear_lic_fw);
        // Tapping the Fw row forwards to the host in the same way.
        fwLicensesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFwLicensesClicked();
            }
        });

        return view;
    }

    public interface AboutLicensesListener {
        void onAppLicensesClicked();
        void onFwLicensesClicked();
    }
}
