/*
 * A LinearRing geometry that holds the vertices parsed from its coordinates text. It offers
 * indexed access to those vertices and applies the same two-tuple minimum as LineString.
 */
package com.dalvetia.libkml.elements;

import com.dalvetia.libkml.Coordinate;
import com.dalvetia.libkml.KmlException;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class KmlLinearRing extends KmlGeometry {

	protected List<Coordinate> coordinates;

	public KmlLinearRing() {
		this.initCoordinates();
	}

	public KmlLinearRing(KmlElement parent) {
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

			// Each coordinates text replaces the previous list.
			this.coordinates = Coordinate.parse(value);

			// Example: "0,0" alone throws with a count of 1, while "0,0 1,1" passes.
			if (this.coordinates.size() < 2) {
				throw new KmlException("Only " + this.coordinates.size() + " coordinates tuples found in LinearRing");
			}
			
			break;
		}
	}

	@Override
	protected void onStart(XmlPullParser evtType) throws KmlException {
		// Nothing to do
	}

	@Override
	protected void onUnknownStart(XmlPullParser evtType) throws KmlException {
		// Nothing to do
	}

	@Override
	protected void finish() throws KmlException {
		// Nothing to do
	}

	@Override
	public boolean addChild(KmlElement element) {
		return false;
	}
	
	public int getPointCount() {
		// Returns 0 until the coordinates text has been handled, because the list starts out
		// empty.
		return this.coordinates.size();
	}
	
	public Coordinate getCoordinate(int i) throws IndexOutOfBoundsException {
		// An index outside 0 to getPointCount()-1 throws IndexOutOfBoundsException from the list.
		return this.coordinates.get(i);
	}
	
	@Override
	public String getElementName() {
		return "LinearRing";
	}
}
