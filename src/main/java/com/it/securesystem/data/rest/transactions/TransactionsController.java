/*
 * Sends card, payment-history, subscription, checkout and payment-status requests through a
 * Retrofit interface whose calls return the raw response body as a String, and turns each reply
 * into a Request callback. Every public method follows the same path: it cancels the previous call
 * of its kind, builds a new Call, keeps it in that kind's field and enqueues it. So at most one
 * request of each kind is in flight on this instance. The callbacks parse the body with Gson into
 * a model class or read it with org.json. They call onSuccess only when the server's success flag
 * is "1" (or a checkout id is found), and send parse and transport errors to onFailure.
 */
package com.it.securesystem.data.rest.transactions;

import com.google.gson.Gson;
import com.it.securesystem.base.BaseController;
import com.it.securesystem.base.rest.Request;
import com.it.securesystem.data.rest.ApiClient;
import com.it.securesystem.data.rest.transactions.models.CreditCard;
import com.it.securesystem.data.rest.transactions.models.CreditCardResponse;
import com.it.securesystem.data.rest.transactions.models.SubscriptionDetailsResponse;
import com.it.securesystem.data.rest.transactions.models.Transaction;
import com.it.securesystem.data.rest.transactions.models.TransactionsResponse;
import com.it.securesystem.utils.StringUtils;

