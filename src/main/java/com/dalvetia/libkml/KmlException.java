/*
 * A checked exception the KML reader throws for malformed input, and that wraps number-parsing
 * errors.
 */
package com.dalvetia.libkml;

public class KmlException extends Exception {

	public KmlException(Exception inner) {
		super(inner);
	}
	
	public KmlException(String message) {
		super(message);
	}

}
