// Stand-in for Google Maps' PolylineOptions (replaces play-services-maps): only what the app calls.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

    final List<LatLng> mPoints = new ArrayList<>();
    boolean mClickable;
    /**
     * Colour and width start at 0, not Google Maps' black and 10 pixels.
     */
    int mColor;
    float mWidth;
    boolean mVisible = true;

    public PolylineOptions clickable(boolean clickable) {
        mClickable = clickable;
        return this;
    }

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    public PolylineOptions width(float width) {
        mWidth = width;
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            mPoints.add(point);
        }
        return this;
    }

    public PolylineOptions visible(boolean visible) {
        mVisible = visible;
        return this;
    }
}
