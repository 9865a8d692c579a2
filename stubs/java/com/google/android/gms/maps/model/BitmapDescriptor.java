// Stand-in for the map library's marker icon: either a hue for a plain dot or a drawable resource.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {

	private final float hue;
	private final int resourceId;

	BitmapDescriptor(float hue, int resourceId) {
		this.hue = hue;
		this.resourceId = resourceId;
	}

	public float getHue() {
		return hue;
	}

	/** The drawable to show, or 0 for a plain dot of getHue(). */
	public int getResourceId() {
		return resourceId;
	}
}
