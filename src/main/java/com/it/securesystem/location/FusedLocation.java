/*
 * Fetches the device's last known location once through the Play services fused provider and hands
 * it to optional success or failure listeners. Instances are built only through the nested
 * Provider, which sets the listeners fluently and then calls start. Start first checks that both
 * coarse and fine location permissions are granted, and throws PermissionException naming each
 * missing one. The listener fields are read when the task completes, not when start is called.
 */
package com.it.securesystem.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

final class FusedLocation {

    private final FusedLocationProviderClient mClient;
    private OnSuccessListener mOnSuccessListener;
    private OnFailureListener mOnFailureListener;

    private FusedLocation(Context context) {
        this.mClient = LocationServices.getFusedLocationProviderClient(context);
    }

    private void start() throws PermissionException {
        Context context = mClient.getApplicationContext();
        boolean hasCoarsePermission = hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean hasFinePermission = hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        // Both permissions are required. With only coarse granted, the message ends with
        // android.permission.ACCESS_FINE_LOCATION; with neither granted, it lists coarse and then
        // fine.
        if (!hasCoarsePermission || !hasFinePermission) {
            String message = "Permission Denied: ";
            if (!hasCoarsePermission) {
                message = message.concat(" ").concat(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (!hasFinePermission) {
                message = message.concat(" ").concat(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            throw new PermissionException(message);
        }

        // Both listeners are optional, and an unset one means that outcome is ignored without any
        // error.
        mClient.getLastLocation()
                .addOnSuccessListener(location -> {
                    // The last known location may be null.
                    if (mOnSuccessListener != null) {
                        mOnSuccessListener.onSuccess(location);
                    }
                })
                .addOnFailureListener(e -> {
                    if (mOnFailureListener != null) {
                        mOnFailureListener.onFailure(e);
                    }
                });
    }

    private boolean hasPermission(Context context, String permission) {
        return PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(context, permission);
    }

    @FunctionalInterface
    public interface OnSuccessListener {
        void onSuccess(Location location);
    }

    @FunctionalInterface
    public interface OnFailureListener {
        void onFailure(Exception e);
    }

    /**
     * The only way to obtain a FusedLocation, since its constructor is private. Each Provider owns
     * one instance, so calling start twice issues two location requests.
     */
    public static class Provider {
        private final FusedLocation mFusedLocation;

        public Provider(Context context) {
            mFusedLocation = new FusedLocation(context);
        }

        public Provider setOnSuccessListener(OnSuccessListener onSuccessListener) {
            mFusedLocation.mOnSuccessListener = onSuccessListener;
            return this;
        }

        public Provider setOnFailureListener(OnFailureListener onFailureListener) {
            mFusedLocation.mOnFailureListener = onFailureListener;
            return this;
        }

        public void start() throws PermissionException {
            mFusedLocation.start();
        }
    }

    static final class PermissionException extends Exception {
        private PermissionException(String message) {
            super(message);
        }
    }
}
