/*
 * Shows a dialog form where the user reports a traffic event, picked from typeCodes, at a location
 * that is either typed in or taken from the device position on an embedded map. onCreateView wires
 * the views, builds a location-services client and adds the map as a child fragment, while
 * onResume and onPause connect and disconnect that client. Once the client is connected, the map
 * is ready and location permissions are granted, the camera moves to the last known fix and a
 * background geocode fills the street and place fields. The radio group switches between the
 * manual and geolocation panels and sets manualLocation, which buildRequestParams reads when
 * submit turns fields and stored user settings into POST parameters for RadioRestClient.
 */
package de.telbevex.android.ui.dialog;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import de.telbevex.android.R;
import de.telbevex.android.manager.SettingsManager;
import de.telbevex.android.snowalarm.SnowAlarmDialogFragment;
import de.telbevex.android.ui.activity.MainActivity;
import de.telbevex.android.utils.RadioRestClient;
import de.telbevex.android.utils.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The fragment is itself the listener for the radio group, the two direction fields (its three
 * TextWatcher methods are empty), the location client, the type spinner and the map.
 */
public class MeldungDialogFragment extends DialogFragment implements  RadioGroup.OnCheckedChangeListener, TextWatcher, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, AdapterView.OnItemSelectedListener, OnMapReadyCallback {

    public static final String MELDEN_MAP_FRAGMENT_TAG = "melden_map";
    public GoogleMap googleMap;
    public SupportMapFragment mapFragment;
    public GoogleApiClient apiClient;
    /**
     * Last known device position, set in onConnected and updateCameraToLocation; while it is null
     * no geocode runs and onMapReady shows the GPS message instead.
     */
    public LatLng latLng;
    /**
     * Taken from the inflater in onCreateView before initComponents runs, since that method and
     * most others use it.
     */
    public Context context;
    public LinearLayout standortWrap;

    public EditText standortOrt;
    public EditText standortStreet;
    public EditText standortDirection;
    public EditText standortZulassige;
    public EditText geoDirection;
    public RelativeLayout geoContent;
    public Spinner meldenSpinner;
    public Button submitButton;
    public Button snowAlarmButton;
    public TextView hiddenText;
    public RelativeLayout geoWrap;
    public SettingsManager settingsManager;
    public LocationManager locationManager;

    /**
     * Starts true to match the manual panel; it picks which direction field buildRequestParams
     * sends.
     */
    public boolean manualLocation = true;
    //geocoder result
    public Address address;

    public MeldungDialogFragment()
    {
    }


    /**
     * Needs context to be set first. One MeldenClickListener serves submit, snow alarm and
     * change-location; a change-location click matches neither branch there, so the panel switch
     * itself comes from onCheckedChanged.
     */
    public final void initComponents(View rootView)
    {
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        submitButton = rootView.findViewById(R.id.submit_btn);
        snowAlarmButton = rootView.findViewById(R.id.snow_alarm_btn);
        RadioButton changeLocationButton = rootView.findViewById(R.id.change_location);
        MeldenClickListener meldenClickListener = new MeldenClickListener();
        submitButton.setOnClickListener(meldenClickListener);
        snowAlarmButton.setOnClickListener(meldenClickListener);
        changeLocationButton.setOnClickListener(meldenClickListener);
        //Spinner fuer die Art des Meldung
        meldenSpinner = rootView.findViewById(R.id.melden_spinner);
        // The entries follow the HashMap's key iteration order, not the order of the put calls;
        // the chosen label is later looked up in typeCodes to get the code that is sent.
        ArrayList<String> typeList = new ArrayList<>(typeCodes.keySet());
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(context, R.layout.header_melden_spinner, typeList);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_row);
        meldenSpinner.setAdapter(spinnerAdapter);
        meldenSpinner.setOnItemSelectedListener(this);
        // Casts the host activity to MainActivity; on the radar tab the entry "Blitzer" is
        // preselected by its index in typeList.
        if (((MainActivity)getActivity()).isRadarTabSelected())
            meldenSpinner.setSelection(typeList.indexOf("Blitzer"));

        //Text fields
        standortWrap = rootView.findViewById(R.id.standort_wrap);
        geoWrap = rootView.findViewById(R.id.geo_wrap);
        standortOrt = rootView.findViewById(R.id.standort_ort);
        standortStreet = rootView.findViewById(R.id.standort_street);
        standortDirection = rootView.findViewById(R.id.standort_direction);
        standortZulassige = rootView.findViewById(R.id.standort_zulassige);
        geoDirection = rootView.findViewById(R.id.geo_direction);
        hiddenText = rootView.findViewById(R.id.hidden);
        geoContent = rootView.findViewById(R.id.geo_content);

