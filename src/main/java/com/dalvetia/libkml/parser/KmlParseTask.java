package com.dalvetia.libkml.parser;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import com.dalvetia.libkml.KmlException;
import com.dalvetia.libkml.elements.KmlDocument;
import com.dalvetia.libkml.elements.KmlElement;
import com.dalvetia.libkml.elements.KmlExtendedData;
import com.dalvetia.libkml.elements.KmlFolder;
import com.dalvetia.libkml.elements.KmlInnerBoundary;
import com.dalvetia.libkml.elements.KmlLineString;
import com.dalvetia.libkml.elements.KmlLinearRing;
import com.dalvetia.libkml.elements.KmlOuterBoundary;
import com.dalvetia.libkml.elements.KmlPlacemark;
import com.dalvetia.libkml.elements.KmlPoint;
import com.dalvetia.libkml.elements.KmlPolygon;
import com.dalvetia.libkml.elements.KmlRoot;
import com.dalvetia.libkml.elements.KmlStyle;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Reads a KML file off the UI thread into the libkml element tree and hands the root to a
 * listener on the UI thread.
 * <p>
 * Each tag libkml knows becomes a new element whose parent is the element open around it; when
 * its end tag arrives it is offered to that parent (addChild), which keeps what it accepts. Any
 * other tag (name, coordinates, styleUrl, ...) is passed to the open element, which reads the text
 * of the tags it cares about. The listener gets null when the file cannot be read, is not KML, is
 * malformed (for example a polygon without an outer boundary) or holds no feature at all.
 */
public class KmlParseTask extends AsyncTask<File, Void, KmlRoot> {

    private static final String TAG = "KmlParseTask";

    /**
     * Receives the parsed file on the UI thread.
     */
    public interface Listener {
        /**
         * @param root the parsed file, or null when it could not be parsed
         */
        void onKmlParsed(KmlRoot root);
    }

    private final Listener listener;

    public KmlParseTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected KmlRoot doInBackground(File... files) {
        try (InputStream in = new FileInputStream(files[0])) {
            return parse(in);
        } catch (IOException | XmlPullParserException | KmlException e) {
            Log.e(TAG, "Cannot parse " + files[0], e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(KmlRoot root) {
        listener.onKmlParsed(root);
    }

    /**
     * Builds the element tree of a KML document.
     *
     * @return the root, or null when the document is not KML or has no top-level feature
     */
    static KmlRoot parse(InputStream in) throws IOException, XmlPullParserException, KmlException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces processed, getName() gives local names, so kml:Placemark and a
        // Placemark in the default KML namespace read the same.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);

        KmlRoot root = null;
        boolean hasFeature = false;
        Deque<KmlElement> open = new ArrayDeque<>();

        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            switch (event) {
                case XmlPullParser.START_TAG:
                    if (open.isEmpty()) {
                        if (root != null || !"kml".equals(parser.getName())) {
                            return null;
                        }
                        root = new KmlRoot(parser);
                        open.push(root);
                        break;
                    }
                    KmlElement element = create(parser.getName(), open.peek());
                    if (element == null) {
                        // A tag libkml does not model: its text belongs to the open element.
                        open.peek().startElement(parser);
                    } else {
                        element.startElement(parser);
                        open.push(element);
                    }
                    break;
                case XmlPullParser.TEXT:
                    // Blank text between tags carries nothing and would only clear the tag the
                    // open element waits text for. (isWhitespace() is not used: Android's parser
                    // reports CDATA text as whitespace.)
                    if (!open.isEmpty() && !parser.getText().trim().isEmpty()) {
                        open.peek().handleText(parser.getText());
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (open.isEmpty()) {
                        throw new KmlException("Bad XML formatting: unexpected end tag </" + parser.getName() + ">");
                    }
                    KmlElement current = open.peek();
                    if (current.endElement(parser)) {
                        open.pop();
                        KmlElement parent = open.peek();
                        if (parent != null && parent.addChild(current) && parent == root) {
                            hasFeature = true;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // KmlRoot.getPolygons() needs a top-level feature.
        return hasFeature ? root : null;
    }

    /**
     * Creates the element for a tag libkml models, or returns null for any other tag.
     */
    private static KmlElement create(String tag, KmlElement parent) {
        switch (tag) {
            case "Document":
                return new KmlDocument(parent);
            case "Folder":
                return new KmlFolder(parent);
            case "Placemark":
                return new KmlPlacemark(parent);
            case "Polygon":
                return new KmlPolygon(parent);
            case "outerBoundaryIs":
                return new KmlOuterBoundary(parent);
            case "innerBoundaryIs":
                return new KmlInnerBoundary(parent);
            case "LinearRing":
                return new KmlLinearRing(parent);
            case "LineString":
                return new KmlLineString(parent);
            case "Point":
                return new KmlPoint(parent);
            case "ExtendedData":
                return new KmlExtendedData(parent);
            case "Style":
                return new KmlStyle(parent);
            default:
                return null;
        }
    }
}
