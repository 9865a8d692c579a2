// Stand-in for the map library's marker icon factory.
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {

	public static final float HUE_AZURE = 210f;

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(hue, 0);
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(0f, resourceId);
	}
}
