/*
 * Stand-in for android-maps-extensions' GoogleMap, which no registry serves as a jar. Nothing is
 * drawn; the map keeps a camera, the markers and the listeners, and works out the rest:
 * - The camera moves at once when animateCamera is called; the camera-change listener hears of it
 *   in a message posted to the main looper, as after the end of a real animation.
 * - The visible region follows from the camera target, the zoom and the map view's size in Web
 *   Mercator (256 * 2^zoom world pixels); before the view has a size, 480x800 pixels is assumed.
 * - With clustering on, added markers that fall in one grid cell of clusterSize world pixels at the
 *   current zoom are shown as one cluster marker whose look comes from the ClusterOptionsProvider.
 *   getDisplayedMarkers() lists what would be shown: clusters and markers left alone.
 * - A user's taps are played with performMapClick, performMarkerClick and performInfoWindowClick,
 *   which call the listeners the app set, the way View.performClick plays a click on a view.
 */
package com.androidmapsextensions;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GoogleMap {
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    private static final int DEFAULT_WIDTH = 480;
    private static final int DEFAULT_HEIGHT = 800;
    /**
     * Web Mercator stops short of the poles, at the latitude where the world map becomes square.
     */
    private static final double MAX_LATITUDE = 85.05112878;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private List<Marker> displayedMarkers = new ArrayList<Marker>();
    private boolean clustersStale;
    private final Runnable clusterRefresh = new Runnable() {

        @Override
        public void run() {
            refreshClusters();
        }
    };
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0.0, 0.0), MIN_ZOOM);
    private ClusteringSettings clustering = new ClusteringSettings().enabled(false);
    private boolean myLocationEnabled;
    private View view;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap() {
    }

    /**
     * The view whose size the projection uses; SupportMapFragment sets it and clears it again.
     */
    void setView(View view) {
        this.view = view;
    }

    public void animateCamera(CameraUpdate update) {
        if (update.getBounds() != null) {
            moveCameraTo(fitBounds(update.getBounds(), update.getPadding()));
        } else {
            moveCameraTo(CameraPosition.fromLatLngZoom(update.getTarget(), update.getZoom()));
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public Projection getProjection() {
        int width = viewWidth();
        int height = viewHeight();
        double scale = worldSize(camera.zoom);
        double centerX = toWorldX(camera.target.longitude) * scale;
        double centerY = toWorldY(camera.target.latitude) * scale;
        double north = toLatitude((centerY - height / 2.0) / scale);
        double south = toLatitude((centerY + height / 2.0) / scale);
        double west;
        double east;
        if (width >= scale) {
            // The whole width of the world shows; 180 itself would wrap round to -180.
            west = -180.0;
            east = 180.0 - 1e-9;
        } else {
            west = toLongitude((centerX - width / 2.0) / scale);
            east = toLongitude((centerX + width / 2.0) / scale);
        }
        LatLngBounds bounds = new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        return new Projection(new VisibleRegion(bounds));
    }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("MarkerOptions has no position");
        }
        Marker marker = new Marker(this, options);
        markers.add(marker);
        invalidateClusters();
        return marker;
    }

    /**
     * Removes every marker.
     */
    public void clear() {
        markers.clear();
        invalidateClusters();
    }

    /**
     * Every marker added and not removed, never a cluster.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    /**
     * What the map would show now: a cluster marker for each group of clustered markers, and
     * every other marker as it is.
     */
    public List<Marker> getDisplayedMarkers() {
        if (clustersStale) {
            refreshClusters();
        }
        return new ArrayList<Marker>(displayedMarkers);
    }

    public void setClustering(ClusteringSettings settings) {
        clustering = settings;
        invalidateClusters();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /**
     * Plays a tap on the map at the given point: calls the map-click listener, if one is set.
     */
    public void performMapClick(LatLng point) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }

    /**
     * Plays a tap on a marker, e.g. one from getDisplayedMarkers(). Unless the marker-click
     * listener returns true, the map then does what it does by default: it centres the camera on
     * the marker, keeping the zoom, and asks the InfoWindowAdapter for the marker's info window
     * (which it does not show).
     *
     * @return what the listener returned, or false without a listener
     */
    public boolean performMarkerClick(Marker marker) {
        boolean consumed = onMarkerClickListener != null
                && onMarkerClickListener.onMarkerClick(marker);
        if (!consumed) {
            moveCameraTo(CameraPosition.fromLatLngZoom(marker.getPosition(), camera.zoom));
            if (infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(marker) == null) {
                infoWindowAdapter.getInfoContents(marker);
            }
        }
        return consumed;
    }

    /**
     * Plays a tap on a marker's info window: calls the info-window-click listener, if one is set.
     */
    public void performInfoWindowClick(Marker marker) {
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    void removeMarker(Marker marker) {
        if (markers.remove(marker)) {
            invalidateClusters();
        }
    }

    private void moveCameraTo(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        double latitude = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, position.target.latitude));
        final CameraPosition moved = CameraPosition.fromLatLngZoom(
                new LatLng(latitude, position.target.longitude), zoom);
        if (moved.zoom != camera.zoom) {
            invalidateClusters();
        }
        camera = moved;
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (onCameraChangeListener != null) {
                    onCameraChangeListener.onCameraChange(moved);
                }
            }
        });
    }

    /**
     * The camera that shows the whole box, centred, with the padding free on every side of the
     * view: the greatest zoom at which the box fits, capped by the maximum zoom.
     */
    private CameraPosition fitBounds(LatLngBounds bounds, int padding) {
        double westX = toWorldX(bounds.southwest.longitude);
        double eastX = toWorldX(bounds.northeast.longitude);
        if (eastX < westX) {
            eastX += 1.0;
        }
        double northY = toWorldY(bounds.northeast.latitude);
        double southY = toWorldY(bounds.southwest.latitude);
        double freeWidth = Math.max(1, viewWidth() - 2 * padding);
        double freeHeight = Math.max(1, viewHeight() - 2 * padding);
        double zoomForWidth = log2(freeWidth / ((eastX - westX) * 256.0));
        double zoomForHeight = log2(freeHeight / ((southY - northY) * 256.0));
        float zoom = (float) Math.min(MAX_ZOOM, Math.min(zoomForWidth, zoomForHeight));
        LatLng center = new LatLng(toLatitude((northY + southY) / 2.0),
                toLongitude((westX + eastX) / 2.0));
        return CameraPosition.fromLatLngZoom(center, zoom);
    }

    /**
     * Marks the clusters for rebuilding, which happens in a message on the main looper, as a
     * renderer would on its next frame, or sooner when getDisplayedMarkers() is called.
     */
    private void invalidateClusters() {
        if (!clustersStale) {
            clustersStale = true;
            handler.post(clusterRefresh);
        }
    }

    private void refreshClusters() {
        handler.removeCallbacks(clusterRefresh);
        clustersStale = false;
        List<Marker> displayed = new ArrayList<Marker>();
        if (!clustering.enabled) {
            displayed.addAll(markers);
            displayedMarkers = displayed;
            return;
        }
        double scale = worldSize(camera.zoom);
        Map<String, List<Marker>> cells = new LinkedHashMap<String, List<Marker>>();
        for (Marker marker : markers) {
            long cellX = (long) Math.floor(
                    toWorldX(marker.getPosition().longitude) * scale / clustering.clusterSize);
            long cellY = (long) Math.floor(
                    toWorldY(marker.getPosition().latitude) * scale / clustering.clusterSize);
            String cell = cellX + ":" + cellY;
            List<Marker> inCell = cells.get(cell);
            if (inCell == null) {
                inCell = new ArrayList<Marker>();
                cells.put(cell, inCell);
            }
            inCell.add(marker);
        }
        for (List<Marker> inCell : cells.values()) {
            if (inCell.size() == 1) {
                displayed.add(inCell.get(0));
            } else {
                if (clustering.clusterOptionsProvider != null) {
                    clustering.clusterOptionsProvider.getClusterOptions(inCell);
                }
                displayed.add(new Marker(this, inCell));
            }
        }
        displayedMarkers = displayed;
    }

    private int viewWidth() {
        return view != null && view.getWidth() > 0 ? view.getWidth() : DEFAULT_WIDTH;
    }

    private int viewHeight() {
        return view != null && view.getHeight() > 0 ? view.getHeight() : DEFAULT_HEIGHT;
    }

    private static double worldSize(float zoom) {
        return 256.0 * Math.pow(2.0, zoom);
    }

    /**
     * 0 at longitude -180, growing eastwards to 1 at +180.
     */
    private static double toWorldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /**
     * 0 at the northern edge of the Mercator map, growing southwards to 1 at its southern edge.
     */
    private static double toWorldY(double latitude) {
        double clamped = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double sin = Math.sin(Math.toRadians(clamped));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    private static double toLongitude(double worldX) {
        return worldX * 360.0 - 180.0;
    }

    private static double toLatitude(double worldY) {
        double clamped = Math.max(0.0, Math.min(1.0, worldY));
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * clamped))));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }

    public interface OnCameraChangeListener {

        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {

        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {

        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {

        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {

        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}
