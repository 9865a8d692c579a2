package com.app.wave.chat;

import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A route from the directions service in its XML form: DirectionsResponse/route/leg/step, each
 * step with a start_location and an end_location (lat, lng) and its path as an encoded polyline
 * (polyline/points).
 */
public class GMapV2Direction {

	/**
	 * Asks for the route between two points for a travel mode such as "driving". Blocking; returns
	 * null when no answer could be read.
	 */
	public Document getDocument(LatLng start, LatLng end, String mode) {
		String url = "http://maps.googleapis.com/maps/api/directions/xml?"
				+ "origin=" + start.latitude + "," + start.longitude
				+ "&destination=" + end.latitude + "," + end.longitude
				+ "&sensor=false&units=metric&mode=" + mode;
		try {
			InputStream in = new URL(url).openStream();
			try {
				return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/** The route's points in order: each step's start, the points of its polyline, its end. */
	public ArrayList<LatLng> getDirection(Document doc) {
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		NodeList steps = doc.getElementsByTagName("step");
		for (int i = 0; i < steps.getLength(); i++) {
			Element step = (Element) steps.item(i);
			points.add(getLocation(step, "start_location"));
			points.addAll(decodePoly(step.getElementsByTagName("points").item(0).getTextContent()));
			points.add(getLocation(step, "end_location"));
		}
		return points;
	}

	private LatLng getLocation(Element step, String tag) {
		Element location = (Element) step.getElementsByTagName(tag).item(0);
		return new LatLng(Double.parseDouble(location.getElementsByTagName("lat").item(0).getTextContent()),
				Double.parseDouble(location.getElementsByTagName("lng").item(0).getTextContent()));
	}

	/**
	 * Decodes an encoded polyline: each value is the difference from the previous one in units of
	 * 1e-5 degrees, zig-zag signed and written in 5-bit groups offset by 63, low group first, every
	 * group but the last with 0x20 set.
	 */
	private ArrayList<LatLng> decodePoly(String encoded) {
		ArrayList<LatLng> poly = new ArrayList<LatLng>();
		int index = 0, lat = 0, lng = 0;
		while (index < encoded.length()) {
			int[] delta = new int[2];
			for (int k = 0; k < 2; k++) {
				int b, shift = 0, result = 0;
				do {
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			lat += delta[0];
			lng += delta[1];
			poly.add(new LatLng(lat / 1E5, lng / 1E5));
		}
		return poly;
	}
}
