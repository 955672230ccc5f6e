/*
 * The Document element, which collects nested features and gathers their polygons. addChild first
 * lets KmlFeature claim styles and extended data, then accepts any other feature. getPolygons
 * joins each feature's polygons in insertion order, reaching through nested containers.
 */
package com.dalvetia.libkml.elements;

import java.util.ArrayList;
import java.util.List;

public class KmlDocument extends KmlContainer {
	
	public List<KmlFeature> features;

	public KmlDocument() {
		this.initChildren();
	}
	
	public KmlDocument(KmlElement parent) {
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
		
		// A null child fails instanceof, so it returns false.
		if (element instanceof KmlFeature) {
			this.features.add((KmlFeature)element);
			return true;
		}
		
		return false;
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
		return "Document";
	}
}
