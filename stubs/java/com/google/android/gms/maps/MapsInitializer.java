// Stand-in for the map library's MapsInitializer: this map needs nothing loaded first.
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {

	public static void initialize(Context context) {
	}
}
