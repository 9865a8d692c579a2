// Stand-in for the Play services library's connection result codes: only the success code is used.
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
