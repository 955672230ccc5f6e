/*
 * An abstract base for geometry elements. A placemark holds at most one of them.
 */
package com.dalvetia.libkml.elements;

public abstract class KmlGeometry extends KmlElement {

	public KmlGeometry() {

	}
	
	public KmlGeometry(KmlElement parent) {
		super(parent);		
	}

}
