/*
 * Stand-in for Google Maps' VisibleRegion, which no registry serves: the part of the world the map
 * view shows, as the box that bounds it.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
