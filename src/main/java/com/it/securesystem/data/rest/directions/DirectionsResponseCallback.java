package com.it.securesystem.data.rest.directions;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * @purpose This interface delivers the result of a directions request
 */

public interface DirectionsResponseCallback {

    /**
     * Receives the decoded points, which may be empty, and the addresses, with "-" when the
     * response had none.
     */
    void onDirectionsResponseReceived(List<LatLng> polyPoints, String startAddress, String endAddress);

    /**
     * reqCode is the value given to requestDirections.
     */
    void apiFailure(Throwable t, int reqCode);

    /**
     * errorCode is the HTTP status code.
     */
    void invalidResponse(String msg, int reqCode, int errorCode);
}
