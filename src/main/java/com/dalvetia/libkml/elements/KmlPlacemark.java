/*
 * A Placemark feature that holds at most one geometry. Only a polygon geometry contributes to
 * getPolygons.
 */
package com.dalvetia.libkml.elements;

import java.util.ArrayList;
import java.util.List;

public class KmlPlacemark extends KmlFeature {
	
	KmlGeometry geometry;
	
	public KmlPlacemark(KmlElement parent) {
		super(parent);
	}

	@Override
	public boolean addChild(KmlElement child) {
		if (super.addChild(child)) {
			return true;
		}
		
		// A second geometry is refused and returns false.
		if (child != null && child instanceof KmlGeometry && this.geometry == null) {
			this.geometry = (KmlGeometry)child;
			return true;
		}
		
		return false;
	}

	@Override
	public List<KmlPolygon> getPolygons() {
		List<KmlPolygon> polygons = new ArrayList<>();
		// A Point or LineString geometry yields an empty list.
		if (this.geometry != null && this.geometry instanceof KmlPolygon) {
			polygons.add((KmlPolygon)this.geometry);
		}
		return polygons;
	}
	
	@Override
	public String getElementName() {
		return "Placemark";
	}
}
