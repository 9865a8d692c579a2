// Stand-in for the map library's Polyline: a line kept by a GoogleMap, with a copy of its options.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class Polyline {

	private final List<LatLng> points;
	private final float width;
	private final int color;

	public Polyline(PolylineOptions options) {
		points = new ArrayList<LatLng>(options.getPoints());
		width = options.getWidth();
		color = options.getColor();
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public float getWidth() {
		return width;
	}

	public int getColor() {
		return color;
	}
}
