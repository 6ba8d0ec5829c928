/*
 * Declares the Retrofit endpoints for chat: three multipart uploads that post one file to the same
 * attachment path, and one GET for control-room details. The uploads differ only in the name of
 * the second form part, which marks the file as belonging to a control-room, guard or panic chat.
 */
package com.it.securesystem.data.rest.chat;

import com.it.securesystem.base.rest.JustResponse;
import com.it.securesystem.data.rest.chat.models.ControlRoomInfoResponse;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

interface ChatApi {

    @Multipart
    @POST("chat/send_attachment?company_id=5")
    Call<JustResponse> uploadControlRoomChatAttachment(
            @Part("client_id") RequestBody clientId,
            @Part("control_room_user_id") RequestBody controlRoomId,
            @Part MultipartBody.Part attachment
    );

    @Multipart
    @POST("chat/send_attachment?company_id=5")
    Call<JustResponse> uploadGuardChatAttachment(
            @Part("client_id") RequestBody clientId,
            @Part("guard_id") RequestBody guardId,
            @Part MultipartBody.Part attachment
    );

    @Multipart
    @POST("chat/send_attachment?company_id=5")
    Call<JustResponse> uploadPanicChatAttachment(
            @Part("client_id") RequestBody clientId,
            @Part("panic_id") RequestBody panicId,
            @Part MultipartBody.Part attachment
    );

    @GET("common/get_controlroom_info?company_id=5")
    Call<ControlRoomInfoResponse> requestControlRoomInfo();
}
