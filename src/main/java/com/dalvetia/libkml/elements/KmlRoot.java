/*
 * The root kml element, holding the single top-level feature. getPolygons delegates to that
 * feature.
 */
package com.dalvetia.libkml.elements;

import com.dalvetia.libkml.KmlException;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class KmlRoot extends KmlElement {
	
	private KmlFeature feature;
	
	public KmlRoot() {
		
	}
	
	public KmlRoot(XmlPullParser parser) throws KmlException {
		// The parser is expected to sit on the kml start tag. Because the name matches, onStart
		// runs and depth becomes 1.
		this.startElement(parser);
	}

	@Override
	public boolean addChild(KmlElement child) {
		if (child == null) {
			return false;
		}
		
		// Only the first feature is accepted. Later features return false.
		if (this.feature == null && child instanceof KmlFeature) {
			this.feature = (KmlFeature)child;
			return true;
		}
		
		return false;
	}
	
	public List<KmlPolygon> getPolygons() {
		// Requires that a feature was added; otherwise this throws NullPointerException.
		return this.feature.getPolygons();
	}

	@Override
	public void setValue(String element, String value) throws KmlException {
		// Void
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
	public String getElementName() {
		return "kml";
	}
}
