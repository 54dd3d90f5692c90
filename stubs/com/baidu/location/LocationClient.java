// Stand-in for the host app's location library (not available here): a small working client over
// android.location.LocationManager. The member names, typos included, are the ones the SDK calls.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    /** getLocation: started, but no fix yet. */
    public static final int NO_FIX = 2;
    /** getLocation: the client is stopped. */
    public static final int STOPPED = -1;

    private final LocationManager manager;
    private final List<ReceiveListener> receiveListeners = new ArrayList<ReceiveListener>();
    private final List<LocationChangedListener> changedListeners = new ArrayList<LocationChangedListener>();
    private boolean started;
    private boolean gps;
    private int timeSpan = 5000;
    private Location last;

    private final LocationListener updates = new LocationListener() {
        public void onLocationChanged(Location location) {
            last = location;
            for (LocationChangedListener listener : new ArrayList<LocationChangedListener>(changedListeners)) {
                listener.onLocationChanged();
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private String provider() {
        return gps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    /** Starts updates; a fix already known is delivered to the receive listeners at once. */
    public void start() {
        started = true;
        last = manager.getLastKnownLocation(provider());
        manager.requestLocationUpdates(provider(), timeSpan, 0, updates, Looper.getMainLooper());
        if (last != null) deliver();
    }

    public void stop() {
        started = false;
        manager.removeUpdates(updates);
    }

    /** Delivers the latest fix to the receive listeners: 0 when delivered, NO_FIX or STOPPED otherwise. */
    public int getLocation() {
        if (!started) return STOPPED;
        if (last == null) return NO_FIX;
        deliver();
        return 0;
    }

    private void deliver() {
        String json;
        try {
            JSONObject point = new JSONObject().put("x", last.getLongitude()).put("y", last.getLatitude());
            json = new JSONObject().put("content",
                    new JSONObject().put("radius", last.getAccuracy()).put("point", point)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        for (ReceiveListener listener : new ArrayList<ReceiveListener>(receiveListeners)) {
            listener.onReceive(json);
        }
    }

    public void setServiceMode(LocServiceMode mode) {
    }

    public void openGPS() {
        gps = true;
    }

    public void closeGPS() {
        gps = false;
    }

    public void setProdName(String prodName) {
    }

    /**
     * The coordinate type is ignored in this stub, which always reports the Android provider's
     * longitude and latitude as x and y; the Baidu location library instead returns fixes in the
     * coordinate system named here.
     */
    public void setCoorType(String coorType) {
    }

    public void setTimeSpan(int millis) {
        timeSpan = millis;
    }

    public void addRecerveListener(ReceiveListener listener) {
        receiveListeners.add(listener);
    }

    public void removeReceiveListeners() {
        receiveListeners.clear();
    }

    public void addLocationChangedlistener(LocationChangedListener listener) {
        changedListeners.add(listener);
    }

    public void removeLocationChangedLiteners() {
        changedListeners.clear();
    }
}
