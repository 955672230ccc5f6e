/*
 * A Point geometry that keeps only the first tuple of its coordinates text.
 */
package com.dalvetia.libkml.elements;

import com.dalvetia.libkml.Coordinate;
import com.dalvetia.libkml.KmlException;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class KmlPoint extends KmlGeometry {
	
	/**
	 * Stays null until coordinates text is handled.
	 */
	protected Coordinate coordinate;
	
	public KmlPoint() {
		
	}
	
	
	public KmlPoint(KmlElement parent) {
		super(parent);
	}

	@Override
	public void setValue(String element, String value) throws KmlException {
		switch (element) {
		case "coordinates":
			List<Coordinate> coordinates = Coordinate.parse(value);
			// parse throws when no tuple parses, so the list holds at least one entry. Extra
			// tuples are dropped: "1,2 3,4" keeps (1,2).
			this.coordinate = coordinates.get(0);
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
	
	@Override
	public String getElementName() {
		return "Point";
	}
}
