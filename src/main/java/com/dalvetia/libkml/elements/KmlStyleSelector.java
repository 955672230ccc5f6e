/*
 * An abstract base for style elements. All of its hooks are empty, so style content is read past
 * without being stored, and subclasses supply addChild and the element name.
 */
package com.dalvetia.libkml.elements;

import com.dalvetia.libkml.KmlException;

import org.xmlpull.v1.XmlPullParser;

public abstract class KmlStyleSelector extends KmlElement {
	
	protected KmlStyleSelector() {
		
	}
	
	protected KmlStyleSelector(KmlElement parent) {
		super(parent);	
	}


	@Override
	public void setValue(String element, String value) throws KmlException {
		// Nothing to do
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
}
