/*
 * The Folder element, which works like KmlDocument. The superclass gets the first chance at each
 * child, then any feature is accepted. Polygons are gathered from the features in insertion order.
 */
package com.dalvetia.libkml.elements;

import java.util.ArrayList;
import java.util.List;

public class KmlFolder extends KmlContainer {
	
	public List<KmlFeature> features;

	public KmlFolder() {
		this.initChildren();
	}
	
	public KmlFolder(KmlElement parent) {
		super(parent);
		
		this.initChildren();
	}
	
	private void initChildren() {
		this.features = new ArrayList<>();
	}

	@Override
	public boolean addChild(KmlElement element) {
		if (super.addChild(element)) {
			return true;
		}
		
		// instanceof is already false for null, so both null and non-feature children are refused
		// here.
		if (element == null || !(element instanceof KmlFeature)) {
			return false;
		}
		
		this.features.add((KmlFeature)element);
		return true;
	}

	@Override
	public List<KmlPolygon> getPolygons() {
		List<KmlPolygon> polygons = new ArrayList<>();
		for (KmlFeature feature: this.features) {
			polygons.addAll(feature.getPolygons());
		}
		return polygons;
	}

	@Override
	public String getElementName() {
		return "Folder";
	}
}
