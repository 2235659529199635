/*
 * Stand-in for Google Maps' CameraUpdate, which no registry serves: a camera move for the map to
 * apply, either to a target at a zoom or to fit a box with padding. The getters exist for the
 * stand-in map (com.androidmapsextensions.GoogleMap), which works out the move.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The new target, or null when the update fits bounds instead.
     */
    public LatLng getTarget() {
        return target;
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * The box to fit, or null when the update goes to a target.
     */
    public LatLngBounds getBounds() {
        return bounds;
    }

    /**
     * Pixels to keep free on every side of the box.
     */
    public int getPadding() {
        return padding;
    }
}
