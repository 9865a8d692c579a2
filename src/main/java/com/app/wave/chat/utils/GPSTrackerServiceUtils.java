package com.app.wave.chat.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's position, read when the tracker is created: the newest last-known fix of the
 * enabled location providers. Both values stay 0 when no provider has a fix.
 */
public class GPSTrackerServiceUtils {

	private double latitude;
	private double longitude;

	public GPSTrackerServiceUtils(Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		if (best != null) {
			latitude = best.getLatitude();
			longitude = best.getLongitude();
		}
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
