/*
 * Lets the user edit the custom link settings kept in the default SharedPreferences: the IP text,
 * the port number, TCP or UDP transport, and DROP or INTER_MESSAGE encoding. A UavBindingView
 * shows the selected profile and the binding status from the shared CommunicationViewModel.
 * onResume loads the four preference keys into the widgets and keeps the preferences in the prefs
 * field, and onPause clears it, so the save methods write only between resume and pause. IP and
 * port are saved from their button or the edit text's bound action and then call
 * GeoUtils.onNetworkSettingsChanged. Spinner choices are saved on selection as booleans, without
 * that call.
 */
package com.dalvetia.goldilocks.ui.checklists.newpreflight;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;
import androidx.preference.PreferenceManager;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.comm.CommProfile.Encoding;
import com.dalvetia.goldilocks.comm.CommProfile.Protocol;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.models.binding.BindingState;
import com.dalvetia.goldilocks.models.saf.SafDocument;
import com.dalvetia.goldilocks.ui.BaseFragment;
import com.dalvetia.goldilocks.ui.binding.UavBindingView;
import com.dalvetia.goldilocks.ui.commons.EditTextPlus;

import java.util.Locale;

public class ChecklistCommunicationCustomFragment extends BaseFragment
{
    private EditTextPlus ipEditText;
    private Button ipButton;
    private EditTextPlus portEditText;
    private Button portButton;
    private Spinner protocolSpinner;
    private Spinner encoderSpinner;
    private UavBindingView uavBindingView;
    private View[] customFieldLayouts;
    /**
     * Set in onResume and cleared in onPause. Each save method copies it to a local and does
     * nothing while it is null.
     */
    private SharedPreferences prefs;

