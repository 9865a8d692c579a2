// Stand-in for the map library's UiSettings: this map draws no controls and takes no pan or zoom
// gestures, so the settings change nothing.
package com.google.android.gms.maps;

public class UiSettings {

	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setCompassEnabled(boolean enabled) {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}

	public void setAllGesturesEnabled(boolean enabled) {
	}
}
