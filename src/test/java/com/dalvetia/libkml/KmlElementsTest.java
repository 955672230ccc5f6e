/*
 * Exercises the parser-independent parts of libkml: parsing coordinate strings and building an
 * element tree by hand. The tree is built bottom-up, each element given its parent at construction
 * and then attached with addChild. The root's polygon list is then read back through the boundary
 * and ring accessors.
 */
package com.dalvetia.libkml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dalvetia.libkml.elements.KmlDocument;
import com.dalvetia.libkml.elements.KmlLinearRing;
import com.dalvetia.libkml.elements.KmlOuterBoundary;
import com.dalvetia.libkml.elements.KmlPlacemark;
import com.dalvetia.libkml.elements.KmlPolygon;
import com.dalvetia.libkml.elements.KmlRoot;

import org.junit.Test;

/** The KML element tree and its coordinate rules, which zone import rests on. */
public class KmlElementsTest {

    @Test
    public void coordinatesParseTuplesAndRefuseBadNumbers() throws Exception {
        // Tuples are lon,lat with an optional altitude, separated by any run of whitespace; the
        // second tuple is 1.6,43.3, so its latitude is 43.3.
        java.util.List<Coordinate> coordinates = Coordinate.parse("1.5,43.2,100  1.6,43.3");
        assertEquals(2, coordinates.size());
        assertEquals(43.3, coordinates.get(1).getLatitude(), 1e-9);
        // A non-numeric value and a blank string both raise KmlException rather than giving an
        // empty list.
        assertThrows(KmlException.class, () -> Coordinate.parse("1.5,north"));
        assertThrows(KmlException.class, () -> Coordinate.parse("   "));
    }

    @Test
    public void rootCollectsPolygonsOfItsFirstFeatureOnly() throws Exception {
        KmlRoot root = new KmlRoot();
        KmlDocument document = new KmlDocument(root);
        KmlPlacemark placemark = new KmlPlacemark(document);
        KmlPolygon polygon = new KmlPolygon(placemark);
        KmlOuterBoundary boundary = new KmlOuterBoundary(polygon);
        KmlLinearRing ring = new KmlLinearRing(boundary);
        // The ring is closed: four points with the first repeated as the last.
        ring.setValue("coordinates", "1.0,43.0 1.1,43.0 1.1,43.1 1.0,43.0");
        assertTrue(boundary.addChild(ring));
        assertTrue(polygon.addChild(boundary));
        assertTrue(placemark.addChild(polygon));
        assertTrue(document.addChild(placemark));
        assertTrue(root.addChild(document));
        // The root already holds one document, so a second feature is refused and addChild returns
        // false.
        assertFalse(root.addChild(new KmlDocument(root)));

        assertEquals(1, root.getPolygons().size());
        assertEquals(4, root.getPolygons().get(0).getOuterBoundary().getLinearRing().getPointCount());
        // A single point is rejected when set, so a ring cannot be given too few coordinates.
        assertThrows(KmlException.class, () -> ring.setValue("coordinates", "1.0,43.0"));
    }
}
