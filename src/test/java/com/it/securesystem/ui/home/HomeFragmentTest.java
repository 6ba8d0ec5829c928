/*
 * Exercises Home's map and panic features against the server. Each test signs in, which grants
 * location and stores a user, then stores the CAPE_TOWN location and opens Home, waiting for the
 * MapView's GoogleMap. Views are read through mView, markers by title, and the server's panic
 * record through serverPanic. That read also makes the control room advance the panic, so calling
 * it changes what later polls see. active and idle sum up the two panic states from the cancel
 * button, the panic button and the guard layout. mView and mMap must be refreshed whenever the
 * fragment's view is recreated.
 */
package com.it.securesystem.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.it.securesystem.App;
import com.it.securesystem.R;
import com.it.securesystem.TestSupport;
import com.it.securesystem.data.local.Prefs;
import com.it.securesystem.data.rest.accounts.models.UserResponse;
import com.it.securesystem.location.LocationUpdateService;
import com.it.securesystem.ui.panic.GuardProfileFragment;
import com.it.securesystem.ui.transaction.TransactionActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * J12-J15 on Home against the backend stand-in, whose control room dispatches a guard as the
 * client polls (status 2, 3 with moves, then 6); then the panic-status and subscription rules.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * Stored before Home opens; the user marker, camera target and address are first checked
     * against it.
     */
    private static final LatLng CAPE_TOWN = new LatLng(-33.9249, 18.4241);

    private final Prefs mPrefs = App.getInstance().getPrefs();
    private String mUserId;
    private HomeActivity mActivity;
    private View mView;
    private GoogleMap mMap;

    /**
     * Must run before openHome and raisePanicAtServer, which rely on the location grant and
     * mUserId.
     */
    private void signIn() throws Exception {
        TestSupport.grantLocation();
        mUserId = TestSupport.loggedInUser().getUserId();
    }

    private void openHome() {
        // The stored location and address are what Home shows before any location update arrives.
        mPrefs.setCurrentLocationSync(CAPE_TOWN.latitude, CAPE_TOWN.longitude, "South Africa", "1 Long Street, Cape Town");
        mActivity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        mView = mActivity.getSupportFragmentManager().findFragmentById(R.id.flContainer).getView();
        ((MapView) mView.findViewById(R.id.mvHome)).getMapAsync(map -> mMap = map);
        TestSupport.await("the map", () -> mMap != null);
    }

    /**
     * Lets the app's clock run in small steps, so its polls go out, until the condition holds.
     */
    private static void poll(String what, BooleanSupplier condition) {
        TestSupport.await(what, () -> {
            // 200 ms steps of app time let the app's periodic polls fire between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.getAsBoolean();
        });
    }

    private View view(int id) {
        return mView.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Finds the marker whose title equals the given string resource, and throws if none does.
     */
    private Marker marker(int label) {
        for (Marker m : mMap.getMarkers())
            if (m.getTitle().equals(mActivity.getString(label))) return m;
        throw new AssertionError("no marker " + mActivity.getString(label));
    }

    /**
     * Opens the panic menu, waits for the options to load, then clicks the one whose label equals
     * name.
     */
    private void pickPanicType(String name) {
        view(R.id.ibtPanic).performClick();
        ViewGroup options = (ViewGroup) view(R.id.llPanicBtns);
        TestSupport.await("the panic types", () -> options.getChildCount() > 0);
        for (int i = 0; i < options.getChildCount(); i++) {
            View option = options.getChildAt(i);
            if (((TextView) option.findViewById(R.id.tvPanicOption)).getText().toString().equals(name)) {
                option.performClick();
                return;
            }
        }
        throw new AssertionError("no panic type " + name);
    }

    /**
     * The client's latest panic at the stand-in, whose control room also dispatches on this read.
     */
    private JsonObject serverPanic() throws Exception {
        try (InputStream in = new URL(TestSupport.BASE_URL + "panicalerts/getOneClientPanicAlerts?company_id=5&client_id=" + mUserId).openStream()) {
            JsonObject reply = new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            // A reply without "data" means the client has no panic, and null is returned; the
            // subscription test relies on that.
            return reply.has("data") ? reply.getAsJsonObject("data") : null;
        }
    }

    /**
     * Raises a panic of type "1" directly at the server, so Home finds one already open when it
     * loads.
     */
    private void raisePanicAtServer() throws Exception {
        TestSupport.post("panicalerts/add?submit=1&company_id=5", "client_id", mUserId, "panic_type", "1",
                "client_lat", String.valueOf(CAPE_TOWN.latitude), "client_lng", String.valueOf(CAPE_TOWN.longitude), "panic_address", "1 Long Street");
    }

    private boolean active() {
        return view(R.id.btCancelPanic).getVisibility() == View.VISIBLE && !view(R.id.ibtPanic).isEnabled();
    }

    /**
     * Idle also needs the guard layout hidden, so a panic that has ended but still shows its guard
     * does not count.
     */
    private boolean idle() {
        return view(R.id.btCancelPanic).getVisibility() != View.VISIBLE && view(R.id.ibtPanic).isEnabled()
                && view(R.id.guardLayout).getVisibility() != View.VISIBLE;
    }

    @Test
    public void j12_mapShowsMeFollowsMyLocationZoomsToMeAndKeepsSatelliteMode() throws Exception {
        signIn();
        openHome();
        Marker me = marker(R.string.label_user_marker);
        assertTrue(me.isVisible());
        assertEquals(CAPE_TOWN, me.getPosition());
        // Both the compass and the map toolbar must be off.
        assertFalse(mMap.getUiSettings().isCompassEnabled() || mMap.getUiSettings().isMapToolbarEnabled());
        assertEquals(CAPE_TOWN, mMap.getCameraPosition().target);
        assertEquals("1 Long Street, Cape Town", text(R.id.tvAddress));

        LatLng moved = new LatLng(-26.2041, 28.0473);
        mPrefs.setCurrentLocationSync(moved.latitude, moved.longitude, "South Africa", "2 Main Road, Johannesburg");
        // The event makes Home reread the stored location; the await waits until the new address
        // is shown.
        EventBus.getDefault().post(new LocationUpdateService.LocationUpdateEvent());
        TestSupport.await("the location event", () -> text(R.id.tvAddress).startsWith("2 Main Road"));
        assertEquals(moved, me.getPosition());

        // Moving the camera away first makes the location button's effect visible.
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(CAPE_TOWN, 10f));
        LocationManager lm = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, the button must open location settings and leave the camera where it is.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        view(R.id.ivLocationBtn).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(mActivity).getNextStartedActivity().getAction());
        assertEquals(CAPE_TOWN, mMap.getCameraPosition().target);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        view(R.id.ivLocationBtn).performClick();
        assertEquals(moved, mMap.getCameraPosition().target);
        // With GPS on, the camera goes to the latest location at zoom 18.
        assertEquals(18f, mMap.getCameraPosition().zoom, 0f);

        view(R.id.ibtToggleSatelliteView).performClick();
        // The satellite toggle switches the map to hybrid and saves the choice.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, mMap.getMapType());
        assertTrue(mPrefs.isSatelliteMode());

        // The same fragment gets a new view and map, as on a return from the back stack: I am on it.
        Fragment home = mActivity.getSupportFragmentManager().findFragmentById(R.id.flContainer);
        // Detach then attach gives the fragment a new view and map, so mView and mMap are fetched
        // again before the marker check.
        mActivity.getSupportFragmentManager().beginTransaction().detach(home).commitNow();
        mActivity.getSupportFragmentManager().beginTransaction().attach(home).commitNow();
        mView = home.getView();
        mMap = null;
        ((MapView) view(R.id.mvHome)).getMapAsync(map -> mMap = map);
        TestSupport.await("the new map", () -> mMap != null);
        assertEquals(moved, marker(R.string.label_user_marker).getPosition());
    }

    @Test
    public void j13_aCoveredPanicTypeRaisesThePanicAtMyPosition() throws Exception {
        signIn();
        openHome();
        pickPanicType("Medical");
        // The panic reply comes as an alert dialog, awaited here and then checked.
        TestSupport.await("the panic reply", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Your panic alert has been sent to the control room",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(active());
        assertEquals("Medical", serverPanic().get("panic_type").getAsString());
        // Polls let the server move the panic through dispatch to the end, until Home is idle
        // again.
        poll("the guard's arrival", this::idle);
        JsonObject panic = serverPanic();
        // The guard's final position equals the client's within 1e-6 degrees.
        assertEquals(CAPE_TOWN.latitude, panic.get("guard_lat").getAsDouble(), 1e-6);
        assertEquals(CAPE_TOWN.longitude, panic.get("guard_lng").getAsDouble(), 1e-6);
    }

    @Test
    public void j14_theGuardIsTrackedUntilThePanicIsResolved() throws Exception {
        signIn();
        raisePanicAtServer();
        openHome();
        // Granted before the call button, so it places the call directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Guard details appear once a poll reports a dispatched guard.
        poll("the guard", () -> view(R.id.guardLayout).getVisibility() == View.VISIBLE);
        JsonObject panic = serverPanic();
        String mobile = panic.get("guard_mobile").getAsString();
        assertEquals(panic.get("guard_name").getAsString(), text(R.id.tvGuardName));
        assertEquals(mobile, text(R.id.tvGuardDetails));
        // The first polyline is the route, running from the guard marker to the user marker.
        Polyline route = mMap.getPolylines().get(0);
        TestSupport.await("the route", route::isVisible);
        List<LatLng> points = route.getPoints();
        assertEquals(points.get(0), marker(R.string.label_guard_marker).getPosition());
        assertEquals(points.get(points.size() - 1), marker(R.string.label_user_marker).getPosition());
        assertTrue(marker(R.string.label_guard_marker).isVisible());

        view(R.id.ivCallGaurdBtn).performClick();
        Intent call = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + mobile, call.getDataString());
        view(R.id.civGuardAvatar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The guard profile is a child of Home's fragment, found by GuardProfileFragment.TAG.
        GuardProfileFragment profile = (GuardProfileFragment) mActivity.getSupportFragmentManager()
                .findFragmentById(R.id.flContainer).getChildFragmentManager().findFragmentByTag(GuardProfileFragment.TAG);
        assertEquals(panic.get("guard_id").getAsString(), profile.getArguments().getString("guard_id"));
        profile.dismiss();

        // After the panic resolves, the guard marker and route are hidden and the server reports
        // status "6".
        poll("the end of the panic", this::idle);
        assertFalse(marker(R.string.label_guard_marker).isVisible());
        assertFalse(route.isVisible());
        assertEquals("6", serverPanic().get("status").getAsString());
    }

    @Test
    public void j15_cancelTheActivePanic() throws Exception {
        signIn();
        raisePanicAtServer();
        openHome();
        TestSupport.await("the active panic", this::active);
        view(R.id.btCancelPanic).performClick();
        // Cancelling first asks for confirmation.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.msg_cancel_panic_dialog), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server's reply opens a new dialog, so the latest dialog changes from confirm.
        TestSupport.await("the cancel reply", () -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        assertEquals("Your panic has been cancelled", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A cancelled panic has status "5", unlike "6" for one resolved by the guard.
        assertEquals("5", serverPanic().get("status").getAsString());
        poll("the cleared panic", this::idle);
    }

    @Test
    public void panicStatus_aPanicEndedElsewhereClearsHomeAndARefusedCheckShowsTheServersMessage() throws Exception {
        signIn();
        raisePanicAtServer();
        openHome();
        TestSupport.await("the active panic", this::active);
        // The real user is kept for restoring; id "0" makes the server refuse the status check.
        UserResponse me = mPrefs.getUserData();
        UserResponse unknown = new UserResponse();
        unknown.setUserId("0");
        mPrefs.setUser(unknown);
        poll("a refused check", () -> "Client not found".equals(ShadowToast.getTextOfLatestToast()));
        mPrefs.setUser(me);
        // Cleared so the final await sees a new toast, not the earlier one.
        ShadowToast.reset();
        // Cancelled at the server, not through the app, so Home must clear itself on a later poll.
        TestSupport.post("panicalerts/cancel_panic?company_id=5", "client_id", mUserId, "panic_id", serverPanic().get("panic_id").getAsString());
        poll("the cancelled panic", this::idle);

        // Home opened afresh for the unknown user shows the refusal and stays idle.
        mPrefs.setUser(unknown);
        openHome();
        TestSupport.await("the refusal", () -> "Client not found".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(idle());
    }

    @Test
    public void subscription_anUncoveredTypeShowsThePaidServiceDialogWhoseSignUpOpensSubscriptions() throws Exception {
        signIn();
        openHome();
        // "Armed response" is not covered for this user, so a paid-service dialog appears instead
        // of a panic.
        pickPanicType("Armed response");
        TestSupport.await("the subscription check", () -> ShadowDialog.getLatestDialog() != null);
        Dialog paid = ShadowDialog.getLatestDialog();
        assertTrue(paid.isShowing());
        assertEquals(View.VISIBLE, view(R.id.ivLayer).getVisibility());
        // No panic reached the server.
        assertNull(serverPanic());

        paid.findViewById(R.id.btSignUp).performClick();
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(TransactionActivity.class.getName(), next.getComponent().getClassName());
        // -1 is the default, so a missing launch_mode fails the check.
        assertEquals(TransactionActivity.LAUNCH_MODE_SUBSCRIPTIONS, next.getIntExtra("launch_mode", -1));
        // Sign-up dismisses the dialog and hides the overlay layer again.
        assertFalse(paid.isShowing());
        assertEquals(View.GONE, view(R.id.ivLayer).getVisibility());
    }
}
