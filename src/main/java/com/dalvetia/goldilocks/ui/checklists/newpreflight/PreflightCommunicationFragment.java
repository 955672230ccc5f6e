/*
 * Shows the communication step screen. It builds one radio button per link type from a string
 * array, swaps in a child fragment for the chosen link and disables the buttons while a binding is
 * in progress. The view model is the CommunicationViewModel held by the activity-scoped
 * PreflightViewModel. onResume syncs the checked button with the current link without firing the
 * listener. After that, each user choice calls the matching select method on the view model, which
 * clears the binding, and shows the child fragment for that link.
 */
package com.dalvetia.goldilocks.ui.checklists.newpreflight;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.lifecycle.ViewModelProviders;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.comm.CommProfile;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.models.binding.BindingState;
import com.dalvetia.goldilocks.ui.BaseFragment;
import com.dalvetia.goldilocks.ui.binding.SetFlightCodeController;
import com.dalvetia.goldilocks.ui.binding.SetFlightCodeView;

public class PreflightCommunicationFragment extends BaseFragment {
	private CommunicationViewModel viewModel;

	private RadioGroup communicationRadioGroup;

	private androidx.fragment.app.Fragment currentFragment;

	public static PreflightCommunicationFragment newInstance() {
		return new PreflightCommunicationFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "SetUpCommunicationFragment";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.checklist_fragment_communication, container, false);

		// The buttons are built here, before the view model exists, because building them only
		// needs resources and the context.
		communicationRadioGroup = (RadioGroup) view.findViewById(R.id.checklist_communication_set_up_radiogroup);

		addProfileButtons();

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Scoped to the activity, so this fragment shares its CommunicationViewModel with the rest
		// of the preflight checklist.
		this.viewModel = ViewModelProviders.of(requireActivity()).get(PreflightViewModel.class).getCommunicationViewModel();

		viewModel.getBindingStatus().observe(getViewLifecycleOwner(), bindingState -> updateButtonsEnabled(bindingState));

		if (getView() != null) {
			SetFlightCodeView setFlightCodeView = getView().findViewById(R.id.view_set_flight_code);
			// The controller connects the flight-code view to the view model for the view's
			// lifetime. No reference to it is kept.
			new SetFlightCodeController(getViewLifecycleOwner(), requireActivity(),
					setFlightCodeView, viewModel);
		}
	}

	private void updateButtonsEnabled(BindingState bindingStatus) {
		// A null state, which is what the view model publishes when no profile is selected, leaves
		// the buttons as they are.
		if (bindingStatus == null) {
			return;
		}
		// Buttons are enabled in settled stages and disabled while binding or GCS work is running.
		// Other stages change nothing.
		switch (bindingStatus.getStage()) {
		case GCS_ERROR:
		case BINDING_NOT_BOUND:
		case BINDING_OK:
		case BINDING_ERROR:
			for (int i = 0; i < communicationRadioGroup.getChildCount(); i++) {
				communicationRadioGroup.getChildAt(i).setEnabled(true);
			}
			break;
		case BINDING_WAITING_DRONE_COM:
		case GCS_IN_PROGRESS:
		case BINDING_IN_PROGRESS:
			for (int i = 0; i < communicationRadioGroup.getChildCount(); i++) {
				communicationRadioGroup.getChildAt(i).setEnabled(false);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		CommProfile.ProfileType profileType = viewModel.getConnectionType();
		// The listener is detached so that check() does not call selectProfile, which would clear
		// the binding on every resume.
		this.communicationRadioGroup.setOnCheckedChangeListener(null);
		this.communicationRadioGroup.check(profileType.value);
		this.communicationRadioGroup.setOnCheckedChangeListener(this::onProfileChecked);

		showProfileFragment(profileName(profileType));
	}

	private void onProfileChecked(RadioGroup group, int selectedId) {
		selectProfile(selectedId);
	}

	private void addProfileButtons() {
		ArrayAdapter<CharSequence> items = ArrayAdapter.createFromResource(
				requireContext(),
				R.array.network_preferences_profile_entries,
				android.R.layout.simple_spinner_item);

		for (int i = 0; i < items.getCount(); i++) {
			RadioButton radioButton = new RadioButton(requireContext());
			// setTextAppearance(int) exists only from API 23; older versions need the variant that
			// takes a context.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				radioButton.setTextAppearance(R.style.ComProfileTabsStyle);
			}
			else {
				radioButton.setTextAppearance(getActivity(), R.style.ComProfileTabsStyle);
			}

			// An empty StateListDrawable hides the radio circle, so the background drawable alone
			// gives the toggle look.
			radioButton.setButtonDrawable(new StateListDrawable());
			Drawable background = androidx.core.content.ContextCompat.getDrawable(
					requireContext(),
					R.drawable.background_toggle_btn);
			radioButton.setBackground(background);

			radioButton.setText(items.getItem(i));
			// The button id is the ProfileType value, which is what lets check(profileType.value)
			// and fromInt(id) map between buttons and types.
			radioButton.setId(CommProfile.ProfileType.fromString(items.getItem(i),
					getResources()).value);
			radioButton.setGravity(Gravity.CENTER);
			radioButton.setMinimumWidth((int) GeoUtils.dpToPx(100f));
			int paddingHorizontal = (int) GeoUtils.dpToPx(20f);
			int paddingVertical = (int) GeoUtils.dpToPx(4f);
			radioButton.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal,
					paddingVertical);
			communicationRadioGroup.addView(radioButton);
		}

	}

	private void selectProfile(int id) {
		CommProfile.ProfileType profileType = CommProfile.ProfileType.fromInt(id);


		switch (profileType) {
		case MOBILE: {
			viewModel.selectThreeG();
			break;
		}
		case CUSTOM: {
			viewModel.selectSimulator();
			break;
		}
		case WIFI:
		default: {
			viewModel.selectWifi();
			break;
		}
		}

		showProfileFragment(profileName(profileType));
	}

	/**
	 * The returned names also serve as the fragment tags in showProfileFragment.
	 */
	private String profileName(CommProfile.ProfileType type) {
		switch (type) {
		case MOBILE:
			return "3G";
		case CUSTOM:
			return "Simulator";
		case WIFI:
		default:
			return "WIFI";
		}
	}

	private void showProfileFragment(String profile) {
		// If the requested profile's fragment is already shown, no transaction is made.
		if ((this.currentFragment != null) &&
				android.text.TextUtils.equals(this.currentFragment.getTag(), profile)) {
			return;
		}

		androidx.fragment.app.FragmentManager fragmentManager = getChildFragmentManager();
		androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
		// A fragment still held by the child manager under this tag is reused rather than created
		// again.
		androidx.fragment.app.Fragment fragment = fragmentManager.findFragmentByTag(profile);

		if (fragment == null) {
			if (profile.equals("WIFI")) {
				currentFragment = ChecklistCommunicationWifiFragment.newInstance();
			}
			else if (profile.equals("3G")) {
				currentFragment = Communication3gFragment.newInstance();
			}
			else if (profile.equals("Simulator")) {
				currentFragment = ChecklistCommunicationCustomFragment.newInstance();
			}
		}
		else {
			currentFragment = fragment;
		}
		transaction.replace(R.id.container, currentFragment, profile);
		transaction.commit();
	}
}
