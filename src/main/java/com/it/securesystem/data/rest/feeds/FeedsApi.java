/*
 * Declares the GET request for one page of a client's feeds. User type and company are fixed in
 * the path, and client id and page are sent as query parameters.
 */
package com.it.securesystem.data.rest.feeds;

import com.it.securesystem.data.rest.feeds.models.FeedsResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * @purpose Retrofit interface for requesting feeds
 */

public interface FeedsApi {
    @GET("common/view_notifications?user_type=clients&company_id=5")
    Call<FeedsResponse> requestFeeds(@Query("client_id") String clientId,
                                     @Query("page") int page);
}
