/*
 * Stand-in for Google Play services' LocationClient, which no registry serves. It hands the work
 * on to the platform LocationManager: connect() posts onConnected on the main looper,
 * requestLocationUpdates registers a platform listener on each enabled provider and forwards every
 * fix to the LocationListener, removeLocationUpdates and disconnect unregister. Without a
 * LocationManager, connect() posts onConnectionFailed with a result that has no resolution.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {
    private final Context context;
    private final ConnectionCallbacks connectionCallbacks;
    private final OnConnectionFailedListener connectionFailedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<LocationListener, android.location.LocationListener> registered =
            new HashMap<LocationListener, android.location.LocationListener>();
    private LocationManager locationManager;
    private Runnable pendingConnect;
    private boolean connected;

    public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
            OnConnectionFailedListener connectionFailedListener) {
        this.context = context;
        this.connectionCallbacks = connectionCallbacks;
        this.connectionFailedListener = connectionFailedListener;
    }

    /**
     * Does nothing while connected or already connecting.
     */
    @Override
    public void connect() {
        if (connected || pendingConnect != null) {
            return;
        }
        final LocationManager manager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        pendingConnect = new Runnable() {

            @Override
            public void run() {
                pendingConnect = null;
                if (manager == null) {
                    if (connectionFailedListener != null) {
                        connectionFailedListener.onConnectionFailed(
                                new ConnectionResult(ConnectionResult.INTERNAL_ERROR, null));
                    }
                    return;
                }
                locationManager = manager;
                connected = true;
                if (connectionCallbacks != null) {
                    connectionCallbacks.onConnected(null);
                }
            }
        };
        handler.post(pendingConnect);
    }

    /**
     * Drops every registered request and any connect still pending. As with the real client,
     * onDisconnected is not called for a disconnect the app asked for.
     */
    @Override
    public void disconnect() {
        if (pendingConnect != null) {
            handler.removeCallbacks(pendingConnect);
            pendingConnect = null;
        }
        for (android.location.LocationListener platformListener : registered.values()) {
            locationManager.removeUpdates(platformListener);
        }
        registered.clear();
        connected = false;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * High accuracy listens to every enabled provider but the passive one; any other priority
     * leaves out GPS too. A listener registered again replaces its earlier request.
     *
     * @throws IllegalStateException when the client is not connected
     */
    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        checkConnected();
        removeLocationUpdates(listener);
        android.location.LocationListener platformListener =
                new android.location.LocationListener() {

                    @Override
                    public void onLocationChanged(Location location) {
                        listener.onLocationChanged(location);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                };
        for (String provider : providersFor(request)) {
            try {
                locationManager.requestLocationUpdates(provider, request.interval, 0f,
                        platformListener, Looper.getMainLooper());
            } catch (SecurityException e) {
                // Without the location permission this provider delivers nothing.
            }
        }
        registered.put(listener, platformListener);
    }

    /**
     * @throws IllegalStateException when the client is not connected
     */
    public void removeLocationUpdates(LocationListener listener) {
        checkConnected();
        android.location.LocationListener platformListener = registered.remove(listener);
        if (platformListener != null) {
            locationManager.removeUpdates(platformListener);
        }
    }

    private List<String> providersFor(LocationRequest request) {
        List<String> providers = new ArrayList<String>();
        for (String provider : locationManager.getProviders(true)) {
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                continue;
            }
            if (LocationManager.GPS_PROVIDER.equals(provider)
                    && request.priority != LocationRequest.PRIORITY_HIGH_ACCURACY) {
                continue;
            }
            providers.add(provider);
        }
        return providers;
    }

    private void checkConnected() {
        if (!connected) {
            throw new IllegalStateException(
                    "Not connected. Call connect() and wait for onConnected() to be called.");
        }
    }
}
