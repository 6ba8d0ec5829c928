/*
 * Each request gets a callback bound to one slot of mReply, so the test can tell which request was
 * answered and when. mOnInvalid lets a refusal's callback start another request.
 */
package com.it.securesystem.data.rest.directions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.it.securesystem.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The route rules Home's tracking rests on: every step of the first leg decoded in order, one
 * request at a time, a refused request reported as invalid, and a new request from its callback.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectionsControllerTest {

    /**
     * Slot 0 takes the first route, slot 1 the queued reverse request and later the one asked for
     * from the refusal, and slot 2 the refusal; a slot holds a tuple, an invalid text or a
     * Throwable.
     */
    private final Object[] mReply = new Object[3];
    /**
     * Does nothing until the second part swaps in a request made from inside invalidResponse.
     */
    private Runnable mOnInvalid = () -> {
    };

    private DirectionsResponseCallback callback(int slot) {
        return new DirectionsResponseCallback() {
            @Override
            public void invalidResponse(String msg, int reqCode, int errorCode) {
                // Writes the request and error codes as text, e.g. "invalid 3 200" for the
                // refusal.
                mReply[slot] = "invalid " + reqCode + " " + errorCode;
                mOnInvalid.run();
            }

            @Override
            public void apiFailure(Throwable t, int reqCode) {
                mReply[slot] = t;
            }

            @Override
            public void onDirectionsResponseReceived(List<LatLng> polyPoints, String startAddress, String endAddress) {
                mReply[slot] = new Object[]{polyPoints, startAddress, endAddress};
            }
        };
    }

    @Test
    public void stepsAreDecodedInOrderOneRequestAtATimeAndARefusalIsInvalid() {
        DirectionsController directions = DirectionsController.getInstance();
        LatLng guard = new LatLng(-33.938, 18.4107);
        LatLng me = new LatLng(-33.9249, 18.4241);
        directions.requestDirections(guard, me, 2, "key", callback(0));
        directions.requestDirections(me, guard, 2, "key", callback(1));
        TestSupport.await("the route", () -> mReply[0] != null);
        // The reverse request is still unanswered right after the first reply, as only one request
        // runs at a time.
        assertNull(mReply[1]);
        Object[] reply = (Object[]) mReply[0];
        @SuppressWarnings("unchecked")
        List<LatLng> points = (List<LatLng>) reply[0];
        // Ten points: index 0 is the start, index 4 pairs the end's latitude with the start's
        // longitude, and index 9 is the end, so the steps were joined in order.
        assertEquals(10, points.size());
        assertEquals(guard.latitude, points.get(0).latitude, 1e-5);
        assertEquals(guard.longitude, points.get(0).longitude, 1e-5);
        assertEquals(me.latitude, points.get(4).latitude, 1e-5);
        assertEquals(guard.longitude, points.get(4).longitude, 1e-5);
        assertEquals(me.latitude, points.get(9).latitude, 1e-5);
        assertEquals(me.longitude, points.get(9).longitude, 1e-5);
        assertTrue(((String) reply[1]).contains("Cape Town"));

        mOnInvalid = () -> directions.requestDirections(guard, me, 4, "key", callback(1));
        directions.requestDirections(new LatLng(91, 0), me, 3, "key", callback(2));
        TestSupport.await("the refusal", () -> mReply[2] != null);
        assertEquals("invalid 3 200", mReply[2]);
        TestSupport.await("the route asked for from the refusal's callback", () -> mReply[1] != null);
    }
}
