/*
 * Declares two POST requests to the same address-sync endpoint with the same form fields: client
 * id, latitude, longitude and address. They differ only in reply type: one gives a
 * LocationSyncResponse for a Gson converter, the other a raw String for a scalars converter.
 */
package com.it.securesystem.data.rest.location;

import com.it.securesystem.data.rest.location.models.LocationSyncResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * @purpose This interface will execute all type of methods that is related to Location
 */

public interface LocationApi {

    /**
     * Despite its name, this request also posts the location; the unread count is read from the
     * parsed reply.
     */
    @FormUrlEncoded
    @POST("clients/addClientLatLng?submit=1&company_id=5")
    Call<LocationSyncResponse> requestUnreadCount(@Field("client_id") String clientId,
                                                  @Field("client_lat") double latitude,
                                                  @Field("client_lng") double longitude,
                                                  @Field("client_address") String address);

    @FormUrlEncoded
    @POST("clients/addClientLatLng?submit=1&company_id=5")
    Call<String> syncLocation(@Field("client_id") String clientId,
                              @Field("client_lat") double latitude,
                              @Field("client_lng") double longitude,
                              @Field("client_address") String address);
}
