/*
 * A LineString geometry that turns its coordinates text into a list of points and requires at
 * least two of them.
 */
package com.dalvetia.libkml.elements;

import com.dalvetia.libkml.Coordinate;
import com.dalvetia.libkml.KmlException;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class KmlLineString extends KmlGeometry {

	protected List<Coordinate> coordinates;

	public KmlLineString() {
		this.initCoordinates();
	}

	public KmlLineString(KmlElement parent) {
		super(parent);

		this.initCoordinates();
	}

	private void initCoordinates() {
		this.coordinates = new ArrayList<>();
	}

	@Override
	public void setValue(String element, String value) throws KmlException {
		switch (element) {
		case "coordinates":
			// Each coordinates text replaces the list rather than adding to it.
			this.coordinates = Coordinate.parse(value);

			// parse already guarantees one tuple, and this check requires two. Example: "1,2"
			// throws "Only 1 coordinates tuples found in LineString".
			if (this.coordinates.size() < 2) {
				throw new KmlException("Only " + this.coordinates.size() + " coordinates tuples found in LineString");
			}

			break;
		}
	}

	@Override
	protected void onStart(XmlPullParser evtType) throws KmlException {
		// Void
	}

	@Override
	protected void onUnknownStart(XmlPullParser evtType) throws KmlException {
		// Void
	}

	@Override
	protected void finish() throws KmlException {
		// Void
	}

	@Override
	public boolean addChild(KmlElement element) {
		// Accepts no child elements.
		return false;
	}

	@Override
	public String getElementName() {
		return "LineString";
	}
}
