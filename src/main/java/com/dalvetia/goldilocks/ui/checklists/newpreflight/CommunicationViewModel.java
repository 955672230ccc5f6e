/*
 * Drives the communication step of the preflight checklist. It picks an initial SAF profile for
 * the drone's part number, follows the binding state and connection status of the BindingManager,
 * and receives LocationTracker events from the EventBus. Each source feeds LiveData that the
 * fragment observes. updateChecklistStatus merges the binding stage with the station-version check
 * into one step status. The flight-code view state is rebuilt whenever the binding, the connection
 * status or the entered code changes. The observers and the EventBus registration added in the
 * constructor stay attached until dispose removes them.
 */
package com.dalvetia.goldilocks.ui.checklists.newpreflight;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.preference.PreferenceManager;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.comm.CommLinkManager;
import com.dalvetia.goldilocks.comm.CommProfile;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.binding.BindingManager;
import com.dalvetia.goldilocks.models.binding.BindingState;
import com.dalvetia.goldilocks.models.binding.ConnectionStatus;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.location.LocationTracker;
import com.dalvetia.goldilocks.models.msg.FlightCode;
import com.dalvetia.goldilocks.models.FlightConstants;
import com.dalvetia.goldilocks.models.saf.SafDocument;
import com.dalvetia.goldilocks.ui.binding.SetFlightCodeView;
import com.dalvetia.goldilocks.ui.checklists.commons.ChecklistDataItem;
import com.dalvetia.goldilocks.ui.checklists.commons.ChecklistStatus;
import com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.BaseChecklistItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;

public class CommunicationViewModel extends BaseChecklistItem {
	/**
	 * Step-level result published by updateChecklistStatus through toStepGlobalStatus; its type is
	 * the newpreflight commons ChecklistStatus, not the imported one used inside the class.
	 */
	private final MutableLiveData<com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.ChecklistStatus> statusData = new MutableLiveData<>();
	/**
	 * Result of the last station check, set by onCommunicationStatus or showWaitingDrone; while
	 * still null, updateChecklistStatus counts it as WAITING_DRONE.
	 */
	private final MutableLiveData<ChecklistDataItem> checklistItemData = new MutableLiveData<>();
	private final MutableLiveData<String> ssidData = new MutableLiveData<>();
	/**
	 * Three states: true means the station version is too old, false means the version passed or
	 * the check is off, null means no station version is known yet.
	 */
	private final MutableLiveData<Boolean> preflightWarningData = new MutableLiveData<>();
	/**
	 * Mirrors the manager's binding state, but stays null while no profile is selected, which
	 * makes the step read as ERROR.
	 */
	private final MutableLiveData<BindingState> bindingStatusData = new MutableLiveData<>();
	private final MutableLiveData<SafDocument> selectedProfileData = new MutableLiveData<>();
	private final MutableLiveData<SetFlightCodeView.ViewState> flightCodeData = new MutableLiveData<>();

	private final Observer<BindingState> bindingStatusObserver =
			this::handleBindingStatus;

	private final BindingManager flightSession;
	private final Flight settings;
	/**
	 * Number of SAF documents whose part number equals the drone model's part number name, counted
	 * once at construction.
	 */
	private final int matchingProfileCount;
	private final List<SafDocument> profiles;
	/**
	 * Starts empty, so the flight-code view stays disabled until setFlightCode supplies a code.
	 */
	private String flightCode = "";

	CommunicationViewModel(Application application,
	                       BindingManager flightSession,
	                       Flight settings) {
		super(application, R.string.checklist_com_profile_title);
		this.flightSession = flightSession;
		this.settings = settings;

		this.profiles = this.flightSession.getSafList();
		// Collects only the profiles for this drone type; they are used for the count and as the
		// fallback selection below.
		List<SafDocument> matchingProfiles = new ArrayList<>();
		for (SafDocument safDocument : this.profiles) {
			if (this.settings.getDroneModel().getPartNumberName().equals(safDocument.getPartNumber())) {
				matchingProfiles.add(safDocument);
			}
		}
		this.matchingProfileCount = matchingProfiles.size();


		SafDocument saf = this.flightSession.getSaf();

		// Selection order: the saved SAF if it fits the drone's part number, else the first
		// matching profile, else none. Example: a saved SAF for another part number with two
		// matches selects the first match. Each branch resets the session and saves the choice.
		if ((saf != null)
				&& this.settings.getDroneModel().getPartNumberName().equals(saf.getPartNumber())) {
			selectProfileItem(saf);
		}
		else if (!matchingProfiles.isEmpty()) {
			selectProfileItem(matchingProfiles.get(0));
		}
		else {
			selectProfileItem(null);
		}

		// observeForever is used because this class has no lifecycle owner. flightModeObserver is
		// declared further down, but field initializers run before this body, so it is already set
		// here.
		this.flightSession.getBindingState().observeForever(bindingStatusObserver);
		this.flightSession.getConnStatus().observeForever(flightModeObserver);

		// Registration is needed for onEventMainThread to receive LocationTracker events.
		org.greenrobot.eventbus.EventBus.getDefault().register(this);
	}

