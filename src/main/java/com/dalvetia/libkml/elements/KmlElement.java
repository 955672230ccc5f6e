/*
 * The base of every KML element, and the layer that turns parser events into subclass hooks. The
 * final methods startElement, handleText and endElement call onStart, onUnknownStart, setValue and
 * finish. depth counts the open tags this element has accepted, so finish runs when its own end
 * tag closes it. tagName remembers the latest start tag, so the text that follows reaches setValue
 * under that name.
 */
package com.dalvetia.libkml.elements;

import com.dalvetia.libkml.KmlException;

import org.xmlpull.v1.XmlPullParser;

public abstract class KmlElement {
	protected KmlElement parent = null;
	private int depth = 0;
	private String tagName;
	
	// Cannot be instantiated by outside classes
	protected KmlElement() {	
		this.text = "";
		this.parent = null;
		this.depth = 0;
	}

	protected KmlElement(KmlElement parent) {
		this.text = "";
		this.parent = parent;
		this.depth = 0;
	}
	
	public final String text;
	
	public KmlElement getParent() {
		return this.parent;
	}
	
	protected abstract void setValue(String element, String value) throws KmlException;

	protected abstract void onStart(XmlPullParser evtType) throws KmlException;

	public abstract boolean addChild(KmlElement child);

	protected abstract void onUnknownStart(XmlPullParser evtType) throws KmlException;

	protected abstract void finish() throws KmlException;

	public abstract String getElementName();

	public final void startElement(XmlPullParser parser) throws KmlException {
		this.tagName = parser.getName();

		// A start tag with this element's own name, arriving while the element is already open,
		// returns before depth is incremented, so it is not counted.
		if (this.getElementName().equals(parser.getName())) {
			if (this.depth > 0) {
				// Continuing a previous element
				return;
			}

			this.onStart(parser);
		}
		else {
			this.onUnknownStart(parser);
		}

		++this.depth;
	}
	
	public final void handleText(String text) throws KmlException {
		// Trims the text and clears tagName. Example: "<name> Foo </name>" calls setValue("name",
		// "Foo"), and a second text event then arrives with an empty name.
		this.setValue(this.tagName, text.trim());
		this.tagName = "";
	}
	
	public final boolean endElement(XmlPullParser parser) throws KmlException {

		// An end tag with no counted start before it is an error.
		if (this.depth == 0) {
			throw new KmlException("Bad XML formatting: unexpected end tag </" + parser.getName() + ">");
		}

		--this.depth;

		// Example: Polygon start (depth 1), outerBoundaryIs start (2), its end (1), Polygon end
		// (0) runs finish. Returning true tells the caller this element is complete.
		if (this.depth == 0) {
			this.finish();
			return true;
		}

		return false;
	}
}
