/*
 * Process-wide holder for the Project. getInstance lazily makes a holder whose Project is null,
 * while each initialize call replaces the holder, so references to an earlier holder keep the old
 * Project.
 */
package com.dalvetia.goldilocks.models;

import com.dalvetia.goldilocks.models.flight.Project;

public class FlightManagerProvider {
	private static FlightManagerProvider instance = null;
	private Project flightManager;

	private FlightManagerProvider() {
	}

	private FlightManagerProvider(Project projectFactory) {
		flightManager = projectFactory;
	}

	public static FlightManagerProvider getInstance() {
		if (instance == null) {
			instance = new FlightManagerProvider();
		}
		return instance;
	}

	public static FlightManagerProvider initialize(Project projectFactory) {
		instance = new FlightManagerProvider(projectFactory);
		return instance;
	}

	public Project getFlightManager() {
		return flightManager;
	}
}
