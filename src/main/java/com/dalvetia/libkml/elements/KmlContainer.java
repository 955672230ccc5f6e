/*
 * An abstract feature that groups other features and adds nothing of its own to KmlFeature.
 */
package com.dalvetia.libkml.elements;

public abstract class KmlContainer extends KmlFeature {

	public KmlContainer() {

	}
	
	public KmlContainer(KmlElement parent) {
		super(parent);		
	}

	
}
