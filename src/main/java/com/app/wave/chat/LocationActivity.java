/*
 * Shows a map centred on coordinates passed in the launching intent, labels that point with a
 * reverse-geocoded address, and can draw a driving route to it from the device's current position.
 * onCreate places a first marker and starts AsyncLoadPlace, which geocodes the point off the UI
 * thread. AsyncLoadPlace then redraws the marker and wires its info window so that tapping the
 * window calls getRoute. getRoute starts AcessTask, which fetches directions and draws them as a
 * polyline. The address, city and country fields are written by getAddressFromCoordinates and read
 * by CustomInfoAdapter, while latitude and longitude are the target point that every task reads.
 */
package com.app.wave.chat;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.wave.R;
import com.app.wave.chat.utils.GPSTrackerServiceUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class LocationActivity extends FragmentActivity implements
        LocationListener, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener,
        View.OnClickListener {

    /**
     * Static, so every call to getRouteDistance shares it; it holds the entity of the latest
     * response.
     */
    static HttpEntity entityResponse = null;
    LocationManager locManager;
    GoogleMap mGoogleMap;
    MarkerOptions markerOptions;
    LatLng latLng, fromPosition, toPosition;
    double mLatitude = 0;
    double mLongitude = 0;
    double latitude, longitude;
    /**
     * Position of the marker whose info window displayView last filled.
     */
    double latts, longis;
    private View infoWindow;
    TextView txtDistance;
    String address;
    String city = "";
    String distance;
    GMapV2Direction md;
    Document doc;
    LinearLayout holder;
    Button btnHideLayout, btnShowLayout;
    String country;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_layout);
        setTitle(getResources().getString(R.string.location_title));
        Bundle bundle = getIntent().getExtras();
        // Bundle.getDouble returns 0.0 for a missing key, so absent extras put the point at 0,0.
        latitude = bundle.getDouble("latitude");
        longitude = bundle.getDouble("longitude");
        infoWindow = getLayoutInflater().inflate(R.layout.custom_info_contents,
                null);

        // Only warns; map setup still goes ahead without a network.
        if (!(isNetworkAvailable())) {
            Toast.makeText(this, "Internet not available.",
                    Toast.LENGTH_LONG).show();
        }

        int status = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(getBaseContext());
        // Without Play services only the error dialog is shown: the map is never set up,
        // mGoogleMap stays null and no address lookup starts.
        if (status != ConnectionResult.SUCCESS) {
            int requestCode = 10;
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this,
                    requestCode);
            dialog.show();
        } else {
            SupportMapFragment fragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
            mGoogleMap = fragment.getMap();
            mGoogleMap.setMyLocationEnabled(true);
            mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
            mGoogleMap.getUiSettings().setCompassEnabled(true);
            mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
            mGoogleMap.getUiSettings().setAllGesturesEnabled(true);
            mGoogleMap.setTrafficEnabled(true);
            mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(12));
            mGoogleMap.setOnMapClickListener(this);
            mGoogleMap.setOnMapLongClickListener(this);
            markerOptions = new MarkerOptions();
            LatLng currentPosition = new LatLng(latitude, longitude);
            markerOptions.position(currentPosition);
            markerOptions.title("Position");
            // The second title call replaces "Position", so the marker is titled "Location". city
            // is still its initial empty string here because no lookup has run yet.
            markerOptions.snippet(city)
                    .icon(BitmapDescriptorFactory.defaultMarker(
                                    BitmapDescriptorFactory.HUE_AZURE))
                    .title("Location");
            mGoogleMap.addMarker(markerOptions);
            mGoogleMap.animateCamera(CameraUpdateFactory
                    .newLatLng(currentPosition));
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    currentPosition, 12));
            // doInBackground looks up the address off the UI thread; onPostExecute then sets up the
            // marker and info window on the UI thread.
            AsyncLoadPlace loadPlaceTask = new AsyncLoadPlace();
            loadPlaceTask.execute();
        }
    }

    /**
     * Changes only the translucent-status bit and leaves the other window flags as they are: true
     * ORs the bit in, and false ANDs the flags with its complement.
     */
    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    public void onMapClick(LatLng point) {

    }

    @Override
    public void onMapLongClick(LatLng point) {

    }

    /**
     * True only when an active network exists and reports itself connected; an absent or
     * still-connecting network gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager
                .getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onProviderDisabled(String arg0) {

    }

    @Override
    public void onProviderEnabled(String arg0) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Fills the single shared infoWindow view with the given texts, so every marker's window shows
     * whatever was passed last. It also stores the marker's position in latts and longis and makes
     * the route button clickable.
     */
    public void displayView(Marker marker, String Address, String City,
                            String Country) {
        marker.getPosition();
        latts = marker.getPosition().latitude;
        longis = marker.getPosition().longitude;
        TextView txtAddress = ((TextView) infoWindow
                .findViewById(R.id.txt_Address));
        txtAddress.setText(Address);
        TextView txtCity = ((TextView) infoWindow.findViewById(R.id.txt_City));
        txtCity.setText(City);
        TextView txtCountry = ((TextView) infoWindow
                .findViewById(R.id.txt_Country));
        txtCountry.setText(Country);
        Button btnGetRoute = ((Button) infoWindow.findViewById(R.id.btnGetRoute));
        btnGetRoute.setClickable(true);
    }

    private class AsyncLoadPlace extends AsyncTask<String, Void, String> {
        String response = "";
        Geocoder coder;
        List<Address> addresses;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... urls) {
            // Besides returning the city line, this call stores address, city and country in the
            // activity fields that the info window reads.
            return getAddressFromCoordinates(latitude, longitude);
        }

        @Override
        protected void onPostExecute(String result) {
            // Clearing removes the first marker from onCreate; the marker is then re-added from
            // the same options, now draggable and with the city as its snippet.
            mGoogleMap.clear();
            latLng = new LatLng(latitude, longitude);
            markerOptions.position(latLng);
            markerOptions.draggable(true);
            markerOptions.snippet(result);
            Marker marker = mGoogleMap.addMarker(markerOptions);
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));
            String stat = result;
            if (stat != null) {
                mGoogleMap.setInfoWindowAdapter(new CustomInfoAdapter());
                mGoogleMap
                        .setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                            @Override
                            public void onInfoWindowClick(Marker marker) {
                                // Network is checked again at tap time, not only when the window
                                // was wired.
                                if (isNetworkAvailable() == true) {
                                    getRoute();
                                } else {
                                    Toast.makeText(LocationActivity.this,
                                            "Internet not available.",
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                marker.showInfoWindow();
            }
        }

    }

    /**
     * getInfoWindow returns null, so the map draws its default frame and asks getInfoContents for
     * the body. That body is the shared view, filled with the latest stored address, city and
     * country.
     */
    class CustomInfoAdapter implements GoogleMap.InfoWindowAdapter {
        @Override
        public View getInfoContents(Marker marker) {
            displayView(marker, address, city, country);
            return infoWindow;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    }

    /**
     * Builds a default client only to borrow its parameters and scheme registry, makes a second
     * client over a thread-safe connection manager with them, and shuts the first manager down.
     * The caller owns the returned client and must shut down its connection manager, as
     * getRouteDistance does in its finally block.
     */
    public static DefaultHttpClient getThreadSafeClient() {
        DefaultHttpClient client = new DefaultHttpClient();
        ClientConnectionManager mgr = client.getConnectionManager();
        HttpParams params = client.getParams();
        client = new DefaultHttpClient(new ThreadSafeClientConnManager(params,
                mgr.getSchemeRegistry()), params);
        mgr.shutdown();
        return client;
    }

    /**
     * Blocking network call, so keep it off the main thread. It returns 0 on any failure, such as
     * no route, no network or bad JSON. It reads the first route's first leg, drops the
     * unit suffix and strips commas: "1,234 km" becomes "1,234", which parses to
     * 1234.0.
     */
    public static double getRouteDistance(double slat, double slong,
                                          double elat, double elong) {
        double sDistance = 0;
        String Url = "http://maps.googleapis.com/maps/api/directions/json?origin="
                + slat
                + ","
                + slong
                + "+&destination="
                + elat
                + ","
                + elong
                + "&sensor=false";
        DefaultHttpClient client = getThreadSafeClient();
        try {
            HttpGet trailer_types = new HttpGet(Url);
            entityResponse = client.execute(trailer_types)
                    .getEntity();
            // Reads the whole body as UTF-8, then walks routes[0].legs[0].distance.text; a missing
            // route or leg throws, and the result stays 0.
            String result = EntityUtils.toString(entityResponse, "UTF-8");
            JSONObject jObject = new JSONObject(result);
            JSONArray array = jObject.getJSONArray("routes");
            JSONObject routes = array.getJSONObject(0);
            JSONArray legs = routes.getJSONArray("legs");
            JSONObject steps = legs.getJSONObject(0);
            JSONObject distance = steps.getJSONObject("distance");
            // If the text holds no space, lastIndexOf gives -1 and substring throws, so the catch
            // leaves the result at 0.
            String strDistance = distance.getString("text").substring(0,
                    distance.getString("text").lastIndexOf(' '));
            if (strDistance.contains(",")) {
                strDistance = strDistance.replace(",", "");
            }
            sDistance = Double.parseDouble(strDistance);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Shuts down this call's client whether or not the request succeeded.
            client.getConnectionManager().shutdown();
        }
        return sDistance;
    }

    /**
     * Asks the geocoder for at most one result. On an empty list or a caught exception the three
     * fields keep their previous values, and the previous city is returned. Geocoder raises
     * IllegalArgumentException for latitude or longitude out of range.
     */
    public String getAddressFromCoordinates(double lat, double longi) {
        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(lat, longi, 1);
            if (!addresses.isEmpty()) {
                address = addresses.get(0).getAddressLine(0);
                city = addresses.get(0).getAddressLine(1);
                country = addresses.get(0).getAddressLine(2);
                // The message is used only when all three lines equal ""; a null line does not
                // equal "" and is kept as it is.
                if ("".equals(address) && "".equals(city)
                        && "".equals(country)) {
                    city = "Unable to fetch address";
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return city;
    }

    /**
     * The route runs from the GPS tracker's current coordinates to the activity's current latitude
     * and longitude.
     */
    public void getRoute() {
        GPSTrackerServiceUtils gpsTrackerServiceUtils = new GPSTrackerServiceUtils(getApplicationContext());
        fromPosition = new LatLng(gpsTrackerServiceUtils.getLatitude(),
                gpsTrackerServiceUtils.getLongitude());
        toPosition = new LatLng(latitude, longitude);
        md = new GMapV2Direction();
        AcessTask acTask = new AcessTask();
        acTask.execute();
    }

    private class AcessTask extends AsyncTask<String, Void, String> {
        private ProgressDialog Dialog;
        String response = "";
        String feed;

        /**
         * The progress dialog stays up until onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            Dialog = new ProgressDialog(LocationActivity.this);
            Dialog.setMessage("Loading route...");
            Dialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            // Runs on a worker thread. It fetches driving directions between the two positions
            // into doc and geocodes the target again for the marker snippet; the value it returns
            // is always the empty response string.
            doc = md.getDocument(fromPosition, toPosition,
                    "driving");
            feed = getAddressFromCoordinates(latitude, longitude);
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // Clears the map, draws the points from GMapV2Direction.getDirection(doc) as a
            // polyline 10 pixels wide, then re-adds the target marker from the shared options with
            // the new snippet and an azure icon.
            mGoogleMap.clear();
            ArrayList<LatLng> directionPoint = md.getDirection(doc);
            PolylineOptions rectLine = new PolylineOptions().width(10).color(
                    Color.parseColor("#42ABE0"));
            for (int i = 0; i < directionPoint.size(); i++) {
                rectLine.add(directionPoint.get(i));
            }
            mGoogleMap.addPolyline(rectLine);
            mGoogleMap.addMarker(markerOptions
                    .snippet(
                            feed)
                    .icon(BitmapDescriptorFactory.defaultMarker(
                                    BitmapDescriptorFactory.HUE_AZURE))
            );
            Dialog.dismiss();
        }
    }

    /**
     * Forward-geocodes a place name to at most five matches and puts a marker on each.
     */
    protected void getLatitudeAndLongitudeFromGoogleMapForAddress(String location) {
        Geocoder geocoder = new Geocoder(this);
        try {
            List<Address> addresses;
            addresses = geocoder.getFromLocationName(location, 5);
            // With an empty list this only shows a toast; the map is still cleared below and no
            // marker is added.
            if (addresses == null || addresses.size() == 0) {
                Toast.makeText(getBaseContext(), "No Location found",
                        Toast.LENGTH_LONG).show();
            }
            mGoogleMap.clear();
            for (int i = 0; i < addresses.size(); i++) {
                Address address = addresses.get(i);
                latLng = new LatLng(address.getLatitude(),
                        address.getLongitude());
                // Gives "line 0, country". When there are no address lines, line 0 is left
                // out and the text becomes ", country".
                String addressText = String.format("%s, %s",
                        address.getMaxAddressLineIndex() >= 0 ? address
                                .getAddressLine(0) : "", address
                                .getCountryName());
                markerOptions.position(latLng);
                markerOptions.title(addressText);
                markerOptions.draggable(true);
                mGoogleMap.addMarker(markerOptions);
                // Overwritten on each pass, so after the loop latitude and longitude hold the last
                // match, which becomes the destination for getRoute.
                latitude = latLng.latitude;
                longitude = latLng.longitude;
                // Only the first match moves the camera.
                if (i == 0) {
                    mGoogleMap.animateCamera(CameraUpdateFactory
                            .newLatLng(latLng));
                    mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            latLng, 12));
                }
                // The adapter and click listener are set again on each pass; the map keeps only
                // the latest, which behaves the same.
                mGoogleMap.setInfoWindowAdapter(new CustomInfoAdapter());
                mGoogleMap
                        .setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                            @Override
                            public void onInfoWindowClick(Marker marker) {
                                if (isNetworkAvailable() == true) {
                                    getRoute();
                                } else {
                                    Toast.makeText(LocationActivity.this,
                                            "Internet not available.",
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
