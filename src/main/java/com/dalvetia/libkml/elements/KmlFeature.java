/*
 * The shared base for placemarks and containers. It keeps the name and description text, any style
 * children and one ExtendedData block. setValue stores only the text of name and description and
 * ignores every other tag. addChild returns false for types it does not accept, so subclasses call
 * super first and then try their own child types. Each subclass defines which polygons it
 * contributes.
 */
package com.dalvetia.libkml.elements;

import com.dalvetia.libkml.KmlException;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public abstract class KmlFeature extends KmlElement {
	protected String name;
	protected String description;
	protected List<KmlStyleSelector> children;
	protected KmlExtendedData extendedData;
	
	protected KmlFeature() {
		this.initChildren();
	}
	
	protected KmlFeature(KmlElement parent) {
		super(parent);

		this.initChildren();
	}
	
	private void initChildren() {
		this.children = new ArrayList<>();
	}

	@Override
	public void setValue(String element, String value) throws KmlException {
		// The empty tag name left by handleText after its first text event matches no case.
		switch (element) {
		case "name":
			this.name = value;
			break;
		case "description":
			this.description = value;
			break;
		}
	}

	@Override
	protected void onStart(XmlPullParser parser) throws KmlException {
		// Nothing to do
	}

	@Override
	protected void onUnknownStart(XmlPullParser parser) throws KmlException {
		// Nothing to do
	}

	@Override
	protected void finish() throws KmlException {
		// Nothing to do
	}

	@Override
	public boolean addChild(KmlElement element) {
		if (element instanceof KmlStyleSelector) {
			this.children.add((KmlStyleSelector)element);
			return true;
		}

		// Only the first ExtendedData is accepted. A second one falls through and returns false.
		if (element instanceof KmlExtendedData && this.extendedData == null) {
			this.extendedData = (KmlExtendedData)element;
			return true;
		}

		return false;
	}
	
	public abstract List<KmlPolygon> getPolygons();
}
