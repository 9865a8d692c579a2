/*
 * Shows the user's position and nearby users on a Google map inside LinphoneActivity, and lets the
 * user chat with or call a person whose marker is tapped. onCreateView sets things up in order: it
 * creates and initializes the map, then setlocationProvider places the user's own marker and
 * stores its coordinates in latitude and longitude. After that, GetNearbyPeople posts those
 * coordinates and a radius to a web service on a background thread. setNearByPeopleValues parses
 * the JSON reply, drops the user's own entry and passes the rest to drawMarkers. Tapping a marker
 * fills the shared infoWindow through CustomInfoAdapter and displayView, which sets showOptions;
 * tapping that window then opens a Chat/Call dialog only if showOptions is true.
 */
package com.app.wave;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.app.wave.asynctasks.CheckUserExists;
import com.app.wave.chat.ChatActivity;
import com.app.wave.chat.utils.GPSTrackerServiceUtils;
import com.app.wave.chat.valueholders.NearByPeopleHolder;
import com.app.wave.dynamodb.DynamoDBManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.FragmentsAvailable;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.ui.AddressText;

/**
 * Registered as a LocationListener for the best enabled provider in setlocationProvider and
 * removed again in onDestroyView; of the listener callbacks, only onLocationChanged does any work.
 */
public class PeopleNearMe extends Fragment implements LocationListener {

