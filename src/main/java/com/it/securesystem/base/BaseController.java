/*
 * Shared base for request controllers. It turns a parsed reply into a yes/no outcome and a message
 * that can be shown. Each response type gets an isSuccessful/getMessage pair: success means the
 * status string equals "1", and a null reply counts as failure with the message "Api Failure".
 * Helpers also wrap files and strings as multipart parts for uploads and cancel pending Retrofit
 * calls.
 */
package com.it.securesystem.base;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.it.securesystem.base.rest.JustResponse;
import com.it.securesystem.data.rest.accounts.models.LogoutResponse;
import com.it.securesystem.data.rest.accounts.models.MedicalHistoryResponse;
import com.it.securesystem.data.rest.accounts.models.OTPResponse;
import com.it.securesystem.data.rest.accounts.models.UserResponse;
import com.it.securesystem.data.rest.chat.models.ControlRoomInfoResponse;
import com.it.securesystem.data.rest.feeds.models.FeedsResponse;
import com.it.securesystem.data.rest.location.models.LocationSyncResponse;
import com.it.securesystem.data.rest.panic.models.GuardProfileResponse;
import com.it.securesystem.data.rest.panic.models.PanicAlertsResponse;
import com.it.securesystem.data.rest.panic.models.PanicOptionsResponse;
import com.it.securesystem.data.rest.panic.models.PanicResponse;
import com.it.securesystem.data.rest.transactions.models.SubscriptionDetailsResponse;
import com.it.securesystem.data.rest.transactions.models.TransactionsResponse;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;

public abstract class BaseController {

    /**
     * The only status value treated as success; it is compared as a string, so "1" passes and "0",
     * "true" or " 1" do not.
     */
    protected final static String SUCCESS = "1";

    /**
     * One Gson instance, created per controller and available to subclasses.
     */
    protected final Gson mGson = new Gson();

    protected final void cancelCall(@Nullable Call call) {
        // Null is allowed, so a subclass can cancel a call that was never started.
        if (call != null)
            call.cancel();
    }

    protected final MultipartBody.Part getPart(@Nullable File file, @NonNull String key) {
        // A null file gives a null part, so an optional upload can be passed as is.
        if (file == null)
            return null;
        RequestBody requestBody = RequestBody.create(MediaType.parse("image/*"), file);
        return MultipartBody.Part.createFormData(key, file.getName(), requestBody);
    }

    protected final RequestBody getPart(@Nullable String val) {
        if (val == null)
            return null;
        // Wraps the value as text/plain, so a string field travels as its own multipart section
        // beside file parts; null gives null.
        return RequestBody.create(MediaType.parse("text/plain"), val);
    }

    /**
     * UserResponse related functions
     */
    protected final boolean isSuccessful(@Nullable UserResponse response) {
        // Null reply or any status other than "1" gives false. Example: status "1" gives true, and
        // status "0" gives false.
        return response != null && response.getSuccess().equals(SUCCESS);
    }

    protected final String getMessage(@Nullable UserResponse response) {
        // A null reply means no body was parsed, so a fixed "Api Failure" text stands in for the
        // server message.
        return response != null ? response.getMsg() : "Api Failure";
    }

    /**
     * OTP Response related functions
     */

    protected final boolean isSuccessful(@Nullable OTPResponse response) {
        // Same "1" rule, applied to OTP replies.
        return response != null && response.getSuccess().equals(SUCCESS);
    }

    protected final String getMessage(@Nullable OTPResponse response) {
        return response != null ? response.getMsg() : "Api Failure";
    }

    /**
     * Just Response related functions
     */
    protected final boolean isSuccessful(@Nullable JustResponse response) {
        // JustResponse passes status through StringUtils.nonNull before this comparison.
        return response != null && response.getSuccess().equals(SUCCESS);
    }

    protected final String getMessage(@Nullable JustResponse response) {
        return response != null ? response.getMsg() : "Api Failure";
    }

    /**
     * Medical History Response related functions
     */
    protected final boolean isSuccessful(@Nullable MedicalHistoryResponse response) {
        // Same rule for medical history replies.
        return response != null && response.getSuccess().equals(SUCCESS);
    }

