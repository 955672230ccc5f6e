/*
 * The ExtendedData element, recognised so that a feature can hold it while its contents are
 * ignored. Every hook is empty, addChild refuses every child, and no method here writes to the
 * data map.
 */
package com.dalvetia.libkml.elements;

import com.dalvetia.libkml.KmlException;

import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;

public class KmlExtendedData extends KmlElement {
	
	public Map<String, String> data;
	
	public KmlExtendedData() {
		this.initMap();
	}
	
	public KmlExtendedData(KmlElement parent) {
		super(parent);

		this.initMap();
	}
	
	private void initMap() {
		// A TreeMap keeps any keys in sorted order.
		this.data = new TreeMap<>();
	}

	@Override
	public void setValue(String element, String value) throws KmlException {
		// Nothing to do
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
		return "ExtendedData";
	}
	
}