        //Radio buttons
        RadioGroup radioGroup = rootView.findViewById(R.id.radio_group);
        radioGroup.setOnCheckedChangeListener(this);

        //Close button
        rootView.findViewById(R.id.melden_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MeldungDialogFragment.this.dismiss();
            }
        });

        // Read by buildRequestParams for the user's name, residence and phone.
        settingsManager = new SettingsManager(context);
        geoDirection.addTextChangedListener(this);
        standortDirection.addTextChangedListener(this);
    }

    /**
     * close map in meldung fragment
     */
    public void closeMeldenMap()
    {
        // Null until openMeldenMap has run, in which case there is nothing to remove.
        if(mapFragment != null) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.remove(mapFragment);
            ft.commit();
        }
    }

    /**
     * build http post request data according the input data
     * @return http request parameters, or null if a required field is empty
     */
    public final RequestParams buildRequestParams()
    {
        String street = standortStreet.getText().toString();
        String ort = standortOrt.getText().toString();
        if(meldenSpinner.getSelectedItem() == null
                || Utils.isStringEmpty(street)
                || Utils.isStringEmpty(ort)
                || (Utils.isStringEmpty(standortDirection.getText()) && Utils.isStringEmpty(geoDirection.getText())))
        {
            return null;
        }
        String appName  = context.getString(R.string.app_name);
        String dateTime = "";
        // Timestamp with seconds and zone offset, in the device's default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
        dateTime = sdf.format(new Date());
        String userName = settingsManager.getName();
        // Only the direction of the active panel is sent, even though the check above accepts text
        // in either one.
        EditText editText = manualLocation ?  standortDirection : geoDirection;
        String fahrtrichtung = editText.getText().toString();
        String userSurname = settingsManager.getSurname();
        String userResidence = settingsManager.getUserResidence();
        String telNr = settingsManager.getTelephoneForInfo();
        String uuId = Utils.Installation.id(context);
        String meldung = (String)meldenSpinner.getSelectedItem();
        RequestParams params = new RequestParams();
        params.put("DeviceId", uuId);
        params.put("Telefon", telNr);
        params.put("Zeitpunkt", dateTime);
        params.put("Richtung", fahrtrichtung);
        // Sends the integer code as text, for example "Stau" becomes "2".
        params.put("Art", String.valueOf(typeCodes.get(meldung)));
        if(standortOrt.getText() != null && standortStreet.getText() != null && address!=null)
        {
            params.put("Adresse", standortStreet.getText() + ", " + standortOrt.getText().toString().replace(",", "") + ", " + address.getCountryName());
        } else if(standortOrt.getText() != null && standortStreet.getText() != null)
        {
            params.put("Adresse", standortStreet.getText() + ", " + standortOrt.getText().toString().replace(",", "") + ", Deutschland");
        }
        else {
            params.put("Adresse", "");
        }
        params.put("Vorname", userName);
        params.put("Nachname", userSurname);
        params.put("Wohnort", userResidence);
        // An empty speed limit is still sent, as an empty string.
        if (!standortZulassige.getText().toString().equals(""))
            params.put("Tempolimit", standortZulassige.getText().toString());
        else
            params.put("Tempolimit", "");
        params.put("Sender", appName);
        return params;
    }

    /**
     * Needs a connected apiClient. It does nothing when there is no last fix or the map is not
     * ready yet. Otherwise it centres on the fix at zoom 15, drops any camera-change listener and
     * starts a geocode.
     */
    public final void updateCameraToLocation()
    {
        Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        if(location != null && googleMap != null) {
            latLng = new LatLng(location.getLatitude(), location.getLongitude());
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));
            googleMap.setOnCameraChangeListener(null);
            updateAddressFields();
        }
    }

    public final void showSnowAlarmDialog()
    {
        // Shown in the child manager, so the snow dialog is owned by this dialog.
        FragmentManager fm = getChildFragmentManager();
        SnowAlarmDialogFragment dlg = SnowAlarmDialogFragment.newInstance(true);
        dlg.show(fm, "snow_dialog");
    }

    /**
     * Fills the street and place fields from the address found for the current position.
     */
    public final void updateAddressFields()
    {
        // The lookup may go to the network, so it runs on a thread of its own; the fields are set
        // on the UI thread.
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        final LatLng position = latLng;
        if(position != null)
        {
            new Thread(() -> {
            try {
                // Asks for at most one result. The first result is kept in address, which
                // buildRequestParams uses for the country name.
                List<Address> addresses = geocoder.getFromLocation(position.latitude,
                        position.longitude, 1);
                if(addresses.size() > 0)
                {
                    address = addresses.get(0);
                    String street = address.getAddressLine(0);
                    String postCode = address.getPostalCode();
                    String region = address.getLocality();
                    //remove numbers
                    final String streetName = street.replaceAll("[0-9]", "").trim();
                    // Postcode "10115" and locality "Berlin" give "10115, Berlin"; a missing part
                    // is skipped, so a postcode alone leaves "10115, ".
                    String ort = "";
                    if(postCode != null)
                        ort += postCode + ", ";
                    if(region != null)
                        ort += region;
                    final String place = ort;
                    // Posting to the view runs the setters on its UI thread, because this code
                    // runs on the worker thread.
                    standortOrt.post(() -> {
                        standortOrt .setText(place);
                        standortStreet.setText(streetName);
                    });
                }
            } catch (IOException e) {
                // A failed lookup is only logged, and the fields keep their current text.
                e.printStackTrace();
            }
            }).start();
        }

    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId)
    {
        // -1 means the group was cleared, and then nothing changes.
        if(checkedId != -1) {
            if (radioGroup.getId() == R.id.radio_group) {
                if (checkedId == R.id.change_location) {
                    geoWrap.setVisibility(View.GONE);
                    standortWrap.setVisibility(View.VISIBLE);
                    manualLocation = true;
                    // The direction text is copied between panels in both directions, so a switch
                    // keeps what the user typed.
                    standortDirection.setText(geoDirection.getText());
                } else if (checkedId == R.id.geolocation) {
                    geoDirection.setText(standortDirection.getText());
                    // With GPS off, the geo panel shows only the hidden-text message and not its
                    // content.
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        geoWrap.setVisibility(View.VISIBLE);
                        geoContent.setVisibility(View.INVISIBLE);
                        hiddenText.setVisibility(View.VISIBLE);
                        standortWrap.setVisibility(View.INVISIBLE);

                    } else {
                        geoWrap.setVisibility(View.VISIBLE);
                        geoContent.setVisibility(View.VISIBLE);
                        hiddenText.setVisibility(View.GONE);
                        standortWrap.setVisibility(View.INVISIBLE);
                    }
                    manualLocation = false;
                }
            }
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Both fine and coarse permissions must be granted; otherwise a connection leaves the map
        // and fields untouched.
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            if (location != null) {
                latLng = new LatLng(location.getLatitude(), location.getLongitude());
                updateCameraToLocation();
                updateAddressFields();
            }
        }
    }

    /**
     * Failures and suspensions are ignored, so the position simply stays unset.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_melden, container, false);
        context = inflater.getContext();

        initComponents(rootView);
        // Dropping the title only works before the window gets its content, which DialogFragment
        // sets after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if ((errorCode != ConnectionResult.SUCCESS)) {
            String tag = getTag();
            String msg = "Google Play service is not available (status="
                    + errorCode + ")";
        }

        // The client is only built here; it connects in onResume, and the result arrives in
        // onConnected.
        apiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        openMeldenMap();
        return rootView;
    }

    public void openMeldenMap()
    {
        GoogleMapOptions googleMapOptions = new GoogleMapOptions()
                .compassEnabled(false)
                .mapType(GoogleMap.MAP_TYPE_NORMAL)
                .rotateGesturesEnabled(true)
                .scrollGesturesEnabled(true)
                .tiltGesturesEnabled(true)
                .zoomControlsEnabled(false)
                .zoomGesturesEnabled(true);
        // The map lives in a child fragment of this dialog, under MELDEN_MAP_FRAGMENT_TAG, inside
        // R.id.map_melden.
        // After a recreation the restored map fragment is kept, not added a second time.
        mapFragment = (SupportMapFragment)this.getChildFragmentManager().findFragmentByTag(MELDEN_MAP_FRAGMENT_TAG);
        if (mapFragment == null) mapFragment = SupportMapFragment.newInstance(googleMapOptions);

        // Add the map fragment to this dialog
        // using a child fragment transaction.
        FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();

        if (!mapFragment.isAdded()) ft.add(R.id.map_melden, mapFragment, MELDEN_MAP_FRAGMENT_TAG);
        ft.commit();
        // The map is delivered to onMapReady.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Only the spinner entry at position 1 shows the speed-limit field; INVISIBLE keeps its space,
     * so the layout does not shift.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position == 1)
            standortZulassige.setVisibility(View.VISIBLE);
        else
            standortZulassige.setVisibility(View.INVISIBLE);
    }

    /**
     * Whichever comes later, this call or onConnected, moves the camera, because each path needs
     * both a ready map and a connected client.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;

        if(ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            if (apiClient.isConnected()) {
                updateCameraToLocation();
            }
        }
        // If GPS is off, or no position is known yet, the geo content is hidden and the
        // GPS-deactivated text is shown instead.
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && googleMap != null && latLng != null) {
            // A Handler created here binds to the thread running onMapReady, so the delayed
            // geocode starts there too.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callUpdateAddressFields(MeldungDialogFragment.this);
                }
            }, 200);
        } else {
            geoContent.setVisibility(View.GONE);
            hiddenText.setText(R.string.melden_GPS_deactivated);
            hiddenText.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the connect in onResume, so the client is connected only while the dialog is
        // in the foreground.
        apiClient.disconnect();
    }

    @Override
    public void onResume() {
        super.onResume();
        apiClient.connect();
    }

    public class MeldenClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v)
        {
            if(v == submitButton)
            {
                // Built before any check; null signals a missing required field.
                final RequestParams params = buildRequestParams();
                AlertDialog.Builder builder = new AlertDialog.Builder(getFragmentContext(MeldungDialogFragment.this));
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                // The missing-type message is checked first, so it takes priority over the
                // empty-field message.
                if(getMeldenSpinner(MeldungDialogFragment.this).getSelectedItem() == null)
                {
                    builder.setMessage(R.string.meldung_type_unselected);
                } else if(params != null)
                {
                    // The post is asynchronous; the "sent" message below appears as soon as the
                    // request is queued, before any response, and a failure is told afterwards.
                    // The report goes to the traffic backend (traffic_url), as DataFetcher's do.
                    String url = System.getProperty("traffic.url", context.getString(R.string.traffic_url)) + "iphone.php";
                    RadioRestClient.post(url, params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            // After success only the direction and speed limit are cleared; street
                            // and place stay filled for the next report.
                            getStandortDirection(MeldungDialogFragment.this).setText("");
                            getStandortZulassige(MeldungDialogFragment.this).setText("");

                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            String msg = "Error : collect data fail" + error.getMessage();
                            // Told while the form's screen is still there to show it.
                            if (isAdded()) {
                                new AlertDialog.Builder(getFragmentContext(MeldungDialogFragment.this))
                                        .setMessage(R.string.report_failed)
                                        .setPositiveButton(R.string.ok, null)
                                        .show();
                            }
                        }
                    });
                    builder.setMessage(R.string.dlg_meldung_sent);
                }
                else {
                    builder.setMessage(R.string.dlg_meldung_empty_field);
                }
                // Exactly one of the three messages is shown per submit click.
                AlertDialog alert = builder.create();
                alert.show();
            } else if(v == getSnowAlarmButton(MeldungDialogFragment.this))
            {
                callShowSnowAlarmDialog(MeldungDialogFragment.this);
            }
        }
    }

    /**
     * Maps each spinner label to the numeric "Art" code sent with the report. Because it is a
     * field initializer, it is filled at construction, before initComponents reads its keys.
     */
    public final Map<String, Integer> typeCodes = new HashMap<String, Integer> (){
        // Needed because the anonymous subclass inherits HashMap's Serializable.
        private static final long serialVersionUID = -4158227579868700347L;

        {
        put("Blitzer", 0);
        put("Stau", 2);
        put("Unfall", 5);
        put("Sperrung", 3);
        put("Baustelle", 1);
        put("Stra\u00dfengl\u00e4tte", 6);
        put("Nebel", 9);
        put("Gefahrenstelle", 4);
        put("Gefahrenstelle", 10);
    }};

    /**
     * These static helpers reach the fragment's members from its inner and anonymous classes.
     */
    public static void callUpdateAddressFields(MeldungDialogFragment fragment) { fragment.updateAddressFields(); }

    public static Button getSubmitButton(MeldungDialogFragment fragment) { return fragment.submitButton; }

    public static RequestParams getRequestParams(MeldungDialogFragment fragment) { return fragment.buildRequestParams(); }

    public static Context getFragmentContext(MeldungDialogFragment fragment){ return fragment.context; }

    public static Spinner getMeldenSpinner(MeldungDialogFragment fragment){ return fragment.meldenSpinner; }

    public static EditText getStandortDirection(MeldungDialogFragment fragment){ return fragment.standortDirection; }

    public static EditText getStandortZulassige(MeldungDialogFragment fragment){ return fragment.standortZulassige; }

    public static Button getSnowAlarmButton(MeldungDialogFragment fragment) { return fragment.snowAlarmButton; }

    public static void callShowSnowAlarmDialog(MeldungDialogFragment fragment) { fragment.showSnowAlarmDialog(); }
}