    protected final String getMessage(@Nullable MedicalHistoryResponse response) {
        return response != null ? response.getMsg() : "Api Failure";
    }

    /**
     * LogoutResponse Response related functions
     */

    protected final boolean isSuccessful(@Nullable LogoutResponse response) {
        // Logout replies follow the same "1" rule.
        return response != null && response.getSuccess().equals(SUCCESS);
    }

    protected final String getMessage(@Nullable LogoutResponse response) {
        return response != null ? response.getMsg() : "Api Failure";
    }


    /**
     * ControlRoomInfoResponse related functions
     */
    protected final boolean isSuccessful(@Nullable ControlRoomInfoResponse response) {
        // Control room info uses the same status check.
        return response != null && response.getSuccess().equals(SUCCESS);
    }

    protected final String getMessage(@Nullable ControlRoomInfoResponse response) {
        return response != null ? response.getMsg() : "Api Failure";
    }


    /**
     * FeedsResponse related functions
     */
    protected final boolean isSuccessful(@Nullable FeedsResponse response) {
        // Feed replies use the same status check.
        return response != null && response.getSuccess().equals(SUCCESS);
    }

    protected final String getMessage(@Nullable FeedsResponse response) {
        return response != null ? response.getMsg() : "Api Failure";
    }

    /**
     * LocationSyncResponse related functions
     */

    protected final boolean isSuccessful(@Nullable LocationSyncResponse response) {
        // Location sync replies count as successful only with status "1".
        return response != null && response.getSuccess().equals(SUCCESS);
    }

    protected final String getMessage(@Nullable LocationSyncResponse response) {
        return response != null ? response.getMsg() : "Api Failure";
    }

    /**
     * PanicAlertsResponse related functions
     */

    protected final boolean isSuccessful(@Nullable PanicAlertsResponse response) {
        // Same check for the panic alerts list.
        return response != null && response.getSuccess().equals(SUCCESS);
    }

    protected final String getMessage(@Nullable PanicAlertsResponse response) {
        return response != null ? response.getMsg() : "Api Failure";
    }

    /**
     * PanicOptionsResponse related functions
     */
    protected final boolean isSuccessful(@Nullable PanicOptionsResponse response) {
        // Same check for panic option lists.
        return response != null && response.getSuccess().equals(SUCCESS);
    }

    protected final String getMessage(@Nullable PanicOptionsResponse response) {
        return response != null ? response.getMsg() : "Api Failure";
    }

    /**
     * PanicResponse related functions
     */
    protected final boolean isSuccessful(@Nullable PanicResponse response) {
        // Same check for the reply to a raised panic.
        return response != null && response.getSuccess().equals(SUCCESS);
    }

    protected final String getMessage(@Nullable PanicResponse response) {
        return response != null ? response.getMsg() : "Api Failure";
    }

    /**
     * GuardProfileResponse related functions
     */
    protected final boolean isSuccessful(@Nullable GuardProfileResponse response) {
        // Same check for guard profile replies.
        return response != null && response.getSuccess().equals(SUCCESS);
    }

    protected final String getMessage(@Nullable GuardProfileResponse response) {
        return response != null ? response.getMsg() : "Api Failure";
    }


    /**
     * TransactionsResponse related functions
     */

    protected final boolean isSuccessful(@Nullable TransactionsResponse response) {
        // Transaction list replies follow the same rule.
        return response != null && response.getSuccess().equals(SUCCESS);
    }

    protected final String getMessage(@Nullable TransactionsResponse response) {
        return response != null ? response.getMsg() : "Api Failure";
    }


    /**
     * SubscriptionDetailsResponse related functions
     */

    protected final boolean isSuccessful(@Nullable SubscriptionDetailsResponse response) {
        // Subscription details use the same status check.
        return response != null && response.getSuccess().equals(SUCCESS);
    }

    protected final String getMessage(@Nullable SubscriptionDetailsResponse response) {
        return response != null ? response.getMsg() : "Api Failure";
    }


    /**
     * Falls back to a generic message when none is given
     */

    protected final String getMessage(@Nullable String msg) {
        // Example: null gives "Api Failure", while an empty string is returned unchanged.
        return msg == null ? "Api Failure" : msg;
    }

}
