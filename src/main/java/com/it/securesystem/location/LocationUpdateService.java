package com.it.securesystem.location;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.it.securesystem.App;
import com.it.securesystem.R;
import com.it.securesystem.base.BaseService;
import com.it.securesystem.data.local.Prefs;
import com.it.securesystem.data.rest.location.LocationController;
import com.it.securesystem.support.CommonConstants;
import com.it.securesystem.support.Debug;
import com.it.securesystem.support.address.Address;
import com.it.securesystem.support.address.AddressDataSource;
import com.it.securesystem.support.helpers.SinglePostHandlerFactory;
import com.it.securesystem.support.helpers.ThreadedHandlerFactory;
import com.it.securesystem.ui.launcher.SplashActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * Foreground service behind the location notification. Every UPDATE_INTERVAL it reads the last
 * location, turns it into an address, stores both in Prefs, syncs them when a user is logged in,
 * stores the reply and posts LocationUpdateEvent.
 */
public class LocationUpdateService extends BaseService {

    private static final String TAG = LocationUpdateService.class.getSimpleName();

    /**
     * Pause in milliseconds between two location reads.
     */
    private static final long UPDATE_INTERVAL = 30 * 1000L;

    private static LocationUpdateService sInstance;

    private final SinglePostHandlerFactory.SinglePostHandler mPostHandler = SinglePostHandlerFactory.Create();
    private final ThreadedHandlerFactory.ThreadedHandler mThreadedHandler = ThreadedHandlerFactory.Create(TAG);
    private final AddressDataSource mAddressDataSource = new AddressDataSource();
    private final LocationController mLocationController = new LocationController();
    private FusedLocation.Provider mLocationProvider;

    /**
     * A null context is ignored. Starting a running service only triggers a fresh read.
     */
    public static void start(Context context) {
        if (context != null)
            ContextCompat.startForegroundService(context, new Intent(context, LocationUpdateService.class));
    }

    public static void stop() {
        if (sInstance != null)
            sInstance.stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mLocationProvider = new FusedLocation.Provider(this)
                .setOnSuccessListener(location -> {
                    // The last known location is null until the device has one.
                    if (location != null)
                        mThreadedHandler.postMethod(() -> update(location.getLatitude(), location.getLongitude()));
                })
                .setOnFailureListener(e -> Debug.LogE(TAG, e));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(CommonConstants.LOCATION_SERVICE_NOTIFICATION_ID, buildNotification());
        mPostHandler.postMethod(this::requestLocation);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        sInstance = null;
        mPostHandler.stop();
        mThreadedHandler.release();
        super.onDestroy();
    }

    /**
     * Books the next read first, so a failed read does not end the updates.
     */
    private void requestLocation() {
        mPostHandler.postMethod(this::requestLocation, UPDATE_INTERVAL);
        try {
            mLocationProvider.start();
        } catch (FusedLocation.PermissionException e) {
            Debug.LogE(TAG, e);
        }
    }

    /**
     * Runs on the worker thread, since the address lookup and the sync block on the network. A
     * refused or failed sync keeps the previous reply.
     */
    private void update(double latitude, double longitude) {
        Prefs prefs = App.getInstance().getPrefs();
        Address address = mAddressDataSource.getAddress(new LatLng(latitude, longitude));
        prefs.setCurrentLocationSync(latitude, longitude, address.getCountry(), address.getFormattedAddress());
        if (prefs.isLoggedIn()) {
            try {
                String response = mLocationController.syncLocation(prefs.getUserId(), latitude, longitude, address.getFormattedAddress());
                if (response != null)
                    prefs.updateLocationSyncResponse(response);
            } catch (Exception e) {
                Debug.LogE(TAG, e);
            }
        }
        EventBus.getDefault().post(new LocationUpdateEvent());
    }

    /**
     * Its own request code keeps this PendingIntent apart from the push notifications' one, which
     * also opens SplashActivity.
     */
    private Notification buildNotification() {
        Intent intent = new Intent(this, SplashActivity.class).putExtra("is_location_notification", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, CommonConstants.LOCATION_SERVICE_NOTIFICATION_ID,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CommonConstants.LOCATION_SERVICE_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.notification_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.location_service_notification_title))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }

    /**
     * Posted after each update; subscribers read the new values from Prefs.
     */
    public static class LocationUpdateEvent {
    }
}
