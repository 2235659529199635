/*
 * Stand-in for Google Maps' BitmapDescriptor, which no registry serves: an opaque handle on a
 * marker image. The stand-in map draws nothing, so the image is only held.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
