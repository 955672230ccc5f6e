/*
 * A Polygon geometry with one outer boundary and any number of inner boundaries. finish requires
 * the outer one. The name is copied from the parent placemark when the polygon is created.
 */
package com.dalvetia.libkml.elements;

import com.dalvetia.libkml.KmlException;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class KmlPolygon extends KmlGeometry {
	private KmlOuterBoundary outerBoundary;
	private List<KmlInnerBoundary> innerBoundaries;
	private String name = "";
	
	public KmlPolygon() {
		this.initInnerBoundaries();
	}
	
	public KmlPolygon(KmlElement parent) {		
		super(parent);

		this.initInnerBoundaries();
		
		// Copies the name at construction, so only a name tag that came before the Polygon start
		// tag is captured. If the placemark has no name yet, name becomes null, replacing the ""
		// default.
		if (parent instanceof KmlPlacemark) {
			this.name = ((KmlPlacemark)parent).name;
		}
	}
	
	public String getName() {
		return this.name;
	}
	
	private void initInnerBoundaries() {
		this.innerBoundaries = new ArrayList<>();
	}

	@Override
	public boolean addChild(KmlElement child) {
		// Only the first outer boundary is accepted. A second one falls through and returns false.
		if (child != null && child instanceof KmlOuterBoundary && this.outerBoundary == null) {
			this.outerBoundary = (KmlOuterBoundary) child;
			return true;
		}
		
		if (child != null && child instanceof KmlInnerBoundary) {
			this.innerBoundaries.add((KmlInnerBoundary) child);
			return true;
		}
		
		return false;
	}
	
	@Override
	protected void finish() throws KmlException {
		// Runs at the Polygon end tag.
		if (this.outerBoundary == null) {
			throw new KmlException("No exterior boundary defined for Polygon");
		}
	}
	
	public KmlOuterBoundary getOuterBoundary() {
		return this.outerBoundary;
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
		return "Polygon";
	}

}
