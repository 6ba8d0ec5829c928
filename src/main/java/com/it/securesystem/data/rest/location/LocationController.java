/*
 * Sends the client's location to the server in two ways. syncLocation blocks and returns the raw
 * reply when its status matches SUCCESS. requestUnreadCount posts the same data asynchronously and
 * hands the parsed unread count to a Request. Raw replies go through the scalars client and typed
 * replies through the Gson client.
 */
package com.it.securesystem.data.rest.location;

import com.it.securesystem.base.BaseController;
import com.it.securesystem.base.rest.Request;
import com.it.securesystem.data.rest.ApiClient;
import com.it.securesystem.data.rest.location.models.LocationSyncResponse;
import com.it.securesystem.data.rest.location.models.UnreadCount;
import com.it.securesystem.support.Debug;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This LocationController will update the LatLng to server and also fetch the unread
 * count.
 */
public class LocationController extends BaseController {
    private static final LocationApi SCALARS_API = ApiClient.getScalarsClient().create(LocationApi.class);
    private static final LocationApi GSON_API = ApiClient.getGsonClient().create(LocationApi.class);
    private static final String TAG = LocationController.class.getSimpleName();

    private Call<LocationSyncResponse> mUnreadCountCall;

    /**
     * Runs the call on the calling thread with execute, so it must be called off the Android main
     * thread. Because it is synchronized, concurrent callers on one instance send one at a time.
     */
    public synchronized String syncLocation(String clientId, double latitude, double longitude, String address) throws IOException {
        Call<String> call = SCALARS_API.syncLocation(clientId, latitude, longitude, address);
        Response<String> response = call.execute();
        final String responseStr = response.body();
        if (responseStr == null)
            return null;
        try {
            JSONObject responseJson = new JSONObject(responseStr);
            // getString throws JSONException when the reply has no status key, and the catch below
            // turns that into null.
            final String success = responseJson.getString("status");
            // Returns the raw response only when status is exactly "1". Any other status, a
            // missing body (a non-success HTTP status) or a body that is not valid JSON gives
            // null, while network errors are thrown as IOException.
            if (success.equals(SUCCESS))
                return responseStr;
            else
                return null;

        } catch (JSONException e) {
            Debug.LogE(TAG, e);

            return null;
        }
    }

    public void requestUnreadCount(String clientId, double latitude, double longitude, String address, final Request<UnreadCount> request) {
        // Cancels the previous unread-count call held by this instance, so only the latest call
        // reports data. The canceled call reaches onFailure with isCanceled true.
        cancelCall(mUnreadCountCall);
        mUnreadCountCall = GSON_API.requestUnreadCount(clientId, latitude, longitude, address);
        mUnreadCountCall.enqueue(new Callback<LocationSyncResponse>() {
            @Override
            public void onResponse(Call<LocationSyncResponse> call, Response<LocationSyncResponse> response) {
                if (isSuccessful(response.body())) {
                    request.onSuccess(response.body().getUnreadCount());
                } else {
                    // (false, true) marks a reply that failed isSuccessful, unlike transport
                    // errors in onFailure.
                    request.onFailure(false, true, getMessage(response.body()));
                }
            }

            @Override
            public void onFailure(Call<LocationSyncResponse> call, Throwable t) {
                request.onFailure(call.isCanceled(), false, t.getMessage());
            }
        });
    }
}
