/*
 * Stand-in for android-maps-extensions' ClusteringSettings, which no registry serves as a jar.
 * Clustering is on by default; markers within one grid cell of clusterSize pixels, at the current
 * zoom, make one cluster. addMarkersDynamically is only held, since the stand-in map draws
 * nothing.
 */
package com.androidmapsextensions;

public class ClusteringSettings {
    public static final double DEFAULT_CLUSTER_SIZE = 180.0;

    boolean enabled = true;
    double clusterSize = DEFAULT_CLUSTER_SIZE;
    ClusterOptionsProvider clusterOptionsProvider;
    boolean addMarkersDynamically;

    public ClusteringSettings enabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public ClusteringSettings clusterSize(double clusterSize) {
        this.clusterSize = clusterSize;
        return this;
    }

    public ClusteringSettings clusterOptionsProvider(ClusterOptionsProvider provider) {
        this.clusterOptionsProvider = provider;
        return this;
    }

    public ClusteringSettings addMarkersDynamically(boolean addMarkersDynamically) {
        this.addMarkersDynamically = addMarkersDynamically;
        return this;
    }
}
