/*
 * Declares the payment endpoints for Retrofit. Each method becomes a GET whose path and base query
 * string are fixed by its annotation, with the @Query parameters appended after them, and every
 * reply comes back as an unparsed String body. The companyId constant is concatenated into each
 * path, so all requests carry the same company_id pair. Each returned Call runs once, through
 * execute or enqueue, and a retry needs clone.
 */
package com.it.securesystem.data.rest.transactions;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface TransactionsApi {
    /**
     * Interface fields are implicitly public static final, so this is a compile-time constant that
     * the annotation strings below can use.
     */
    String companyId = "company_id=5";

    @GET("payment/get_cards?" + companyId)
    Call<String> requestCreditCards(@Query("client_id") String clientId);

    @GET("payment/payment_tranaction_history?" + companyId)
    Call<String> requestPaymentHistory(@Query("client_id") String clientId,
                                       @Query("page") int page);


    @GET("payment/delete_card?" + companyId)
    Call<String> deleteCard(@Query("card_id") String cardId,
                               @Query("client_id") String clientId);

    @GET("payment/change_default_card?" + companyId)
    Call<String> updateDefaultCard(@Query("card_id") String cardId,
                               @Query("client_id") String clientId);

    @GET("payment/create_checkout_id_for_savecard?" + companyId)
    Call<String> requestAddCardCheckoutId(@Query("client_id") String clientId,
                                          @Query("shopper_url") String shopperUrl);

    @GET("payment/create_checkout_id_for_payment?" + companyId)
    Call<String> requestPaymentCheckoutId(@Query("plan_id") String planId,
                                          @Query("shopper_url") String shopperUrl,
                                          @Query("client_id") String clientId);

    /**
     * This and requestPaymentStatus share one path and differ only in the fixed type value,
     * registration here and payment below. Both take the checkout ID from the caller.
     */
    @GET("payment/savecard_payment_request?type=registration&" + companyId)
    Call<String> requestAddCardStatus(@Query("checkout_id") String checkoutId,
                                      @Query("client_id") String clientId);

    @GET("payment/savecard_payment_request?type=payment&" + companyId)
    Call<String> requestPaymentStatus(@Query("client_id") String clientId,
                                      @Query("plan_id") String planId,
                                      @Query("checkout_id") String checkoutId);

    @GET("payment/subscription_detail?" + companyId)
    Call<String> requestSubscriptionDetails(@Query("client_id") String clientId);

    @GET("payment/subscribe_unsubscribe_plan?" + companyId)
    Call<String> updateSubscription(@Query("plan_id") String planId,
                                    @Query("type") String type,
                                    @Query("client_id") String clientId);

}
