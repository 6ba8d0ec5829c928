/*
 * Sends chat attachments and fetches control-room details by wrapping the ChatApi calls and
 * turning each Retrofit reply into a call on the caller's Request. The three upload methods build
 * their parts with getPart and share one callback routine, so they handle results identically.
 * Only the control-room call is kept in a field, letting a new request or
 * cancelControlRoomRequestCall stop the one in flight; upload calls are not stored and cannot be
 * cancelled here.
 */
package com.it.securesystem.data.rest.chat;

import com.it.securesystem.base.BaseController;
import com.it.securesystem.base.rest.JustResponse;
import com.it.securesystem.base.rest.Request;
import com.it.securesystem.data.rest.ApiClient;
import com.it.securesystem.data.rest.chat.models.ControlRoomInfoResponse;
import com.it.securesystem.data.rest.location.models.ControlRoomInfo;

import java.io.File;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class ChatController extends BaseController {

    /**
     * Created once for the class from the Gson client, so every controller instance shares one
     * Retrofit service.
     */
    private static final ChatApi API = ApiClient.getGsonClient().create(ChatApi.class);

    private Call<ControlRoomInfoResponse> mControlRoomInfoCall;

    /**
     * Enqueues the call asynchronously. A body that isSuccessful rejects reports failure with
     * cancelled false, the second flag true and the server's message; a transport error reports
     * whether the call was cancelled, the second flag false and the exception text.
     */
    private void uploadChatAttachment(Call<JustResponse> call, final Request<Void> request) {
        call.enqueue(new Callback<JustResponse>() {
            @Override
            public void onResponse(Call<JustResponse> call, Response<JustResponse> response) {
                if (isSuccessful(response.body())) {
                    request.onSuccess(null);
                } else {
                    request.onFailure(false, true, getMessage(response.body()));
                }
            }

            @Override
            public void onFailure(Call<JustResponse> call, Throwable throwable) {
                request.onFailure(call.isCanceled(), false, throwable.getMessage());
            }
        });
    }

    public void uploadControlChatRoomAttachment(
            String clientId,
            String controlRoomId,
            File file,
            Request<Void> request) {
        // The file goes under the form name "attachment", and both IDs become plain parts via
        // getPart.
        uploadChatAttachment(
                API.uploadControlRoomChatAttachment(
                        getPart(clientId),
                        getPart(controlRoomId),
                        getPart(file, "attachment")
                )
                , request
        );
    }

    public void uploadGuardChatAttachment(
            String clientId,
            String guardId,
            File file,
            Request<Void> request) {
        uploadChatAttachment(
                API.uploadGuardChatAttachment(
                        getPart(clientId),
                        getPart(guardId),
                        getPart(file, "attachment")
                )
                , request
        );
    }

    public void uploadPanicChatAttachment(
            String clientId,
            String panicId,
            File file,
            Request<Void> request) {
        uploadChatAttachment(
                API.uploadPanicChatAttachment(
                        getPart(clientId),
                        getPart(panicId),
                        getPart(file, "attachment")
                )
                , request
        );
    }

    public void requestControlRoomInfo(final Request<ControlRoomInfo> request) {
        // Cancelling first lets a repeated request supersede the earlier one; the superseded call
        // ends in onFailure with isCanceled true, which callers can use to ignore it.
        cancelCall(mControlRoomInfoCall);

        mControlRoomInfoCall = API.requestControlRoomInfo();
        mControlRoomInfoCall.enqueue(new Callback<ControlRoomInfoResponse>() {
            @Override
            public void onResponse(Call<ControlRoomInfoResponse> call, Response<ControlRoomInfoResponse> response) {
                if (isSuccessful(response.body())) {
                    request.onSuccess(response.body().getInfo());
                } else {
                    request.onFailure(false, true, getMessage(response.body()));
                }
            }

            @Override
            public void onFailure(Call<ControlRoomInfoResponse> call, Throwable throwable) {
                request.onFailure(call.isCanceled(), true, throwable.getMessage());
            }
        });
    }

    public void cancelControlRoomRequestCall() {
        cancelCall(mControlRoomInfoCall);
    }
}
