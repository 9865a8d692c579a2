// Stand-in for the map library's GoogleMap: a plain map model with no tiles. It keeps its markers,
// polylines, camera, info window and listeners; a MapView draws it. Tests read it through
// getMarkers(), getPolylines(), getInfoWindow() and tap an info window with
// performInfoWindowClick(marker).
package com.google.android.gms.maps;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	/** Supplies an info window's view: getInfoWindow for the whole window, else getInfoContents. */
	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	/** The MapView that draws this map. */
	View view;
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final UiSettings uiSettings = new UiSettings();
	private LatLng cameraTarget = new LatLng(0, 0);
	private float cameraZoom = 2;
	private OnMapClickListener mapClickListener;
	private OnMapLongClickListener mapLongClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	private Marker infoWindowMarker;
	private View infoWindow;

	GoogleMap() {
	}

	/** No location layer is drawn. */
	public void setMyLocationEnabled(boolean enabled) {
	}

	/** No traffic layer is drawn. */
	public void setTrafficEnabled(boolean enabled) {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/** Applied at once, as moveCamera. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void moveCamera(CameraUpdate update) {
		if (update.target != null) {
			cameraTarget = update.target;
		}
		if (!Float.isNaN(update.zoom)) {
			cameraZoom = update.zoom;
		}
		changed();
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mapLongClickListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		changed();
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		changed();
		return polyline;
	}

	/** Removes every marker and polyline, and the info window. */
	public void clear() {
		markers.clear();
		polylines.clear();
		hideInfoWindow();
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	/**
	 * Shows the marker's info window (Marker.showInfoWindow calls this): the adapter's view, else a
	 * text of the marker's title and snippet; a marker without a title and adapter shows none.
	 */
	public void showInfoWindow(Marker marker) {
		View window = null;
		if (infoWindowAdapter != null) {
			window = infoWindowAdapter.getInfoWindow(marker);
			if (window == null) {
				window = infoWindowAdapter.getInfoContents(marker);
			}
		} else if (marker.getTitle() != null && view != null) {
			TextView text = new TextView(view.getContext());
			text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
			window = text;
		}
		infoWindowMarker = window == null ? null : marker;
		infoWindow = window;
		changed();
	}

	/** A tap on the marker's info window: it is shown first if it is not, then the listener is told. */
	public void performInfoWindowClick(Marker marker) {
		if (infoWindowMarker != marker) {
			showInfoWindow(marker);
		}
		if (infoWindowClickListener != null) {
			infoWindowClickListener.onInfoWindowClick(marker);
		}
	}

	/** A tap or long press on the map away from markers: the info window closes, the listener is told. */
	void click(LatLng point, boolean longPress) {
		hideInfoWindow();
		if (longPress && mapLongClickListener != null) {
			mapLongClickListener.onMapLongClick(point);
		} else if (!longPress && mapClickListener != null) {
			mapClickListener.onMapClick(point);
		}
	}

	private void hideInfoWindow() {
		infoWindowMarker = null;
		infoWindow = null;
		changed();
	}

	private void changed() {
		if (view != null) {
			view.postInvalidate();
		}
	}

	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	public List<Polyline> getPolylines() {
		return new ArrayList<Polyline>(polylines);
	}

	public LatLng getCameraTarget() {
		return cameraTarget;
	}

	public float getCameraZoom() {
		return cameraZoom;
	}

	/** The marker whose info window is shown, or null. */
	public Marker getInfoWindowMarker() {
		return infoWindowMarker;
	}

	/** The shown info window's view, or null. */
	public View getInfoWindow() {
		return infoWindow;
	}
}
