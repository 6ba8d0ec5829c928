/*
 * Fetches a page of feeds asynchronously and reports to the given Request: the feed list on
 * success, otherwise a failure with a message. Each new request first cancels the call this
 * instance still holds.
 */
package com.it.securesystem.data.rest.feeds;

import com.it.securesystem.base.BaseController;
import com.it.securesystem.base.rest.Request;
import com.it.securesystem.data.rest.ApiClient;
import com.it.securesystem.data.rest.feeds.models.Feed;
import com.it.securesystem.data.rest.feeds.models.FeedsResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * @purpose This class requests feeds from the server
 */
public class FeedsController extends BaseController {
    private static final FeedsApi API = ApiClient.getGsonClient().create(FeedsApi.class);

    private Call<FeedsResponse> mFeedsCall;

    public void requestFeeds(String clientId, int page, final Request<List<Feed>> request) {
        cancelCall(mFeedsCall);
        this.mFeedsCall = API.requestFeeds(clientId, page);
        this.mFeedsCall.enqueue(new Callback<FeedsResponse>() {
            @Override
            public void onResponse(Call<FeedsResponse> call, Response<FeedsResponse> response) {
                if (isSuccessful(response.body())) {
                    request.onSuccess(response.body().getFeeds());
                } else {
                    // Passes (false, true) for a reply that fails isSuccessful, while transport
                    // errors pass (isCanceled, false), so the second flag separates a rejected
                    // reply from a failed call.
                    request.onFailure(false, true, getMessage(response.body()));
                }
            }

            @Override
            public void onFailure(Call<FeedsResponse> call, Throwable t) {
                // A call canceled by a later requestFeeds also lands here, with isCanceled true.
                request.onFailure(call.isCanceled(), false, t.getMessage());
            }
        });
    }
}
