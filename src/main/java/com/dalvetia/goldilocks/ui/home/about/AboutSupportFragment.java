/*
 * Shows the support screen and, on button tap, a dialog of four contact rows. Two rows dial a
 * phone number from resources, one opens the support site and one starts an email. Each row builds
 * an ACTION_VIEW intent with a URI and starts it through a system chooser, so the user picks the
 * app.
 */
package com.dalvetia.goldilocks.ui.home.about;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.ui.BaseFragment;

public class AboutSupportFragment extends BaseFragment
{
    public static AboutSupportFragment newInstance()
    {
        // No arguments bundle is attached, so the fragment needs no state from its caller.
        return new AboutSupportFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // tag is a field inherited from BaseFragment, set here to this class's name.
        this.tag = "AboutSupportFragment";
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_about_support, container, false);

        Button btnSupport = root.findViewById(R.id.about_support_direct_button);
        // Each tap calls showSupportDialog, which inflates and builds a new dialog, so no dialog
        // instance is kept between taps.
        btnSupport.setOnClickListener(view -> showSupportDialog(view));

        return root;
    }

    private void showSupportDialog(View view)
    {
        // The builder takes the hosting activity as its context. The dialog layout is inflated
        // with no parent because the builder becomes its container through setView.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        View viewInflated = View.inflate(getContext(), R.layout.dialog_about_support_direct, null);

        builder.setView(viewInflated);

        RelativeLayout rel_phone_support = viewInflated.findViewById(R.id.rel_phone_support);
        rel_phone_support.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The number string is read when the row is clicked, not when the dialog is built,
                // and dialPhone trims it before building the tel URI.
                dialPhone(getResources().getString(R.string.about_support_number_mobile));
            }

        });

        RelativeLayout rel_site_support = viewInflated.findViewById(R.id.rel_site_support);
        rel_site_support.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // None of the four row handlers dismisses the dialog, so it stays open behind
                // whatever app the chooser starts.
                openWebsite();
            }

        });

        RelativeLayout rel_mail_support = viewInflated.findViewById(R.id.rel_mail_support);
        rel_mail_support.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                composeEmail();
            }

        });

        RelativeLayout rel_phone_office = viewInflated.findViewById(R.id.rel_phone_office);
        rel_phone_office.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                dialPhone(getResources().getString(R.string.about_support_number_office));
            }

        });

        // The dialog is created and shown only after all four row listeners are attached.
        builder.create().show();
    }

    private void composeEmail()
    {
        // Prefixing the address resource with "mailto:" makes a URI that email apps register for
        // under ACTION_VIEW.
        String strSupportMail = "mailto:" + getResources().getString(R.string.about_support_mail);
        Intent emailIntent = new Intent(Intent.ACTION_VIEW);
        emailIntent.setData(Uri.parse(strSupportMail));
        startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.mail_chooser_title)));
    }

    private void dialPhone(String phoneNumber)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // trim() strips spaces at the ends of the resource string, so a value such as " 123 "
        // becomes "tel:123". Spaces inside the number are kept.
        intent.setData(Uri.parse("tel:" + phoneNumber.trim()));
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.phone_chooser_title)));
    }

    private void openWebsite()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The site resource is parsed as it stands, so it must already hold a full URI with its
        // scheme.
        intent.setData(Uri.parse(getResources().getString(R.string.about_support_site)));
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.web_chooser_title)));
    }
}
