/*
 * Forwards fused location fixes to Unity as JSON messages through one shared instance. Start
 * stores the interval, builds the Google API client once and connects it; connection is
 * asynchronous, so registration happens in onConnected, which drops any earlier registration and
 * calls registerRequestUpdate. That method either requests high-accuracy updates or asks for fine
 * location permission, whose grant re-enters registration and whose denial sends a "permission"
 * message with -1. Each fix reaches onLocationChanged, which encodes it and sends it under the
 * "[GPSTracker]" key. Stop removes updates when connected and disconnects the client, which is
 * kept for the next Start.
 */
package com.solmenex.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import org.json.JSONException;
import org.json.JSONObject;

public class GPSTracker implements LocationListener, ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * Request code that onRequestPermissionsResult matches to tell this permission request from
     * any other.
     */
    private static final int REQUEST_LOCATION = 1234;

    private static GPSTracker _instance = null;
    /**
     * Created lazily without synchronization; every static call, callback and listener
     * registration shares this one instance.
     */
    public static GPSTracker GetInstance() {
        if(_instance == null) _instance = new GPSTracker();
        return _instance;
    }

    private GPSTracker() {
    }
    public static void Start(int updatePeriod) { GetInstance()._Start(updatePeriod); }
    public static void Stop() { GetInstance()._Stop(); }

    /**
     * Interval in milliseconds handed to setInterval; each Start overwrites it before the next
     * registration reads it.
     */
    private int updatePeriod  = 1000;


    private LocationRequest mLocationRequest;
    private GoogleApiClient mGoogleApiClient;
    /**
     * When the client is already connected no new connect happens, so onConnected does not run
     * again and the active request keeps its old interval until the next registration.
     */
    private void _Start(int updatePeriod) {
        this.updatePeriod = updatePeriod;

        // The client and its callbacks are built once and reused across Stop and Start, so the
        // builder's activity is the one current at the first Start.
        if(mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(Utility.getLauncherActivity())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnectionSuspended(int cause) {
                        }

                        @Override
                        public void onConnected(Bundle connectionHint) {
                            // Removing first keeps a reconnect from leaving this listener
                            // registered twice.
                            GPSTracker _this = GPSTracker.GetInstance();
                            // remove old listener
                            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, _this);

                            // request new update
                            _this.registerRequestUpdate(_this); // 2nd time call
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult result) {
                        }
                    })
                    .build();
        }
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect(); //1st time call!
        }
    }

    private void _Stop() {
        if (mGoogleApiClient != null) {
            // Updates can only be removed on a connected client; disconnect also ends a pending connect.
            if (mGoogleApiClient.isConnected()) LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Registers only when fine location is granted. Otherwise it asks for the permission, and a
     * grant re-enters here from onRequestPermissionsResult while the client is connected.
     */
    public void registerRequestUpdate(final LocationListener listener) {
        if (ActivityCompat.checkSelfPermission(Utility.getLauncherActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Start(500) gives a 500 ms interval here.
            mLocationRequest.setInterval(updatePeriod);

            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, listener);

        } else {
            ActivityCompat.requestPermissions(Utility.getLauncherActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION);

            // the result is handled in onRequestPermissionsResult
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for any other request code are ignored.
        if (requestCode == REQUEST_LOCATION) {
            // Received permission result for location permission.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // After a stop, the next start's onConnected registers instead.
                if (mGoogleApiClient.isConnected()) registerRequestUpdate(this);
            }
            else
            {
                // Sent on denial and also when grantResults is empty, as for a cancelled dialog;
                // the arg arrives as the quoted string "-1".
                Utility.UnitySendMessage("[GPSTracker]", "permission", "-1");
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onLocationChanged(Location location) {
        JSONObject json = new JSONObject();
        try {
            // Provider codes: 1 for GPS, 2 for network, 0 for any other provider name.
            int provider = 0;
            if(location.getProvider().equals(LocationManager.GPS_PROVIDER)) provider = 1;
            else if(location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) provider = 2;
            json.put("provider", provider);
            // x carries longitude and y latitude, in degrees.
            json.put("x", location.getLongitude());
            json.put("y", location.getLatitude());
            json.put("alt", location.getAltitude());
            json.put("acc", location.getAccuracy());
            json.put("vel", location.getSpeed());
            // Fix time in milliseconds since the Unix epoch, UTC.
            json.put("ticks", location.getTime());
            boolean mock = false;
            // On API 18 and later the flag comes from the fix itself; older devices fall back to
            // the global mock-location setting, where any value other than "0" counts as mock.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mock = location.isFromMockProvider();
            } else {
                String enable = Settings.Secure.getString(Utility.getLauncherActivity().getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
                mock = !enable.equals("0");
            }
            json.put("mock", mock);
        }
        catch (JSONException e)
        {
            // A fix that fails to encode is dropped without notifying Unity.
            json = null;
        }
        if(json!=null) Utility.UnitySendJson("[GPSTracker]", "location", json);
    }
}