	private void handleBindingStatus(BindingState bindingState) {
		if (this.selectedProfileData.getValue() != null) {
			this.bindingStatusData.setValue(bindingState);
		}
		else {
			this.bindingStatusData.setValue(null);
		}

		// Only a successful Wi-Fi binding records the current network in the default shared
		// preferences, so it can be found again.
		if ((getConnectionType() == CommProfile.ProfileType.WIFI)
				&& (bindingState != null) && (bindingState.getStage() ==
				BindingState.BindingStage.BINDING_OK)) {

			WifiManager wifiManager =
					(WifiManager) GoldilocksApplication.getAppContext()
							.getApplicationContext().getSystemService(Context.
									WIFI_SERVICE);
			if (wifiManager != null) {
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				// Android may wrap the SSID in double quotes, so they are stripped before the
				// value is compared or stored.
				String currentSsid = wifiInfo.getSSID().replaceAll("\"", "");
				int currentNetwork = wifiInfo.getNetworkId();

				Context context = GoldilocksApplication.getAppContext();
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

				// An SSID reported as unknown is never stored. A known SSID is written and logged
				// only when it differs from the stored one.
				if (!currentSsid.toLowerCase(Locale.US).contains("unknown")
						&& !settings.getString("pref_key_wifi_ssid", "").equals(currentSsid)) {
					LogManager.getInstance().log("SetUpCommunicationStep", LogManager.LogCategory.CONNECTIONSTATUS,
							"setting preferred Link wifi ssid to " + currentSsid);
					settings
							.edit()
							.putString("pref_key_wifi_ssid", currentSsid)
							.apply();
				}

				// A network id of -1 means there is no valid network, so the stored id is left
				// unchanged.
				if (currentNetwork != -1) {
					settings.edit()
							.putInt("pref_key_wifi_network_id", currentNetwork).apply();
				}
			}
		}
		// Both calls read bindingStatusData, so they must run after it is updated above.
		refreshFlightCodeView();
		updateChecklistStatus();
	}

	@Override
	public void reset() {
		flightSession.setConnStatus(ConnectionStatus.NEUTRAL);
	}

	@Override
	public androidx.fragment.app.Fragment getFragment() {
		return PreflightCommunicationFragment.newInstance();
	}

	@Override
	public LiveData<com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.ChecklistStatus> getResultLiveData() {
		return this.statusData;
	}

	/**
	 * Maps the binding stage to a status; a null state gives ERROR. Unless SAF binding is skipped,
	 * the result is then combined through worstStatus with the station check. Example: BINDING_OK
	 * with a station ERROR gives ERROR, and BINDING_OK with no station data yet gives
	 * WAITING_DRONE.
	 */
	public void updateChecklistStatus() {
		// use binding status
		BindingState bindingState = this.bindingStatusData.getValue();
		ChecklistStatus status;
		if (bindingState != null) {
			switch (bindingState.getStage()) {
			case BINDING_OK:
				status = ChecklistStatus.OK;
				break;
			case BINDING_NOT_BOUND:
			case GCS_IN_PROGRESS:
			case BINDING_WAITING_DRONE_COM:
			case BINDING_IN_PROGRESS:
				status = ChecklistStatus.WAITING_DRONE;
				break;
			case BINDING_ERROR:
			case GCS_ERROR:
				status = ChecklistStatus.ERROR;
				break;
			default:
				status = ChecklistStatus.WAITING_DRONE;
				break;
			}
		}
		else {
			status = ChecklistStatus.ERROR;
		}

		// When SAF binding is skipped, the binding stage alone decides the status and the station
		// check is ignored.
		if (!CommLinkManager.getInstance().getCommLink().isSafBindingSkipped()) {
			if (this.checklistItemData.getValue() != null) {
				status = ChecklistStatus.worstStatus(status, this.checklistItemData.getValue().status);
			}
			else {
				status = ChecklistStatus.worstStatus(status,
						ChecklistStatus.WAITING_DRONE);
			}
		}

		this.statusData.setValue(status.toStepGlobalStatus());
	}

