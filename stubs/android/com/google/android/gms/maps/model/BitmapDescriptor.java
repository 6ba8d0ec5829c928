// Stand-in for Google Maps' BitmapDescriptor (replaces play-services-maps): only what the app calls.
package com.google.android.gms.maps.model;

/**
 * A marker icon, held as its drawable resource id.
 */
public final class BitmapDescriptor {

    final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }
}
