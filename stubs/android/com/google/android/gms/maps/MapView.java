// Stand-in for Google Maps' MapView (replaces play-services-maps): only what the app calls.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws no tiles. onCreate makes the GoogleMap; getMapAsync hands it over on the main looper,
 * never after onDestroy.
 */
public class MapView extends FrameLayout {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<>();
    private GoogleMap mGoogleMap;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        mGoogleMap = new GoogleMap();
        for (OnMapReadyCallback callback : mPendingCallbacks) {
            deliver(callback);
        }
        mPendingCallbacks.clear();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mGoogleMap == null) {
            mPendingCallbacks.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(OnMapReadyCallback callback) {
        mHandler.post(() -> {
            if (mGoogleMap != null) {
                callback.onMapReady(mGoogleMap);
            }
        });
    }

    /**
     * These bodies are empty here, unlike Google Maps' MapView, which forwards each lifecycle call
     * to the map. In this stub only onCreate and onDestroy change any state.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        mGoogleMap = null;
        mPendingCallbacks.clear();
    }

    public void onLowMemory() {
    }
}