	@Override
	public void dispose() {
		super.dispose();

		// Undoes every registration made in the constructor; if this is skipped, the manager's
		// LiveData and the EventBus keep references to this object.
		this.flightSession.getBindingState().removeObserver(bindingStatusObserver);
		this.flightSession.getConnStatus().removeObserver(flightModeObserver);

		org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
	}

	LiveData<ChecklistDataItem> getChecklistItems() {
		return checklistItemData;
	}

	LiveData<Boolean> getPreflightWarning() {
		return preflightWarningData;
	}

	LiveData<String> getSsid() {
		return ssidData;
	}

	LiveData<BindingState> getBindingStatus() {
		return bindingStatusData;
	}

	public LiveData<SetFlightCodeView.ViewState> getFlightCode() {
		return this.flightCodeData;
	}

	public LiveData<SafDocument> getSelectedProfile() {
		return this.selectedProfileData;
	}

	public List<SafDocument> getProfiles() {
		return this.profiles;
	}

	/**
	 * Returns the drone model's part number name, not a network name.
	 */
	public String getPreferredSsid() {
		return this.settings.getDroneModel().getPartNumberName();
	}

	/**
	 * Picks the message for no profiles at all or, when profiles exist, for none matching this
	 * drone type.
	 */
	public int getNoUavMessageRes() {
		if (this.profiles.isEmpty()) {
			return R.string.checklist_binding_no_uav_associated;
		}
		else {
			return R.string.checklist_binding_no_uav_type_associated;
		}
	}

	public int getMatchingCount() {
		return this.matchingProfileCount;
	}

	public int getProfileCount() {
		return this.profiles.size();
	}

	CommProfile.ProfileType getConnectionType() {
		return CommLinkManager.getInstance().getProfile();
	}

	/**
	 * Each link change clears the binding, so the user has to bind again over the new link.
	 */
	void selectWifi() {

		LogManager.getInstance().log("SetUpCommunicationStep", LogManager.LogCategory.UI, "WIFI selected");

		CommLinkManager.getInstance().setWifiProfile();

		flightSession.clearBinding();
	}

	void selectThreeG() {
		LogManager.getInstance().log("SetUpCommunicationStep", LogManager.LogCategory.UI, "3G selected");

		SafDocument saf = this.selectedProfileData.getValue();
		// The mobile IP comes from the selected profile's 3G access; without a profile or a 3G
		// access it is set to null.
		if ((saf != null)
				&& (saf.find3gAccess() != null)) {
			CommLinkManager.getInstance().setMobileIp(saf.find3gAccess().getIpAddress());
		}
		else {
			CommLinkManager.getInstance().setMobileIp(null);
		}

		flightSession.clearBinding();
	}

	void selectSimulator() {
		CommLinkManager.getInstance().setCustomProfile();
		flightSession.clearBinding();
	}

	/**
	 * Resetting the session first drops any binding made with the previous profile. A null profile
	 * is saved and published as well.
	 */
	public void selectProfileItem(SafDocument safProfile) {
		this.flightSession.reset();
		this.flightSession.saveSaf(safProfile);
		this.selectedProfileData.setValue(safProfile);

		if (safProfile != null) {
			LogManager.getInstance().log("SetUpCommunicationStep", LogManager.LogCategory.UI, "SAF selected: " + safProfile.getSystemName());
		}
		else {
			LogManager.getInstance().log("SetUpCommunicationStep", LogManager.LogCategory.UI, "SAF selected: null");
		}

		// When SAF binding is skipped, the mobile IP is set here straight from the profile, since
		// onBindClicked has no part in that path.
		if (CommLinkManager.getInstance().getCommLink().isSafBindingSkipped()) {
			if ((safProfile != null)
					&& (safProfile.find3gAccess() != null)) {
				CommLinkManager.getInstance().setMobileIp(safProfile.find3gAccess().getIpAddress());
			}
			else {
				CommLinkManager.getInstance().setMobileIp(null);
			}
		}
	}

