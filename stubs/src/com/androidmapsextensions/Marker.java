/*
 * Stand-in for android-maps-extensions' Marker, which no registry serves as a jar: either a marker
 * the app added through GoogleMap.addMarker, or a cluster marker that the map made for several of
 * those (isCluster() true, getMarkers() lists them, placed at their mean position, with no title,
 * snippet or data).
 */
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Marker {
    private final GoogleMap map;
    private final LatLng position;
    private final String title;
    private String snippet;
    private final List<Marker> markers;
    private Object data;

    Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.data = options.getData();
        this.markers = null;
    }

    Marker(GoogleMap map, List<Marker> markers) {
        double latitude = 0.0;
        double longitude = 0.0;
        for (Marker marker : markers) {
            latitude += marker.getPosition().latitude;
            longitude += marker.getPosition().longitude;
        }
        this.map = map;
        this.position = new LatLng(latitude / markers.size(), longitude / markers.size());
        this.title = null;
        this.snippet = null;
        this.markers = new ArrayList<Marker>(markers);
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

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean isCluster() {
        return markers != null;
    }

    /**
     * The markers a cluster stands for, or null for a marker that is not a cluster.
     */
    public List<Marker> getMarkers() {
        return markers == null ? null : new ArrayList<Marker>(markers);
    }

    /**
     * Takes the marker off its map. A cluster cannot be removed this way: the map makes and drops
     * clusters by itself.
     */
    public void remove() {
        if (!isCluster()) {
            map.removeMarker(this);
        }
    }
}