    public static ChecklistCommunicationCustomFragment newInstance()
    {
        return new ChecklistCommunicationCustomFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.tag = "ChecklistSetUpComCustomFragment";
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.checklist_fragment_communication_custom, container, false);
        customFieldLayouts = new View[4];
        customFieldLayouts[0] = root.findViewById(R.id.network_settings_custom_ip_layout);
        customFieldLayouts[1] = root.findViewById(R.id.network_settings_custom_port_layout);
        customFieldLayouts[2] = root.findViewById(R.id.network_settings_custom_protocol_layout);
        customFieldLayouts[3] = root.findViewById(R.id.network_settings_custom_encoder_layout);
        ipEditText = root.findViewById(R.id.network_settings_custom_ip_edit_text);
        ipButton = root.findViewById(R.id.network_settings_custom_ip_btn);
        // The button and the edit text's bound action both lead to saveIp, so either one stores
        // the current text.
        ipButton.setOnClickListener(v -> saveIp());
        ipEditText.bindAction(ipButton, new EditTextPlus.ActionListener()
        {
            @Override
            public void onActionRequested()
            {
                saveIp();
            }
        });
        portEditText = root.findViewById(R.id.network_settings_custom_port_edit_text);
        portButton = root.findViewById(R.id.network_settings_custom_port_btn);
        portButton.setOnClickListener(v -> savePort());
        portEditText.bindAction(portButton, new EditTextPlus.ActionListener()
        {
            @Override
            public void onActionRequested()
            {
                savePort();
            }
        });
        protocolSpinner = root.findViewById(R.id.network_settings_custom_protocol_spinner);
        // Spinner position 0 is TCP and 1 is UDP. The listener below and onResume both depend on
        // this order, so reordering or adding entries means changing all three places.
        String[] protocols = new String[]{Protocol.TCP.name(), Protocol.UDP.name()};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, protocols);
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        protocolSpinner.setAdapter(adapter);
        protocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Any position other than 0 maps to UDP.
                saveTransport(position == 0 ? Protocol.TCP : Protocol.UDP);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
        encoderSpinner = root.findViewById(R.id.network_settings_custom_encoder_spinner);
        // Position 0 is DROP and 1 is INTER_MESSAGE, matching the listener below and the selection
        // made in onResume.
        String[] encoders = new String[]{Encoding.DROP.name(), Encoding.INTER_MESSAGE.name()};
        ArrayAdapter<String> adapterEncoder = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, encoders);
        adapterEncoder.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        encoderSpinner.setAdapter(adapterEncoder);
        encoderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                saveEncoderMode(position == 0 ? Encoding.DROP : Encoding.INTER_MESSAGE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
        uavBindingView = root.findViewById(R.id.view_uav_binding);
        return root;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Fetched here so that saves work only while the fragment is resumed.
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String ip = prefs.getString("pref_key_ip", "");
        ipEditText.setText(ip);
        // The field now holds the stored value, so there is nothing unsaved yet.
        ipButton.setEnabled(false);
        // A port that was never saved reads as 0 and is shown as "0".
        int port = prefs.getInt("pref_key_port", 0);
        portEditText.setText(String.format(Locale.getDefault(), "%d", port));
        portButton.setEnabled(false);
        boolean useTcp = prefs.getBoolean("pref_key_use_tcp", true);
        // setSelection can fire the spinner listener, which writes the same boolean back because
        // prefs is already set at this point.
        protocolSpinner.setSelection(useTcp ? 0 : 1);
        boolean useDrop = prefs.getBoolean("pref_key_use_drop", true);
        encoderSpinner.setSelection(useDrop ? 0 : 1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The PreflightViewModel is scoped to the activity, so this fragment shares its
        // CommunicationViewModel with the Wi-Fi fragment.
        CommunicationViewModel model = ViewModelProviders.of(getActivity()).get(PreflightViewModel.class).getCommunicationViewModel();
        uavBindingView.setViewModelStep(model);
        model.getSelectedProfile().observe(getViewLifecycleOwner(), this::showTelemetryStatus);
        model.getBindingStatus().observe(getViewLifecycleOwner(), this::applyUavState);
    }

    private void showTelemetryStatus(SafDocument state)
    {
        uavBindingView.showSafState(state);
    }

    private void applyUavState(BindingState state)
    {
        // A null binding state is ignored, and the view keeps its last state.
        if (state != null)
            uavBindingView.setState(state);
    }

    @Override
    public void onPause()
    {
        // Cleared before super.onPause, so spinner or button callbacks that arrive after this
        // point write nothing.
        prefs = null;
        super.onPause();
    }

    private void saveTransport(Protocol mode)
    {
        SharedPreferences prefs = this.prefs;
        // true means TCP. onResume treats a missing key as true, so TCP is the default.
        if (prefs != null)
            prefs.edit().putBoolean("pref_key_use_tcp", mode == Protocol.TCP).apply();
    }

    private void saveEncoderMode(Encoding mode)
    {
        SharedPreferences prefs = this.prefs;
        if (prefs != null)
            prefs.edit().putBoolean("pref_key_use_drop", mode == Encoding.DROP).apply();
    }

    /**
     * Save the UAV's port in the preferences file
     */
    private void savePort()
    {
        SharedPreferences prefs = this.prefs;
        if (prefs != null)
        {
            // The text must parse as an int. Integer.parseInt throws NumberFormatException for
            // empty, non-numeric or out-of-range text, for example "70000000000".
            // Text that does not parse is not saved.
            int port;
            try
            {
                port = Integer.parseInt(portEditText.getText().toString());
            }
            catch (NumberFormatException e)
            {
                return;
            }
            prefs.edit().putInt("pref_key_port", port).apply();
            // Reached only after a successful save. When parsing fails, the method returns first
            // and the button keeps its state.
            portButton.setEnabled(false);
            GeoUtils.onNetworkSettingsChanged(requireActivity());
        }
    }

    /**
     * Save the UAV's IP in the preferences file
     */
    private void saveIp()
    {
        SharedPreferences prefs = this.prefs;
        if (prefs != null)
        {
            // The text is stored as typed, with no format check, so an empty string is saved as
            // well.
            prefs.edit().putString("pref_key_ip", ipEditText.getText().toString()).apply();
            ipButton.setEnabled(false);
            GeoUtils.onNetworkSettingsChanged(requireActivity());
        }
    }
}
