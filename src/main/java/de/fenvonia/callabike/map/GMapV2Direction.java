package de.fenvonia.callabike.map;

import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import timber.log.Timber;

/**
 * Directions between two points from the directions web service (XML answer): the route's
 * duration and its points. The system property callabike.server replaces the service's base URL.
 */
public class GMapV2Direction {

    /**
     * Returns null when the request or the parsing fails.
     */
    public Document getDocument(LatLng from, LatLng to, String mode) {
        String url = System.getProperty("callabike.server", "https://maps.googleapis.com/maps/api")
                + "/directions/xml?origin=" + from.latitude + "," + from.longitude
                + "&destination=" + to.latitude + "," + to.longitude + "&mode=" + mode;
        try (InputStream in = new URL(url).openStream()) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
    }

    /**
     * The leg's duration in seconds; 0 when the document is null or holds no duration.
     */
    public int getDurationValue(Document doc) {
        Element duration = legDuration(doc);
        return duration == null ? 0 : Integer.parseInt(childText(duration, "value"));
    }

    public String getDurationText(Document doc) {
        Element duration = legDuration(doc);
        return duration == null ? null : childText(duration, "text");
    }

    /**
     * The start of the first step, then the end of every step.
     */
    public ArrayList<LatLng> getDirection(Document doc) {
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        NodeList steps = doc.getElementsByTagName("step");
        for (int i = 0; i < steps.getLength(); i++) {
            Element step = (Element) steps.item(i);
            if (i == 0) {
                points.add(location(step, "start_location"));
            }
            points.add(location(step, "end_location"));
        }
        return points;
    }

    /**
     * Each step has its own duration; the leg's duration is the last one in the document.
     */
    private Element legDuration(Document doc) {
        if (doc == null) {
            return null;
        }
        NodeList durations = doc.getElementsByTagName("duration");
        return durations.getLength() == 0 ? null : (Element) durations.item(durations.getLength() - 1);
    }

    private LatLng location(Element step, String name) {
        Element location = (Element) step.getElementsByTagName(name).item(0);
        return new LatLng(Double.parseDouble(childText(location, "lat")),
                Double.parseDouble(childText(location, "lng")));
    }

    private String childText(Element parent, String name) {
        return parent.getElementsByTagName(name).item(0).getTextContent().trim();
    }
}
