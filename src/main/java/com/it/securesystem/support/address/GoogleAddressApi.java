/*
 * Retrofit reverse-geocoding request: latlng carries "lat,lng", and sensor=true is always sent.
 */
package com.it.securesystem.support.address;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

interface GoogleAddressApi {

    @GET("maps/api/geocode/json?sensor=true")
    Call<GoogleAddressApiResponse> requestAddress(@Query("latlng") String location);

}