    GoogleMap googleMap;
    /**
     * Both stay 0.0 until drawMarker first runs; GetNearbyPeople reads them as the centre of the
     * search.
     */
    Double latitude = 0.0, longitude = 0.0;
    /**
     * A single view, inflated once, that every marker's info window reuses, so displayView must
     * reset all of its fields for each marker.
     */
    private View infoWindow;
    TextView txtUser;
    Bitmap bitmap;
    ImageView contactImage;
    ProgressBar contactProgress;
    MapView mMapView;
    Context context;
    MarkerOptions markerOptions;
    LinearLayout mapviewlayout, maplayout;
    Location currentLocation;
    AmazonDynamoDBClient dynamoClient;
    LocationManager locationManager;
    boolean isNetworkEnabled, isGPSEnabled;
    GPSTrackerServiceUtils gpsTrackerServiceUtils;
    /**
     * Created only in onCreateView and never cleared, so each parsed reply is appended to the
     * entries already held.
     */
    ArrayList<NearByPeopleHolder> nearbyPeopleList;
    DynamoDBManager dynamoDBManager;
    WebserviceHelper webserviceHelper;
    /**
     * Written on the background thread by GetNearbyPeople and read on the UI thread in
     * onPostExecute; a failed request leaves the previous value in place.
     */
    String webserviceResponse = "";
    String mPhoneNumber;
    SharedPreferences mPref;
    /**
     * The dialog in drawMarkers builds its own {"Chat", "Call"} array, so this order does not
     * decide which index means which action.
     */
    String[] items = {"Call", "Chat"};
    /**
     * Set by displayView each time an info window is rendered; the info window click handler reads
     * the value left by the window the user is looking at.
     */
    boolean showOptions = true;
    final int[] icons = {R.drawable.message_icon, R.drawable.call_icon};
    Button btnCall, btnChat;
    View v1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ((LinphoneActivity) getActivity()).setTitle("People near me");
        View v = inflater.inflate(R.layout.activity_people_nearme, container, false);
        context = getActivity();
        webserviceHelper = new WebserviceHelper();
        nearbyPeopleList = new ArrayList<>();
        dynamoDBManager = new DynamoDBManager(context);
        dynamoClient = new AmazonDynamoDBClient();
        // Also sets the locationManager field, which onDestroyView later uses to remove this
        // listener.
        chkforGPS();
        mPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to an empty string when no number is stored; setNearByPeopleValues compares
        // entries against this value to skip the user.
        mPhoneNumber = mPref.getString(getString(R.string.connectmeuser),"");
        gpsTrackerServiceUtils = new GPSTrackerServiceUtils(context);
        mMapView = (MapView) v.findViewById(R.id.mapView);
        // MapView lifecycle calls must be forwarded by hand, and onCreate has to come before
        // getMap in initializeMapView.
        mMapView.onCreate(savedInstanceState);
        // Inflated with no parent because the map attaches the returned view itself through
        // CustomInfoAdapter.
        infoWindow = ((Activity) context).getLayoutInflater().inflate(
                R.layout.people_nearby_custom_info, null);
        mMapView.onResume();
        markerOptions = new MarkerOptions();
        // The order matters: googleMap must exist before drawMarker, and drawMarker must set
        // latitude and longitude before GetNearbyPeople reads them.
        initializeMapView();
        setlocationProvider();
        getNearByPeople();
        CheckUserExists userExistTask = new CheckUserExists(mPhoneNumber,context);
        userExistTask.execute();
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Tells LinphoneActivity which screen is current once this fragment leaves.
        LinphoneActivity.currentFragment = FragmentsAvailable.SLIDER_SETTINGS;
    }

    public void getNearByPeople() {
        GetNearbyPeople getNearbyPeople = new GetNearbyPeople();
        getNearbyPeople.execute();
    }

    private void chkforGPS() {
        locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so the prompt appears even when network location is
        // on.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            createGpsDisabledAlert();
        }
    }

    private void createGpsDisabledAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(getResources().getString(R.string.app_name));

        alert.setMessage("Your GPS is disabled! Would you like to enable it in settings now?");

        alert.setPositiveButton("Enable GPS", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                showGpsOptions();
                dialog.dismiss();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.dismiss();
            }
        });

        alert.show();
    }

    private void showGpsOptions() {
        Intent gpsOptionsIntent = new Intent(
                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Opens the system location settings; nothing here runs again when the user returns.
        startActivity(gpsOptionsIntent);
    }

    public void setlocationProvider() {
        // Getting LocationManager object from System Service LOCATION_SERVICE
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);

        // Creating a criteria object to retrieve provider
        Criteria criteria = new Criteria();

        // Getting the name of the best provider
        String provider = locationManager.getBestProvider(criteria, true);

        // getBestProvider(criteria, true) considers only enabled providers; a cached fix, if there
        // is one, draws the marker right away through onLocationChanged.
        Location location = locationManager.getLastKnownLocation(provider);

        if (location != null) {
            onLocationChanged(location);
        }
        // Replaces the instance made in onCreateView; drawMarker reads its coordinates from this
        // new one.
        gpsTrackerServiceUtils = new GPSTrackerServiceUtils(context);

        // Asks for updates at most every 20000 ms (20 seconds), with no minimum distance.
        locationManager.requestLocationUpdates(provider, 20000, 0, this);
        // Runs whether or not a last known location exists, because drawMarker takes its position
        // from gpsTrackerServiceUtils.
        drawMarker(location);
    }

    public void initializeMapView() {
        // The Maps classes must be initialized before CameraUpdateFactory or
        // BitmapDescriptorFactory are used; a failure is only logged.
        try {
              /* Initializes the MapsInitializer */
            MapsInitializer.initialize(this.getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        googleMap = mMapView.getMap();
    }

    /**
     * Reads its position from gpsTrackerServiceUtils rather than from the location argument, and
     * adds a new marker on every call without removing earlier ones.
     */
    private void drawMarker(Location location) {
        // Showing the current location in Google Map
        LatLng currentPosition = new LatLng(gpsTrackerServiceUtils.getLatitude(), gpsTrackerServiceUtils.getLongitude());
        // Leaves the title null, which is how displayView recognises the user's own marker
        // ("You"); drawMarkers later reuses this same options object.
        markerOptions = new MarkerOptions().position(currentPosition);

        // Placing a marker on the current position
        googleMap.addMarker(markerOptions);
        googleMap.animateCamera(CameraUpdateFactory.newLatLng(currentPosition));
        // moveCamera applies at once, so the view ends centred on the user at zoom level 12.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 12));
        // Stored so that the next GetNearbyPeople request uses this position.
        latitude = currentPosition.latitude;
        longitude = currentPosition.longitude;
    }

    /**
     * Mutates the shared markerOptions once per person, setting its position, title and custom
     * icon before each addMarker call.
     */
    private void drawMarkers(ArrayList<NearByPeopleHolder> nearByPeopleHolder) {
        for (int i = 0; i < nearByPeopleHolder.size(); i++) {

            String stringLatitude = nearByPeopleHolder.get(i).getLatitude();
            // Coordinates arrive as strings from the JSON reply and are parsed here.
            double lat = Double.valueOf(stringLatitude);
            String stringLongitude = nearByPeopleHolder.get(i).getLongitude();
            double lng = Double.valueOf(stringLongitude);
            LatLng position = new LatLng(Double.valueOf(lat), Double.valueOf(lng));
            // Showing the person's location in Google Map
            markerOptions.position(position);
            markerOptions.title(nearByPeopleHolder.get(i).getUser());
            // Placing a marker on the person's position
            Marker tm2 = googleMap.addMarker(markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker)));
            tm2.setTitle(nearByPeopleHolder.get(i).getUser());
            // Each pass installs an equivalent adapter and listener in place of the last; if the
            // list is empty neither is installed, and the map keeps its default info window.
            googleMap.setInfoWindowAdapter(new CustomInfoAdapter());
            googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(final Marker marker) {
                    if(showOptions) {
                        // Index 0 starts a chat and index 1 starts a call, following this local
                        // array.
                        String[] items = {"Chat", "Call"};
                        AlertDialog.Builder itemDilog = new AlertDialog.Builder(context);
                        itemDilog.setCancelable(true);
                        itemDilog.setTitle("Choose action");
                        itemDilog.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case 0:
                                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                                        String xmpp_server = preferences.getString("pref_xmpp_server", "");
                                        String xmpp_username = preferences.getString("pref_username_key", "");
                                        // Addresses are built as number@server, e.g. title
                                        // "15551234567" with server "host" gives
                                        // "15551234567@host".
                                        String user_to = marker.getTitle() + "@" +xmpp_server;
                                        String user_from = xmpp_username+"@"+xmpp_server;
                                        String buddy_number = marker.getTitle();
                                        // An empty string is passed on when the number is not in
                                        // the contacts.
                                        String buddy_name = getContactName(buddy_number);
                                        goToChatActivity(user_from,user_to,buddy_name);
                                        break;
                                    case 1:
                                        callToNumber(marker.getTitle());
                                        break;
                                }
                            }
                        });
                        itemDilog.create();
                        itemDilog.show();
                    }
                }
            });
        }
    }

    /**
     * Returns the display name of the first contact matching phoneNumber, or an empty string when
     * nothing matches.
     */
    public String getContactName(String phoneNumber) {
        Uri mBaseUri = Contacts.Phones.CONTENT_FILTER_URL;
        String[] mProjection=new String[] { Contacts.PeopleColumns.NAME };
        try {
            // Looks up ContactsContract.PhoneLookup by reflection; if it is missing, the legacy
            // Contacts URI and NAME column set above stay in use.
            Class<?> c =Class.forName("android.provider.ContactsContract$PhoneLookup");
            // CONTENT_FILTER_URI is a static field, so the argument passed to get is ignored.
            mBaseUri = (Uri) c.getField("CONTENT_FILTER_URI").get(mBaseUri);
            mProjection = new String[] { "display_name" };
        }
        catch (Exception e) {
            // ContactsContract not available, keep the legacy Contacts lookup
        }
        // The number is URI-encoded and appended as the last path segment of the filter URI.
        Uri query = Uri.withAppendedPath(mBaseUri, Uri.encode(phoneNumber));

        Cursor cursor = context.getContentResolver().query( query, mProjection, null, null, null);
        String str = "";
        // Only the first matching row is read, and column 0 is the single projected name column.
        if (cursor.moveToFirst()) {
            str = cursor.getString(0);
        }
        cursor.close();
        return str;
    }

    /**
     * Opens ChatActivity with the sender and recipient addresses and a display name; user_status
     * is always 1.
     */
    public void goToChatActivity(String user_from,String user_to,String buddy_name) {
        String user_status = "1";
        // Static flag that marks this chat as opened from the map rather than from a chat push.
        ConnectMEPlus.isFromChatPush = "not_from_chat_push";
        Bundle bundle = new Bundle();
        bundle.putString("user_to", user_to);
        bundle.putString("user_from", user_from);
        bundle.putInt("user_status", Integer.parseInt(user_status));
        bundle.putString("user_name", buddy_name);
        Intent intent = new Intent(context, ChatActivity.class);
        // CLEAR_TOP removes activities above an existing ChatActivity instead of stacking a new
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Called from getInfoContents whenever a marker's info window is drawn, and fills the shared
     * infoWindow for that marker.
     */
    public void displayView(Marker arg0) {
        double markerlat = arg0.getPosition().latitude;
        double markerlng = arg0.getPosition().longitude;
        String markerTitle = arg0.getTitle();
        txtUser = (TextView) infoWindow.findViewById(R.id.txt_username);
        String buddy_number = markerTitle;
        String buddy_name = getContactName(buddy_number);
        btnCall                 =   (Button)infoWindow.findViewById(R.id.btnCall);
        btnChat                 =   (Button)infoWindow.findViewById(R.id.btnChat);
        // Uses the contact name if one is found; a null title is the user's own marker, whose
        // buttons are hidden and options disabled; otherwise the raw title (the number) is shown.
        if(!buddy_name.equals("")) {
            txtUser.setText(buddy_name);
            btnCall.setVisibility(View.VISIBLE);
            btnChat.setVisibility(View.VISIBLE);
            showOptions = true;
        }else if(markerTitle ==null) {
            txtUser.setText("You");
            btnCall.setVisibility(View.INVISIBLE);
            btnChat.setVisibility(View.INVISIBLE);
            showOptions = false;
        }else {
            txtUser.setText(markerTitle);
            btnCall.setVisibility(View.VISIBLE);
            btnChat.setVisibility(View.VISIBLE);
            showOptions = true;
        }
        contactImage = (ImageView) infoWindow.findViewById(R.id.contact_image);
        contactProgress = (ProgressBar) infoWindow.findViewById(R.id.progressBar1);
        contactProgress.setVisibility(View.INVISIBLE);
        // Uses the raw title, not the contact name, to find the image file.
        getProfileImage(arg0.getTitle());
    }

    /**
     * Places a Linphone call to the marker title through an AddressText built only to carry the
     * number.
     */
    public void callToNumber(String markerTitle) {
        AddressText Address = new AddressText(context, null);
        Address.setDisplayedName(markerTitle);
        Address.setText(markerTitle);
        // A new call is started only when no call is in progress.
        if (LinphoneManager.getLc().getCallsNb() == 0) {
            LinphoneManager.getInstance().newOutgoingCall(Address);
        }
        // The number is recorded in this static field whether or not a call was started.
        ConnectMEPlus.call_to_number =  Address.getText().toString();
    }

    public void getProfileImage(String markerTitle) {
        Log.i("","");
        String gpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/wave";
        File gdir = new File(gpath);
        // If the wave folder is missing, the shared image view is left as it was and still shows
        // the previous marker's picture.
        if(gdir.exists()) {
            if(markerTitle == null) {
                String number = PreferenceManager.getDefaultSharedPreferences(context).getString("user_number", "");
                // Image files are named by number without "+", e.g. "+15551234567" is read from
                // wave/profile/15551234567. Other titles are used as they are.
                String andnumber = number.replace("+", "");
                Bitmap bmpInternal = BitmapFactory.decodeFile(gpath + "/profile/" + andnumber);
                contactImage.setImageBitmap(bmpInternal);
            }else {
                // decodeFile returns null for a missing or unreadable file, which clears the
                // image.
                Bitmap bmpInternal = BitmapFactory.decodeFile(gpath + "/" + markerTitle);
                contactImage.setImageBitmap(bmpInternal);
            }
        }
    }

    /**
     * Scales uniformly to fit a 50x50 box: a 200x100 bitmap gets a factor of min(50/200, 50/100) =
     * 0.25 and becomes 50x25.
     */
    public Bitmap scaleBitmap(Bitmap bitmapToScale) {

        Matrix m = new Matrix();
        m.setRectToRect(new RectF(0, 0, bitmapToScale.getWidth(), bitmapToScale.getHeight()), new RectF(0, 0, 50, 50), Matrix.ScaleToFit.CENTER);
        return Bitmap.createBitmap(bitmapToScale, 0, 0, bitmapToScale.getWidth(), bitmapToScale.getHeight(),m, true);
    }

    /**
     * Reverse-geocodes one result and returns its second address line, an empty string when
     * nothing is found or an IOException occurs, or a fixed message when the first three lines are
     * all empty.
     */
    public String getAddressFromCoordinates (double msg_latitude,double msg_longitude ) {
        String address = "";
        try {
            Geocoder geocoder = new Geocoder(context,
                    Locale.getDefault());
            // Get the address for the given coordinates
            List<Address> addresses = geocoder.getFromLocation(
                    msg_latitude,msg_longitude,
                    // Return only one address
                    1);

            if (addresses.isEmpty()) {
                return address;
            }
            else {
                // If the reverse geocode returned an address
                if (addresses.size() > 0) {
                    // Get the first address
                    Address location = addresses.get(0);
                    String addressLine1 = location.getAddressLine(0);
                    String addressLine2 = location.getAddressLine(1);
                    String addressLine3 = location.getAddressLine(2);
                    if(addressLine1.equals("") && addressLine2.equals("") && addressLine3.equals("")) {
                        address = "Unable to fetch address";
                    }else {
                        // E.g. lines "12 Main St", "Springfield", "USA" give "Springfield".
                        address = addressLine2;
                    }
                }
            }
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        return address;
    }

    /**
     * Sets or clears the translucent status bar flag; the changed parameters take effect only once
     * written back with setAttributes.
     */
    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        Window win = ((Activity)context).getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @SuppressWarnings("unused")
    private boolean isGooglePlayServicesAvailable() {
        // check if Google Play Service is installed on Device
        // Play services is needed to handle the maps

        boolean hasGooglePlayServices = true;
        int status = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(context);
        // When Play services are missing or out of date, this shows the library's error dialog and
        // returns false.
        if (status != ConnectionResult.SUCCESS) {
            hasGooglePlayServices = false;
            int requestCode = 0;
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status,
                    getActivity(), requestCode);
            dialog.show();
        }
        return hasGooglePlayServices;
    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("onResume  activated");
        ((LinphoneActivity) getActivity()).setTitle("People Near Me");
        // Title and selection are set again each time the fragment returns, because the activity
        // may have changed them meanwhile.
        LinphoneActivity.instance().resetSelection();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        // The map is paused before the fragment itself.
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Stops the 20-second updates so that onLocationChanged no longer draws on a destroyed
        // map.
        locationManager.removeUpdates(this);
        mMapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onLocationChanged(Location arg0) {
        // Each update adds another untitled marker, recentres the map and updates latitude and
        // longitude, but does not start a new search.
        drawMarker(arg0);

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Expects a reply shaped like
     * {"result":[{"latitude":"..","longitude":"..","schoolName":".."}]}, with coordinates given as
     * strings.
     */
    public void setNearByPeopleValues(String result) {
        JSONArray jArray = null;
        try {
            String messageString = result;
            jArray = (new JSONObject(messageString)).getJSONArray("result");
            for (int i = 0; i < jArray.length(); i++) {
                Log.i("test", "test123");
                NearByPeopleHolder valuesHolder = new NearByPeopleHolder();
                valuesHolder.setLatitude(jArray.getJSONObject(i).getString("latitude"));
                valuesHolder.setLongitude(jArray.getJSONObject(i).getString("longitude"));
                // schoolName is used as the person's number: it becomes the marker title, which
                // chat, call and contact lookup all use.
                valuesHolder.setUser(jArray.getJSONObject(i).getString("schoolName"));

                // With mPhoneNumber "15551234567", entries named either "15551234567" or
                // "+15551234567" are skipped.
                String plusphoneno = "+" + mPhoneNumber;

                // Skip the current user's own entry
                if (mPhoneNumber.equals(jArray.getJSONObject(i).getString("schoolName")) || plusphoneno.equals(jArray.getJSONObject(i).getString("schoolName"))) {

                }else {
                    nearbyPeopleList.add(valuesHolder);
                }
            }
            // Markers are drawn only after the whole array is parsed, so a JSONException on any
            // entry, or an empty reply, means no markers are drawn.
            drawMarkers(nearbyPeopleList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Supplies the content of every marker's info window from the shared infoWindow view.
     */
    class CustomInfoAdapter implements GoogleMap.InfoWindowAdapter {
        public CustomInfoAdapter() {
        }

        @Override
        public View getInfoContents(Marker arg0) {
            displayView(arg0);
            return infoWindow;
        }

        @Override
        public View getInfoWindow(Marker arg0) {
            // Returning null keeps the map's default frame, which then asks getInfoContents for
            // the inner view.
            return null;
        }
    }

    /**
     * Posts the current position to the web service off the UI thread, then hands the reply to
     * setNearByPeopleValues.
     */
    public class GetNearbyPeople extends AsyncTask<ArrayList<String>, Void, ArrayList<String>> {

        ArrayList<String> ret;

        @Override
        protected void onPreExecute() {
            // ret stays empty; the reply travels through the webserviceResponse field instead.
            ret = new ArrayList<String>();
        }

        @Override
        protected ArrayList<String> doInBackground(
                ArrayList<String>... arg0) {
            try {
                // Sends the latitude and longitude fields, which stay 0.0 if drawMarker has not
                // run, together with the radius in metres.
                Object[][] reqParamArray = new Object[][]{{"lat", latitude}, {"lng", longitude},{"radiusInMeter", ConnectMEPlus.PEOPLE_NEARBY_RADIUS}};
                webserviceResponse = webserviceHelper.postToDynamoWebservice("dynamodb-geo", reqParamArray);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            // Runs on the UI thread, so parsing the reply and adding markers there is allowed.
            setNearByPeopleValues(webserviceResponse);
        }
    }
}
