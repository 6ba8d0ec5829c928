/*
 * Retrofit declaration of the panic endpoints used by PanicController; paths are relative to the
 * base URL of the client that creates it. GET methods send their arguments as query parameters and
 * the two @FormUrlEncoded POSTs send them as form fields, while each path also fixes a company_id
 * query value.
 */
package com.it.securesystem.data.rest.panic;

import com.it.securesystem.base.rest.JustResponse;
import com.it.securesystem.data.rest.panic.models.GuardProfileResponse;
import com.it.securesystem.data.rest.panic.models.PanicAlertsResponse;
import com.it.securesystem.data.rest.panic.models.PanicOptionsResponse;
import com.it.securesystem.data.rest.panic.models.PanicResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface PanicsApi {
    @GET("common/getpanictype?company_id=5")
    Call<PanicOptionsResponse> requestPanicOptions(@Query("client_id") String clientId);

    @FormUrlEncoded
    @POST("panicalerts/add?submit=1&company_id=5")
    Call<JustResponse> createPanic(@Field("client_id") String clientId, @Field("panic_type") String panicType,
                                   @Field("client_lat") double clientLatitude,
                                   @Field("client_lng") double clientLongitude,
                                   @Field("panic_address") String panicAddress);

    @GET("panicalerts/getOneClientPanicAlerts?company_id=5")
    Call<PanicResponse> requestActivePanic(@Query("client_id") String clientId);

    @FormUrlEncoded
    @POST("panicalerts/cancel_panic?company_id=5")
    Call<JustResponse> cancelPanic(@Field("client_id") String clientId, @Field("panic_id") String panicId);

    @GET("guards/viewGuardProfile?company_id=5")
    Call<GuardProfileResponse> requestGuardProfile(@Query("client_id") String clientId,
                                                   @Query("guard_id") String guardId,
                                                   @Query("panic_id") String panicId);

    /**
     * The fixed sortorder=desc asks the server for descending order; page is passed through
     * unchanged, so the caller decides paging.
     */
    @GET("panicalerts/getClientPanicAlerts?sortorder=desc&company_id=5")
    Call<PanicAlertsResponse> requestPanicAlerts(@Query("client_id") String clientId, @Query("page") int page);
}
