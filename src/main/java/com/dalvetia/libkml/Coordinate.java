/*
 * A longitude and latitude pair with an optional altitude. It parses the comma-separated tuple
 * text used in KML and formats a coordinate back into that text. parse splits the input on
 * whitespace into tuples and each tuple on commas. hasAltitude records whether an altitude was
 * given, so toString writes either two or three values.
 */
package com.dalvetia.libkml;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Coordinate {
	
	private double longitude;
	private double latitude;
	private double altitude;
	/**
	 * Set only by setAltitude, so the default altitude 0 from the two-argument constructor is
	 * never printed.
	 */
	private boolean hasAltitude = false;

	public Coordinate() {

	}

	public Coordinate(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}
	
	public Coordinate(double longitude, double latitude, double altitude) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.setAltitude(altitude);
	}
	
	public static List<Coordinate> parse(String coordinateString) throws KmlException {
		List<Coordinate> coordinates = new ArrayList<>();
		
		if (coordinateString != null) {
			// Splits on single whitespace characters, so a double space yields an empty token.
			// That token has one field and is skipped below. Example: "1,2,3  4,5" gives (1,2,3)
			// and (4,5).
			for (String coordString : coordinateString.split("\\s")) {
				String[] coord = coordString.split(",");

				// Tokens with fewer than two fields are skipped without error, and fields after
				// the third are ignored. Example: "1,2,3,4" gives altitude 3.
				if (coord.length >= 2) {
					try {
						double longitude = Double.valueOf(coord[0]).doubleValue();
						double latitude = Double.valueOf(coord[1]).doubleValue();

						if (coord.length >= 3) {
							double altitude = Double.valueOf(coord[2]).doubleValue();
							coordinates.add(new Coordinate(longitude, latitude, altitude));
						}
						else {
							coordinates.add(new Coordinate(longitude, latitude));
						}
					}
					catch (NumberFormatException ex) {
						// One non-numeric field aborts the whole parse.
						throw new KmlException(ex);
					}
				}
			}
		}
		
		// Null input, or input with no usable tuple, throws here, so a returned list always holds
		// at least one coordinate.
		if (coordinates.isEmpty()) {
			throw new KmlException("Cannot parse coordinates");
		}
		
		return coordinates;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
		this.hasAltitude = true;
	}
	
    @Override
	public String toString() {
    	if (this.hasAltitude) {
    		// Locale.US forces '.' as the decimal separator. Example: (2.5, 48.1, 35) becomes
    		// "2.500000,48.100000,35.0".
    		return String.format(Locale.US, "%.6f,%.6f,%.1f", this.longitude, this.latitude, this.altitude);
    	}
    	else {
    		return String.format(Locale.US, "%.6f,%.6f", this.longitude, this.latitude);
    	}
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}
}
