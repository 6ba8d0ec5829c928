// Stand-in for Google Maps' MarkerOptions (replaces play-services-maps): only what the app calls.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng mPosition;
    String mTitle;
    BitmapDescriptor mIcon;
    boolean mVisible = true;

    public MarkerOptions position(LatLng position) {
        // Null is kept here; Google Maps rejects a null position.
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        mVisible = visible;
        return this;
    }
}