import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TransactionsController extends BaseController
{
    /**
     * One static API instance serves every controller of this class and is created once, when the
     * class loads.
     */
    private static final TransactionsApi API = ApiClient.getScalarsClient().create( TransactionsApi.class );

    /**
     * Each field holds the latest call of one request kind, so the next request of that kind, or
     * cancelCalls, can cancel it. A field is never cleared after its call finishes.
     */
    private Call<String> mRequestCreditCardsCall;
    private Call<String> mRequestPaymentHistoryCall;
    private Call<String> mSubscriptionsRequestCall;
    private Call<String> mAddCardStatusCall;
    private Call<String> mPaymentStatusCall;
    private Call<String> mAddCardCheckoutIdCall;
    private Call<String> mUpdateDefaultCardCall;
    private Call<String> mDeleteCardCall;
    private Call<String> mUpdateSubscriptionCall;
    private Call<String> mPaymentCheckoutIdCall;

    public void requestCreditCards( final String userId, final Request<List<CreditCard>> request )
    {
        // Because of this cancel, a caller who asks twice gets only the newer list. The older
        // call's callback then reaches onFailure with isCanceled() true, which is how Retrofit
        // reports cancellation.
        cancelCall( mRequestCreditCardsCall );

        mRequestCreditCardsCall = API.requestCreditCards( userId );

        mRequestCreditCardsCall.enqueue( new Callback<String>()
        {
            @Override
            public void onResponse( Call<String> call, Response<String> response )
            {
                CreditCardResponse creditCardResponse;
                try
                {
                    // A fresh Gson is used here instead of the inherited mGson. If the body is
                    // null, Gson returns null and the getCards call below throws, which lands in
                    // the catch.
                    creditCardResponse = new Gson().fromJson( response.body(), CreditCardResponse.class );
                    List<CreditCard> cards = creditCardResponse.getCards();

                    // The cards list is already null-safe from getCards, so an empty list can
                    // reach onSuccess.
                    if ( creditCardResponse.isSuccess() )
                        request.onSuccess( cards );
                    else
                        request.onFailure( call.isCanceled(), true, "Api Failure" );
                }
                catch ( Exception e )
                {
                    // Parse failures report a fixed text instead of the server's msg, because the
                    // response object may not exist.
                    request.onFailure( call.isCanceled(), true, "Api Failure" );
                }
            }

            @Override
            public void onFailure( Call<String> call, Throwable t )
            {
                // Transport failures pass false as the second flag, while the parsing failures
                // above pass true.
                request.onFailure( call.isCanceled(), false, t.getMessage() );
            }
        } );
    }

    /**
     * Uses the same cancel-then-enqueue pattern as requestCreditCards. Parsing uses the inherited
     * mGson, and success and failure text come from the inherited isSuccessful and getMessage
     * helpers.
     */
    public void requestPaymentHistory( final String userId, int page, final Request<List<Transaction>> request )
    {
        cancelCall( mRequestPaymentHistoryCall );

        // page is passed straight through, so any paging limits are enforced by the server.
        mRequestPaymentHistoryCall = API.requestPaymentHistory( userId, page );

        mRequestPaymentHistoryCall.enqueue( new Callback<String>()
        {
            @Override
            public void onResponse( Call<String> call, Response<String> response )
            {
                // Declared outside the try and set to null so the catch can still hand it to
                // getMessage when parsing fails before assignment.
                TransactionsResponse transactionsResponse = null;
                try
                {
                    transactionsResponse = mGson.fromJson( response.body(), TransactionsResponse.class );

                    if ( isSuccessful( transactionsResponse ) )
                        request.onSuccess( transactionsResponse.getTransactions() );
                    else
                        request.onFailure( call.isCanceled(), true, getMessage( transactionsResponse ) );
                }
                catch ( Exception e )
                {
                    // transactionsResponse is null here if parsing itself threw; otherwise it
                    // holds the parsed reply whose later handling failed.
                    request.onFailure( call.isCanceled(), true, getMessage( transactionsResponse ) );
                }
            }

            @Override
            public void onFailure( Call<String> call, Throwable t )
            {
                request.onFailure( call.isCanceled(), false, t.getMessage() );
            }
        } );
    }

    public void requestSubscriptionDetails( final String userId, final Request<SubscriptionDetailsResponse> request )
    {
        cancelCall( mSubscriptionsRequestCall );

        mSubscriptionsRequestCall = API.requestSubscriptionDetails( userId );

        mSubscriptionsRequestCall.enqueue( new Callback<String>()
        {
            @Override
            public void onResponse( Call<String> call, Response<String> response )
            {
                SubscriptionDetailsResponse detailsResponse = null;

                try
                {
                    // The whole SubscriptionDetailsResponse goes to onSuccess, not a list, so the
                    // caller gets its derived helpers such as getRenewOn and
                    // getMostExpensivePlanId.
                    detailsResponse = mGson.fromJson( response.body(), SubscriptionDetailsResponse.class );

                    if ( isSuccessful( detailsResponse ) )
                        request.onSuccess( detailsResponse );
                    else
                        request.onFailure( call.isCanceled(), true, getMessage( detailsResponse ) );
                }
                catch ( Exception e )
                {
                    request.onFailure( call.isCanceled(), true, getMessage( detailsResponse ) );
                }
            }

            @Override
            public void onFailure( Call<String> call, Throwable t )
            {
                // Here transport failures pass true as the second flag, unlike the other methods'
                // onFailure handlers.
                request.onFailure( call.isCanceled(), true, t.getMessage() );
            }
        } );
    }

    /**
     * Checks the result of an add-card transaction. The reply is read with org.json instead of a
     * model class.
     */
    public void requestAddCardStatus( final String userId, final String transactionId, final Request<String[]> request )
    {
        cancelCall( mAddCardStatusCall );

        mAddCardStatusCall = API.requestAddCardStatus( userId, transactionId );

        mAddCardStatusCall.enqueue( new Callback<String>()
        {
            @Override
            public void onResponse( Call<String> call, Response<String> response )
            {
                String message = null;

                try
                {
                    JSONObject responseJson = new JSONObject( response.body() );
                    // getString throws JSONException when a key is missing. So "success", "msg"
                    // and "card_id" must all be present, or the reply is handled as a failure in
                    // the catch.
                    String success = responseJson.getString( "success" );

                    // Only a value that StringUtils.trimEquals finds equal to "1" counts as
                    // success.
                    boolean status = StringUtils.trimEquals( success, "1" );

                    // msg is read before card_id so that a reply without card_id still reports the
                    // server's message from the catch.
                    message = StringUtils.nonNull( responseJson.getString( "msg" ) );

                    String cardId = StringUtils.nonNull( responseJson.getString( "card_id" ) );

                    // onSuccess gets a two-element array: index 0 is the message and index 1 is
                    // the card id.
                    String[] responseMessages = { message, cardId };

                    if ( status )
                        request.onSuccess( responseMessages );
                    else
                        request.onFailure( call.isCanceled(), true, getMessage( message ) );
                }
                catch ( Exception e )
                {
                    request.onFailure( call.isCanceled(), true, getMessage( message ) );
                }
            }

            @Override
            public void onFailure( Call<String> call, Throwable t )
            {
                request.onFailure( call.isCanceled(), false, t.getMessage() );
            }
        } );
    }

    /**
     * Reports the payment outcome from the "success" and "msg" fields; onSuccess receives the
     * server's message.
     */
    public void requestPaymentStatus( final String userId, String transactionId, final String paymentFlag, final Request<String> request )
    {
        cancelCall( mPaymentStatusCall );

        // Arguments are passed as paymentFlag, transactionId, userId, which is a different order
        // from this method's own parameters.
        mPaymentStatusCall = API
                .requestPaymentStatus( paymentFlag, transactionId, userId );

        mPaymentStatusCall.enqueue( new Callback<String>()
        {
            @Override
            public void onResponse( Call<String> call, Response<String> response )
            {
                String message = null;

                try
                {
                    JSONObject responseJson = new JSONObject( response.body() );
                    // "success" is read before "msg" here, so a reply missing "success" reaches
                    // the catch with message still null.
                    String success = responseJson.getString( "success" );

                    boolean status = StringUtils.trimEquals( success, "1" );

                    message = StringUtils.nonNull( responseJson.getString( "msg" ) );

                    if ( status )
                        request.onSuccess( message );
                    else
                        request.onFailure( call.isCanceled(), true, getMessage( message ) );
                }
                catch ( Exception e )
                {
                    request.onFailure( call.isCanceled(), true, getMessage( message ) );
                }
            }

            @Override
            public void onFailure( Call<String> call, Throwable t )
            {
                request.onFailure( call.isCanceled(), false, t.getMessage() );
            }
        } );
    }

    public void requestAddCardCheckoutId( final String userId, String scheme, final Request<String> request )
    {
        cancelCall( mAddCardCheckoutIdCall );

        String callbackScheme = scheme + "://callback";

        mAddCardCheckoutIdCall = API.requestAddCardCheckoutId( userId, callbackScheme );

        mAddCardCheckoutIdCall.enqueue( new Callback<String>()
        {
            @Override
            public void onResponse( Call<String> call, Response<String> response )
            {
                try
                {
                    JSONObject responseJson = new JSONObject( response.body() );
                    // The checkout id sits one level down: "msg" must be a JSON object with an
                    // "id" string. No success flag is checked, so any body with that shape counts
                    // as success.
                    String checkoutId = responseJson.getJSONObject( "msg" ).getString( "id" );

                    request.onSuccess( checkoutId );
                }
                catch ( Exception e )
                {
                    // Every parse failure, including a missing "msg" object, reports the fixed
                    // text "Api Error".
                    request.onFailure( call.isCanceled(), true, "Api Error" );
                }
            }

            @Override
            public void onFailure( Call<String> call, Throwable t )
            {
                request.onFailure( call.isCanceled(), false, t.getMessage() );
            }
        } );
    }

    /**
     * Sets the default card; on success the caller receives the server's msg text.
     */
    public void updateDefaultCard( final String cardId, String userId, final Request<String> request )
    {
        cancelCall( mUpdateDefaultCardCall );

        mUpdateDefaultCardCall = API.updateDefaultCard( cardId, userId );

        mUpdateDefaultCardCall.enqueue( new Callback<String>()
        {
            @Override
            public void onResponse( Call<String> call, Response<String> response )
            {
                String message = null;

                try
                {
                    JSONObject responseJson = new JSONObject( response.body() );
                    // Unlike the add-card and payment-status handlers, msg is read before success.
                    // A reply missing only "success" therefore still carries its message to the
                    // catch.
                    message = StringUtils.nonNull( responseJson.getString( "msg" ) );
                    String success = responseJson.getString( "success" );

                    boolean status = StringUtils.trimEquals( success, "1" );

                    if ( status )
                        request.onSuccess( message );
                    else
                        request.onFailure( call.isCanceled(), true, getMessage( message ) );
                }
                catch ( Exception e )
                {
                    // This catch passes false as the second flag, where most other parse failures
                    // pass true.
                    request.onFailure( call.isCanceled(), false, getMessage( message ) );
                }
            }

            @Override
            public void onFailure( Call<String> call, Throwable t )
            {
                request.onFailure( call.isCanceled(), false, t.getMessage() );
            }
        } );
    }

    /**
     * Handles the reply the same way as updateDefaultCard but has its own call field, so a delete
     * and a default-card change can run at the same time.
     */
    public void deleteCard( final String cardId, String userId, final Request<String> request )
    {
        cancelCall( mDeleteCardCall );

        mDeleteCardCall = API.deleteCard( cardId, userId );

        mDeleteCardCall.enqueue( new Callback<String>()
        {
            @Override
            public void onResponse( Call<String> call, Response<String> response )
            {
                String message = null;
                try
                {
                    JSONObject responseJson = new JSONObject( response.body() );
                    message = StringUtils.nonNull( responseJson.getString( "msg" ) );
                    String success = responseJson.getString( "success" );

                    boolean status = StringUtils.trimEquals( success, "1" );

                    if ( status )
                        request.onSuccess( message );
                    else
                        request.onFailure( call.isCanceled(), true, getMessage( message ) );
                }
                catch ( Exception e )
                {
                    // As in updateDefaultCard, parse failures here pass false as the second flag.
                    request.onFailure( call.isCanceled(), false, getMessage( message ) );
                }
            }

            @Override
            public void onFailure( Call<String> call, Throwable t )
            {
                request.onFailure( call.isCanceled(), false, t.getMessage() );
            }
        } );
    }

    /**
     * Shares one call field with subscribeToPlan, so starting either one cancels an in-flight call
     * of the other.
     */
    public void unsubscribeToPlan( String userId, String planId, Request<String> request )
    {
        updateSubscription( userId, planId, false, request );
    }

    public void subscribeToPlan( String userId, String planId, Request<String> request )
    {
        updateSubscription( userId, planId, true, request );
    }

    /**
     * Shared by subscribeToPlan and unsubscribeToPlan. The reply is read like the card updates,
     * with msg taken before success.
     */
    private void updateSubscription( final String userId, String planId, boolean isSubscribe, final Request<String> request )
    {
        cancelCall( mUpdateSubscriptionCall );

        // The boolean becomes the literal action name that the endpoint receives.
        String param = isSubscribe ? "subscribe" : "unsubscribe";

        mUpdateSubscriptionCall = API.updateSubscription( userId, param, planId );

        mUpdateSubscriptionCall.enqueue( new Callback<String>()
        {
            @Override
            public void onResponse( Call<String> call, Response<String> response )
            {
                String message = null;

                try
                {
                    JSONObject responseJson = new JSONObject( response.body() );
                    message = StringUtils.nonNull( responseJson.getString( "msg" ) );
                    String success = responseJson.getString( "success" );

                    boolean status = StringUtils.trimEquals( success, "1" );

                    if ( status )
                        request.onSuccess( message );
                    else
                        request.onFailure( call.isCanceled(), true, getMessage( message ) );
                }
                catch ( Exception e )
                {
                    request.onFailure( call.isCanceled(), true, getMessage( message ) );
                }
            }

            @Override
            public void onFailure( Call<String> call, Throwable t )
            {
                request.onFailure( call.isCanceled(), false, t.getMessage() );
            }
        } );
    }

    /**
     * Works like requestAddCardCheckoutId but for a payment, sending the price along with the
     * callback URL.
     */
    public void requestPaymentCheckoutID( final String userId, String scheme, String price, final Request<String> request )
    {
        cancelCall( mPaymentCheckoutIdCall );

        // Builds the callback URL as in requestAddCardCheckoutId. price is sent as given, with no
        // parsing or formatting here.
        String callbackScheme = scheme + "://callback";

        mPaymentCheckoutIdCall = API.requestPaymentCheckoutId( userId, callbackScheme, price );

        mPaymentCheckoutIdCall.enqueue( new Callback<String>()
        {
            @Override
            public void onResponse( Call<String> call, Response<String> response )
            {
                try
                {
                    JSONObject responseJson = new JSONObject( response.body() );
                    // Same reply shape as the add-card checkout: the id is read from the "msg"
                    // object and no success flag is checked.
                    String checkoutId = responseJson.getJSONObject( "msg" ).getString( "id" );

                    request.onSuccess( checkoutId );
                }
                catch ( Exception e )
                {
                    request.onFailure( call.isCanceled(), true, "Api Error" );
                }
            }

            @Override
            public void onFailure( Call<String> call, Throwable t )
            {
                request.onFailure( call.isCanceled(), false, t.getMessage() );
            }
        } );
    }

    /**
     * Cancels the card-list, payment-history, subscription-details, add-card-status and
     * payment-status calls. The add-card checkout, payment checkout, default-card, delete-card and
     * subscription-update calls keep running. Each cancelled call still gets its onFailure with
     * isCanceled() true.
     */
    public void cancelCalls()
    {
        cancelCall( mRequestCreditCardsCall );
        cancelCall( mRequestPaymentHistoryCall );
        cancelCall( mSubscriptionsRequestCall );
        cancelCall( mAddCardStatusCall );
        cancelCall( mPaymentStatusCall );
    }
}
