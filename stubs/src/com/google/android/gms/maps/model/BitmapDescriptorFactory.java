/*
 * Stand-in for Google Maps' BitmapDescriptorFactory, which no registry serves: makes the
 * descriptors of marker and cluster images.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
