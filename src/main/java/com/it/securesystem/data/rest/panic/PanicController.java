/*
 * Issues panic-related REST calls through one shared Retrofit proxy and hands each outcome to a
 * caller-supplied Request callback. Each public method builds a Call, keeps it in the field for
 * its endpoint and enqueues it. The callbacks split results three ways: a body that isSuccessful
 * accepts goes to onSuccess, any other HTTP reply goes to onFailure with the second flag true and
 * the body's message, and a transport error or cancellation goes to onFailure with the throwable's
 * message. Apart from the alerts request, each method cancels its endpoint's previous call before
 * starting a new one.
 */
package com.it.securesystem.data.rest.panic;

import com.it.securesystem.base.BaseController;
import com.it.securesystem.base.rest.JustResponse;
import com.it.securesystem.base.rest.Request;
import com.it.securesystem.data.rest.ApiClient;
import com.it.securesystem.data.rest.panic.models.ActivePanicDetails;
import com.it.securesystem.data.rest.panic.models.GuardProfileResponse;
import com.it.securesystem.data.rest.panic.models.PanicAlert;
import com.it.securesystem.data.rest.panic.models.PanicAlertsResponse;
import com.it.securesystem.data.rest.panic.models.PanicOption;
import com.it.securesystem.data.rest.panic.models.PanicOptionsResponse;
import com.it.securesystem.data.rest.panic.models.PanicResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PanicController extends BaseController {
    /**
     * Built once at class load and shared by every controller instance; only the per-call fields
     * below are instance state.
     */
    private static final PanicsApi API = ApiClient.getGsonClient().create(PanicsApi.class);

    /**
     * Each field holds the most recent call for one endpoint so that a later request or
     * cancelGuardProfileRequest can cancel it; none is cleared after completion.
     */
    private Call<JustResponse> mCreatePanicCall;
    private Call<PanicOptionsResponse> mPanicOptionsCall;
    private Call<PanicResponse> mActivePanicCall;
    private Call<JustResponse> mCancelPanicCall;
    private Call<GuardProfileResponse> mGuardProfileCall;

    private Call<PanicAlertsResponse> mPanicAlertsCall;

    /**
     * Request list of past-panic alerts by client id.
     *
     * @param clientId client's id.
     * @param page     current page.
     * @param request  request callback.
     */
    public void requestPanicAlerts(String clientId, int page, final Request<List<PanicAlert>> request) {
        // No earlier alerts call is cancelled here, so the field is simply replaced and
        // overlapping page requests can each reach their callback.
        mPanicAlertsCall = API.requestPanicAlerts(clientId, page);
        mPanicAlertsCall.enqueue(new Callback<PanicAlertsResponse>() {
            @Override
            public void onResponse(Call<PanicAlertsResponse> call, Response<PanicAlertsResponse> response) {
                // The first onFailure argument on this path is call.isCanceled(), whereas the
                // other methods pass false here.
                if (isSuccessful(response.body()))
                    request.onSuccess(response.body().getAlerts());
                else
                    request.onFailure(call.isCanceled(), true, getMessage(response.body()));
            }

            @Override
            public void onFailure(Call<PanicAlertsResponse> call, Throwable throwable) {
                // The second flag is false on transport failure, as in the other methods.
                request.onFailure(call.isCanceled(), false, throwable.getMessage());
            }
        });
    }

    /**
     * Request panic options based on client id.
     *
     * @param clientId client's id.
     * @param request  request callback.
     */
    public void requestPanicOptions(String clientId, final Request<List<PanicOption>> request) {
        // Cancelling the pending call makes Retrofit deliver it to its own onFailure with
        // isCanceled() true, so the caller of that older request sees a cancelled failure rather
        // than a stale result.
        cancelCall(mPanicOptionsCall);
        mPanicOptionsCall = API.requestPanicOptions(clientId);
        mPanicOptionsCall.enqueue(new Callback<PanicOptionsResponse>() {
            @Override
            public void onResponse(Call<PanicOptionsResponse> call, Response<PanicOptionsResponse> response) {
                if (isSuccessful(response.body()))
                    request.onSuccess(response.body().getOptions());
                else
                    request.onFailure(false, true, getMessage(response.body()));
            }

            @Override
            public void onFailure(Call<PanicOptionsResponse> call, Throwable throwable) {
                request.onFailure(call.isCanceled(), false, throwable.getMessage());
            }
        });
    }

    /**
     * Request fire a panic.
     *
     * @param clientId     client's id.
     * @param panicType    panic type.
     * @param latitude     client's latitude.
     * @param longitude    client's longitude
     * @param panicAddress client's address
     * @param request      request callback.
     */
    public void createPanic(String clientId, String panicType, double latitude, double longitude,
                            String panicAddress, final Request<String> request) {
        // A second create while one is pending cancels the first on the client side; if that
        // request had already reached the server, the server may still process it.
        cancelCall(mCreatePanicCall);
        mCreatePanicCall = API.createPanic(clientId, panicType, latitude, longitude, panicAddress);
        mCreatePanicCall.enqueue(new Callback<JustResponse>() {
            @Override
            public void onResponse(Call<JustResponse> call, Response<JustResponse> response) {
                // The message is taken before the check so the same server text goes to onSuccess
                // or onFailure; for a JustResponse the message is the only payload passed on.
                String msg = getMessage(response.body());
                if (isSuccessful(response.body()))
                    request.onSuccess(msg);
                else
                    request.onFailure(false, true, msg);
            }

            @Override
            public void onFailure(Call<JustResponse> call, Throwable throwable) {
                request.onFailure(call.isCanceled(), false, throwable.getMessage());
            }
        });
    }

    /**
     * Request active panic fired between a client and its guard.
     *
     * @param clientId client's id.
     * @param request  request callback.
     */
    public void requestActivePanic(String clientId, final Request<ActivePanicDetails> request) {
        cancelCall(mActivePanicCall);
        mActivePanicCall = API.requestActivePanic(clientId);
        mActivePanicCall.enqueue(new Callback<PanicResponse>() {
            @Override
            public void onResponse(Call<PanicResponse> call, Response<PanicResponse> response) {
                // Delivers only the details object taken from PanicResponse, not the wrapper.
                if (isSuccessful(response.body()))
                    request.onSuccess(response.body().getDetails());
                else
                    request.onFailure(false, true, getMessage(response.body()));
            }

            @Override
            public void onFailure(Call<PanicResponse> call, Throwable throwable) {
                request.onFailure(call.isCanceled(), false, throwable.getMessage());
            }
        });
    }

    /**
     * Request cancel a single active panic.
     *
     * @param userId   client's id.
     * @param panicId  panic's id.
     * @param request  request callback.
     */
    public void cancelPanic(String userId, String panicId, final Request<String> request) {
        // Only one cancel request is tracked, so starting another, even for a different panic id,
        // cancels the first.
        cancelCall(mCancelPanicCall);
        mCancelPanicCall = API.cancelPanic(userId, panicId);
        mCancelPanicCall.enqueue(new Callback<JustResponse>() {
            @Override
            public void onResponse(Call<JustResponse> call, Response<JustResponse> response) {
                String msg = getMessage(response.body());
                if (isSuccessful(response.body()))
                    request.onSuccess(msg);
                else
                    request.onFailure(false, true, msg);
            }

            @Override
            public void onFailure(Call<JustResponse> call, Throwable throwable) {
                request.onFailure(call.isCanceled(), false, throwable.getMessage());
            }
        });
    }

    /**
     * Request view guard profile.
     *
     * @param clientId client id.
     * @param guardId  guard id.
     * @param panicId  current guard panic id.
     * @param request  request callback.
     */
    public void requestGuardProfile(String clientId, String guardId, String panicId,
                                    final Request<GuardProfileResponse> request) {
        cancelCall(mGuardProfileCall);
        mGuardProfileCall = API.requestGuardProfile(clientId, guardId, panicId);
        mGuardProfileCall.enqueue(new Callback<GuardProfileResponse>() {
            @Override
            public void onResponse(Call<GuardProfileResponse> call, Response<GuardProfileResponse> response) {
                if (isSuccessful(response.body()))
                    request.onSuccess(response.body());
                else
                    request.onFailure(false, true, getMessage(response.body()));
            }

            @Override
            public void onFailure(Call<GuardProfileResponse> call, Throwable throwable) {
                request.onFailure(call.isCanceled(), false, throwable.getMessage());
            }
        });
    }

    /**
     * Lets a caller drop a pending guard profile request; its callback then gets onFailure with
     * the first flag true.
     */
    public void cancelGuardProfileRequest() {
        cancelCall(mGuardProfileCall);
    }
}
