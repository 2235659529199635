/*
 * Stand-in for Google Maps' Projection, which no registry serves: gives the region the map view
 * shows, as worked out by the stand-in map (com.androidmapsextensions.GoogleMap).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final VisibleRegion visibleRegion;

    public Projection(VisibleRegion visibleRegion) {
        this.visibleRegion = visibleRegion;
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}
