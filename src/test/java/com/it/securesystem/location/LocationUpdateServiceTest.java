/*
 * Follows the location service from its start by LoginActivity through two rounds of work. With a
 * GPS fix planted as the last known location, the first round stores the coordinates, address and
 * country in prefs before anyone is logged in. After a user logs in and the clock moves on, a
 * second round syncs with the server and stores the control room from its reply. Each round is
 * counted through LocationUpdateEvent on the default EventBus. The test ends by stopping the
 * service through its static stop.
 */
package com.it.securesystem.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.it.securesystem.App;
import com.it.securesystem.TestSupport;
import com.it.securesystem.data.local.Prefs;
import com.it.securesystem.ui.login.LoginActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * J11: the service Login starts reads the device location, stores it with its address, syncs it
 * once a user is logged in, stores the reply and posts LocationUpdateEvent.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationUpdateServiceTest {

    /**
     * Counts LocationUpdateEvent posts. It is atomic because the subscriber runs on whatever
     * thread posts the event, while the test reads the count from its own thread.
     */
    private final AtomicInteger mEvents = new AtomicInteger();

    /**
     * With no thread mode given, EventBus calls this on the posting thread.
     */
    @Subscribe
    public void onLocationUpdate(LocationUpdateService.LocationUpdateEvent event) {
        mEvents.incrementAndGet();
    }

    @Test
    public void j11_readsStoresAndSyncsMyLocationInTheForeground() throws Exception {
        // Location is granted before LoginActivity is built, because its setup is what starts the
        // service.
        TestSupport.grantLocation();
        Prefs prefs = App.getInstance().getPrefs();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Robolectric only records startService, so the recorded intent is used to build and run
        // the service by hand below.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationUpdateService.class.getName(), started.getComponent().getClassName());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-29.8587);
        fix.setLongitude(31.0218);
        LocationManager lm = (LocationManager) login.getSystemService(Context.LOCATION_SERVICE);
        // The fix is planted before the service is created, so the first reading it takes is this
        // one.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Registered before the service starts, so the first event cannot be missed.
        EventBus.getDefault().register(this);
        ServiceController<LocationUpdateService> controller = Robolectric.buildService(LocationUpdateService.class, started);
        LocationUpdateService service = controller.create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue(shadowOf(notification).getContentText().length() > 0);

        // The fix is stored exactly, hence the zero delta. The address and country come from the
        // address lookup for these coordinates.
        TestSupport.await("the first update", () -> mEvents.get() == 1);
        assertEquals(-29.8587, prefs.getCurrentPosLat(), 0);
        assertEquals(31.0218, prefs.getCurrentPosLng(), 0);
        assertTrue(prefs.getCurrentAddress().contains("Durban"));
        assertEquals("South Africa", prefs.getCurrentCountry());
        // An empty control room id shows no sync has run while nobody is logged in.
        assertEquals("", prefs.getControlRoomInfo().getControlRoomId());

        TestSupport.loggedInUser();
        // Advancing the main looper by 30 seconds brings any update the service scheduled there
        // within that window due. This second round runs with the user now logged in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        TestSupport.await("the synced update", () -> mEvents.get() == 2);
        // The server's reply to the sync is what fills in control room "1".
        assertEquals("1", prefs.getControlRoomInfo().getControlRoomId());
        // Unregistering keeps this test instance from receiving events in later tests.
        EventBus.getDefault().unregister(this);

        // The static stop reaches the running instance, which stops itself, as isStoppedBySelf
        // confirms.
        LocationUpdateService.stop();
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
    }
}
