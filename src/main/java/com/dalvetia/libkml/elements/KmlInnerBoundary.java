/*
 * The innerBoundaryIs element, wrapping one LinearRing. finish throws if its end tag arrives
 * without one.
 */
package com.dalvetia.libkml.elements;

import com.dalvetia.libkml.KmlException;

import org.xmlpull.v1.XmlPullParser;

public class KmlInnerBoundary extends KmlElement {

	private KmlLinearRing linearRing;
	
	public KmlInnerBoundary(KmlElement parent) {
		super(parent);
	}
	
	@Override
	public boolean addChild(KmlElement child) {
		// A later LinearRing replaces an earlier one, so only the last is kept.
		if (child != null && child instanceof KmlLinearRing) {
			this.linearRing = (KmlLinearRing) child;
			return true;
		}
		else {
			return false;
		}
	}
	
	@Override
	protected void finish() throws KmlException {
		// Runs when the element's own end tag brings depth back to 0.
		if (this.linearRing == null) {
			throw new KmlException("No linear ring defined for boundary");
		}
	}

	@Override
	protected void setValue(String element, String value) throws KmlException {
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
	public String getElementName() {
		return "innerBoundaryIs";
	}

}
