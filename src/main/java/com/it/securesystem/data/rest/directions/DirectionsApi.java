/*
 * Declares the Retrofit GET request for driving directions. The path fixes sensor and mode, and
 * origin, destination and key are added as query parameters.
 */
package com.it.securesystem.data.rest.directions;

import com.it.securesystem.data.rest.directions.models.Directions;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * @purpose Retrofit interface for requesting driving directions
 */

public interface DirectionsApi {

    @GET("directions/json?sensor=true&mode=driving")
    Call<Directions> requestDirections(@Query("origin") String origin,
                                       @Query("destination") String destination,
                                       @Query("key") String key);
}
