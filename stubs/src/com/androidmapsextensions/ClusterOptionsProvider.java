/*
 * Stand-in for android-maps-extensions' ClusterOptionsProvider, which no registry serves as a
 * jar: gives the look of the cluster marker that stands for the markers passed in.
 */
package com.androidmapsextensions;

import java.util.List;

public interface ClusterOptionsProvider {

    ClusterOptions getClusterOptions(List<Marker> markers);
}
