/*
 * Keeps the editable, shared and selected flags of the Project's strips and other zones in step
 * with map interaction, and separately remembers one active strip. Methods set the flags directly
 * on the stored objects, so the changes are seen by anything else holding the same Project.
 */
package com.dalvetia.goldilocks.models;

import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.flight.Project;
import com.dalvetia.goldilocks.models.connection.ConnectionSegment;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.models.zone.Takeoff;
import com.dalvetia.goldilocks.models.zone.Zone;
import com.dalvetia.goldilocks.ui.map.MapInteractionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * This class works on the Project held by FlightManagerProvider. The activeFlight field is tracked
 * apart from each strip's own selected (closed) flag.
 */
public class FlightManager implements MapInteractionListener {

	private Project flightStore;
	private List<Zone> routeList = new ArrayList<>();
	private LandingStrip activeFlight;
	private List<ConnectionSegment> alertList = new ArrayList<>();

	public FlightManager() {
		// Reads the Project once: FlightManagerProvider.initialize must have run first, or this
		// stores null and later calls fail. Re-initializing the provider afterwards does not
		// change this instance.
		flightStore = FlightManagerProvider.getInstance().getFlightManager();
	}

	/**
	 * Clears only the selected flag; editable, shared and activeFlight stay as they are.
	 */
	public void resetAll() {
		for (LandingStrip strip : flightStore.getMeasurements()) {
			strip.setSelected(false);
		}
	}

	public List<LandingStrip> getFlights() {
		// The list is a copy, so adding or removing here leaves the Project unchanged, but the
		// strips are the same objects.
		return new ArrayList<>(flightStore.getMeasurements());
	}

	public void enableAll() {
		for (LandingStrip strip : flightStore.getMeasurements()) {
			strip.setEnabled(true);
		}
	}

	/**
	 * Unlike resetAll, this also locks editing, marks every strip shared and drops activeFlight.
	 */
	public void resetFlights() {
		for (LandingStrip strip : flightStore.getMeasurements()) {
			strip.setEditable(false);
			strip.setShared(true);
			strip.setSelected(false);
		}
		activeFlight = null;
	}

	/**
	 * Expects a non-null strip. Other strips keep their selected flag, so several can be selected
	 * at once; findActiveFlight then returns the first in list order.
	 */
	public void selectFlight(LandingStrip flight) {
		activeFlight = flight;
		activeFlight.setEditable(true);
		activeFlight.setShared(true);
		activeFlight.setSelected(true);
	}

	/**
	 * Clears activeFlight whichever strip is passed, and leaves that strip's flags untouched.
	 */
	public void onFlightDeselected(LandingStrip flight) {
		this.activeFlight = null;
	}

	/**
	 * Covers items, measurements and labels; shared becomes false here, whereas resetFlights sets
	 * it to true. activeFlight is not cleared.
	 */
	public void resetMarkers() {
		List<Zone> items = new ArrayList<>(flightStore.getItems());
		items.addAll(flightStore.getMeasurements());
		items.addAll(flightStore.getLabels());
		for (Zone item : items) {
			item.setEditable(false);
			item.setShared(false);
			item.setSelected(false);
		}
	}

	public void setTakeoffPoint(Takeoff takeOff) {
		if (takeOff != null) {
			LogManager.getInstance().log("FlightManager", LogManager.LogCategory.UI,"Takeoff set at " + takeOff.getCenter().getLatitude() + ";" + takeOff.getCenter().getLongitude());
			takeOff.setEditable(false);
			takeOff.setSelected(false);
			takeOff.setShared(false);
		}
	}

	/**
	 * This returns the first selected (closed) strip, or null. It does not depend on the
	 * activeFlight field.
	 */
	public LandingStrip findActiveFlight() {
		LandingStrip flight = null;
		for (LandingStrip landingStrip : flightStore.getMeasurements()) {
			if (landingStrip.isSelected()) {
				flight = landingStrip;
				break;
			}
		}
		return flight;
	}

	public LandingStrip getActiveFlight() {
		return activeFlight;
	}

	public void setActiveFlight(LandingStrip flight) {
		this.activeFlight = flight;
	}

	@Override
	public void onModeChanged(Zone markerGroup) {

	}
}
