package com.it.securesystem.data.rest.directions;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.it.securesystem.base.BaseController;
import com.it.securesystem.data.rest.directions.models.Directions;
import com.it.securesystem.data.rest.directions.models.Leg;
import com.it.securesystem.data.rest.directions.models.PolyLine;
import com.it.securesystem.data.rest.directions.models.Route;
import com.it.securesystem.data.rest.directions.models.Step;
import com.it.securesystem.utils.CollectionUtils;
import com.it.securesystem.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * @purpose This class requests directions from the server and decodes the returned route
 */
public class DirectionsController extends BaseController {

    private static final DirectionsApi API = Client.getClient().create(DirectionsApi.class);
    private static DirectionsController sInstance;
    private Call<Directions> directionsCall;

    private DirectionsController() {
    }

    public static DirectionsController getInstance() {
        if (sInstance == null) {
            sInstance = new DirectionsController();
        }

        return sInstance;
    }

    /***********************************************************************************************
     * will request directions from google api to request fom {@param lastLocation} to
     * {@param currentLocation}. It will return the result in {@link DirectionsResponseCallback#onDirectionsResponseReceived(List, String, String)}
     * if request is success otherwise in {@link DirectionsResponseCallback#apiFailure(Throwable, int)} or {@link DirectionsResponseCallback#invalidResponse(String, int, int)}
     **********************************************************************************************/
    public void requestDirections(LatLng lastLocation,
                                  LatLng currentLocation,
                                  final int reqCode,
                                  String apiKey,
                                  final DirectionsResponseCallback callback) {

        // Only one directions request runs at a time. A call made while another is pending returns
        // here, and its callback is never invoked.
        if (directionsCall != null)
            return;

        // Builds a "lat,lng" string from the two doubles, e.g. LatLng(12.5, 77.25) gives
        // "12.5,77.25".
        String origin = lastLocation.latitude + "," + lastLocation.longitude;
        String destination = currentLocation.latitude + "," + currentLocation.longitude;


        directionsCall = API.requestDirections(origin, destination, apiKey);
        directionsCall.enqueue(new Callback<Directions>() {
            @Override
            public void onResponse(Call<Directions> call, Response<Directions> response) {
                // Clearing the call before the callbacks, here and in onFailure, lets a
                // requestDirections made from a callback or later go through.
                directionsCall = null;
                Directions directions = response.body();
                // A 200 response whose status is not "OK" also goes to invalidResponse. In that
                // case the code passed is the HTTP code, e.g. 200.
                if (response.isSuccessful() && response.body() != null && isStatusOk(directions.getStatus())) {
                    postDirectionsApiEvent(directions.getRoutes(), callback);
                } else {
                    callback.invalidResponse(StringUtils.nonNull(response.message()), reqCode, response.code());
                }
            }

            @Override
            public void onFailure(Call<Directions> call, Throwable t) {
                // Retrofit also reports a cancelled call here, so a cancelled request still clears
                // directionsCall.
                directionsCall = null;
                callback.apiFailure(t, reqCode);
            }
        });

    }


    /***********************************************************************************************
     * will decode the first route's polyline points and pass them with the start and end
     * addresses to {@link DirectionsResponseCallback#onDirectionsResponseReceived(List, String, String)}.
     **********************************************************************************************/
    private void postDirectionsApiEvent(List<Route> routes, DirectionsResponseCallback callback) {

        // Only the first route and its first leg are used. Later routes and legs are ignored.
        boolean isValid = CollectionUtils.isNotEmpty(routes) &&
                CollectionUtils.isNotEmpty(routes.get(0).getLegs()) &&
                CollectionUtils.isNotEmpty(routes.get(0).getLegs().get(0).getSteps());

        // If the response has no route, leg or step, the success callback still runs with an empty
        // list and "-" for both addresses.
        ArrayList<LatLng> latLngPoints = new ArrayList<>();
        String startAddress = null;
        String endAddress = null;

        if (isValid) {

            Leg leg = routes.get(0).getLegs().get(0);
            startAddress = leg.getStartAddress();
            endAddress = leg.getEndAddress();

            // Each step's encoded polyline is decoded and appended in step order, giving one
            // continuous path for the leg.
            for (Step step : leg.getSteps()) {
                PolyLine pointsPolyline = step.getPolyLine();
                List<LatLng> path = PolyUtil.decode(pointsPolyline.getPoints());
                latLngPoints.addAll(path);
            }
        }

        callback.onDirectionsResponseReceived(latLngPoints,
                StringUtils.nonNull(startAddress, "-"),
                StringUtils.nonNull(endAddress, "-"));
    }


    /***********************************************************************************************
     * will check if the status {@param apiStatus} of response is "OK"
     **********************************************************************************************/
    private boolean isStatusOk(String apiStatus) {
        // The match ignores case, so "ok" is accepted as well as "OK".
        return apiStatus != null && apiStatus.equalsIgnoreCase("OK");
    }


    /**
     * Cancels the pending call, if any. The onFailure handler then clears it.
     */
    public void cancelRequest() {
        cancelCall(directionsCall);
    }
}
