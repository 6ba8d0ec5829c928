// Stand-in for Google Maps' Marker (replaces play-services-maps): only what the app calls.
package com.google.android.gms.maps.model;

/**
 * A marker as added from its options; nothing is drawn.
 */
public final class Marker {

    private final String mTitle;
    private LatLng mPosition;
    private boolean mVisible;

    public Marker(MarkerOptions options) {
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mVisible = options.mVisible;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }
}
