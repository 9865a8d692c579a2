// Stand-in for the map library's CameraUpdate: a new centre and/or zoom for the camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {

	/** The new centre, or null to keep it. */
	final LatLng target;
	/** The new zoom, or NaN to keep it. */
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
