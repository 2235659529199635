/*
 * Stand-in for android-maps-extensions' MarkerOptions, which no registry serves as a jar: what
 * GoogleMap.addMarker needs to make a marker. Open for subclassing; the app's WifiMarkerOption
 * extends it.
 */
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

public class MarkerOptions {
    private LatLng position;
    private String title;
    private String snippet;
    private Object data;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions data(Object data) {
        this.data = data;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public Object getData() {
        return data;
    }
}
