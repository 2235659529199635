/*
 * Stand-in for Google Play services' location LocationListener, which no registry serves: receives
 * the fixes that LocationClient forwards.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);
}
