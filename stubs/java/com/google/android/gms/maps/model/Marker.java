// Stand-in for the map library's Marker: a marker kept by a GoogleMap, with a copy of the options
// it was added with.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public class Marker {

	private final GoogleMap map;
	private final LatLng position;
	private final String snippet;
	private final BitmapDescriptor icon;
	private String title;

	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		position = options.getPosition();
		title = options.getTitle();
		snippet = options.getSnippet();
		icon = options.getIcon();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSnippet() {
		return snippet;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	/** Shows this marker's info window on its map. */
	public void showInfoWindow() {
		map.showInfoWindow(this);
	}
}
