/*
 * The Style element, which features accept as a style child. It takes no children and stores
 * nothing.
 */
package com.dalvetia.libkml.elements;

import com.dalvetia.libkml.KmlException;

public class KmlStyle extends KmlStyleSelector{
	
	public KmlStyle() {
		
	}
	
	public KmlStyle(KmlElement parent) {
		super(parent);
	}

	@Override
	protected void finish() throws KmlException {
		// Nothing to do
	}

	@Override
	public boolean addChild(KmlElement child) {
		return false;
	}

	@Override
	public String getElementName() {
		return "Style";
	}
}