	public void onBindClicked() {
		SafDocument saf = this.selectedProfileData.getValue();
		// Without a selected profile a click does nothing.
		if (saf == null) {
			return;
		}

		LogManager.getInstance().log("SetUpCommunicationStep", LogManager.LogCategory.UI, "Bind has been clicked on " + saf.getSerialNumber());

		flightSession.bindSaf(this.selectedProfileData.getValue());
	}

	public void resetBinding() {
		this.flightSession.reset();
	}

	public void sendMessage(String requestMessage) {
		flightSession.sendRequest(FlightCode.create(requestMessage));
	}

	public void setFlightCode(String newFlightCode) {
		this.flightCode = newFlightCode;
		// Resetting to NEUTRAL also fires flightModeObserver, so the view is rebuilt even if the
		// LiveData value changes later.
		this.flightSession.setConnStatus(ConnectionStatus.NEUTRAL);
		refreshFlightCodeView();
	}

	public void showWaitingDrone() {
		this.preflightWarningData.setValue(null);
		this.checklistItemData.setValue(new ChecklistDataItem(ChecklistStatus.WAITING_DRONE,
				null));
	}

	/**
	 * Station is OK only once its version has a value. The version is then compared unless checks
	 * are disabled or skipped. Example: a version below FlightConstants.ctuVersion gives ERROR,
	 * the version-error text and a warning of true. With checks off, the version string is shown
	 * and the warning is false.
	 */
	private void onCommunicationStatus(LocationTracker locationTracker) {
		ChecklistStatus status = ChecklistStatus.WAITING_DRONE;

		if (locationTracker.getStationVersion().hasValue()) {
			status = ChecklistStatus.OK;
		}

		// The SSID is published only when it is present and has changed, which avoids repeated
		// emissions on every event.
		if ((locationTracker.getSsid() != null) &&
				(!locationTracker.getSsid().equals(this.ssidData.getValue()))) {
			this.ssidData.setValue(locationTracker.getSsid());
		}

		String errorMessages = null;

		if (ChecklistStatus.OK == status) {
			if (GeoUtils.isVersionCheckDisabled() || GeoUtils.isVersionCheckSkipped()) {
				errorMessages = locationTracker.getStationVersion().toString();
				preflightWarningData.setValue(false);
			}
			else {
				if (locationTracker.getStationVersion().isAtLeast(FlightConstants.ctuVersion)) {
					preflightWarningData.setValue(false);
				}
				else {
					errorMessages = getApplication().getString(
							R.string.checklist_binding_station_error_version);
					preflightWarningData.setValue(true);
					status = ChecklistStatus.ERROR;
				}
			}
		}
		else {
			preflightWarningData.setValue(null);
		}

		this.checklistItemData.setValue(new ChecklistDataItem(status, errorMessages));
		updateChecklistStatus();
	}

	/**
	 * The flight-code input is enabled only with a non-empty code and a BINDING_OK stage. A
	 * missing connection status is shown as NEUTRAL.
	 */
	private void refreshFlightCodeView() {
		BindingState stateWrapper = this.bindingStatusData.getValue();

		boolean connected = (stateWrapper != null)
				&& (stateWrapper.getStage() == BindingState.BindingStage.BINDING_OK);
		boolean enabled = (!this.flightCode.isEmpty()) && connected;

		ConnectionStatus status = this.flightSession.getConnStatus().getValue();
		if (status == null) {
			status = ConnectionStatus.NEUTRAL;
		}

		SetFlightCodeView.ViewState viewState = new SetFlightCodeView.ViewState(status,
				enabled);
		this.flightCodeData.setValue(viewState);
	}

	/**
	 * Every change of the connection status rebuilds the flight-code view state.
	 */
	private final Observer<ConnectionStatus> flightModeObserver = status -> refreshFlightCodeView();

	/**
	 * MAIN delivery is needed because onCommunicationStatus calls setValue, which LiveData only
	 * allows on the main thread.
	 */
	@org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(LocationTracker eventData) {
		onCommunicationStatus(eventData);
	}
}
