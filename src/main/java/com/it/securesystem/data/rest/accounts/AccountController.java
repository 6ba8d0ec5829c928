/*
 * Wraps each account endpoint of AccountsApi in a method that starts an asynchronous Retrofit call
 * and reports the outcome through a Request callback. Each request method first passes its
 * previous call of the same kind to cancelCall, stores the new call in a field, and then enqueues
 * it. These fields are the controller's only state, so one call per field is tracked at a time,
 * and the sign-up and availability checks share a single field. A body that passes isSuccessful
 * goes to onSuccess, either whole or as its message text. Other bodies and transport failures go
 * to onFailure with two flags and a message. The cancel methods at the end hand a stored call to
 * cancelCall.
 */
package com.it.securesystem.data.rest.accounts;

import com.it.securesystem.base.BaseController;
import com.it.securesystem.base.rest.JustResponse;
import com.it.securesystem.base.rest.Request;
import com.it.securesystem.data.common.LocaleData;
import com.it.securesystem.data.rest.ApiClient;
import com.it.securesystem.data.rest.accounts.models.LogoutResponse;
import com.it.securesystem.data.rest.accounts.models.MedicalHistoryResponse;
import com.it.securesystem.data.rest.accounts.models.OTPResponse;
import com.it.securesystem.data.rest.accounts.models.UserDetailsResponse;
import com.it.securesystem.data.rest.accounts.models.UserResponse;

import java.io.File;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountController extends BaseController {

    /**
     * Created once when the class loads and shared by every AccountController instance, so
     * instances differ only in the calls held in the fields below.
     */
    private static final AccountsApi API = ApiClient.getGsonClient().create(AccountsApi.class);

    /**
     * Each field holds the latest call of its kind so a newer request or a cancel method can reach
     * it. mSignUpCall is written by both requestSignUp and requestAvailability, so starting either
     * one replaces the other's stored call.
     */
    private Call<OTPResponse> mChangePasswordCall;
    private Call<UserResponse> mLoginCall;
    private Call<LogoutResponse> mLogoutCall;
    private Call<MedicalHistoryResponse> mMedicalHistoryCall;
    private Call<OTPResponse> mOTPCall;
    private Call<UserResponse> mSignUpCall;
    private Call<JustResponse> mUpdateMedicalHistoryCall;
    private Call<JustResponse> mUpdateProfileCall;
    private Call<UserDetailsResponse> mUserDetailsCall;

    /**
     * Posts the credentials and the FCM token as form fields, and passes the whole UserResponse to
     * onSuccess when its body is accepted.
     */
    public void requestLogin(String userName, String password, String fcmToken, Request<UserResponse> request) {

        // The earlier login call is handed to cancelCall before the field is overwritten, because
        // after the assignment that call is no longer reachable from this object.
        cancelCall(mLoginCall);

        mLoginCall = API.requestLogin(userName, password, fcmToken);
        mLoginCall.enqueue(new Callback<UserResponse>() {

            @Override
            public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {

                if (isSuccessful(response.body())) {
                    request.onSuccess(response.body());
                } else {
                    // A response did arrive here, so the first flag is false and the second is
                    // true. The server answered, but its body failed isSuccessful, and getMessage
                    // supplies the text for the caller.
                    request.onFailure(false, true, getMessage(response.body()));
                }
            }

            @Override
            public void onFailure(Call<UserResponse> call, Throwable throwable) {
                // Retrofit calls onFailure for network or processing errors and also when a call
                // is cancelled. call.isCanceled() lets the caller tell a cancelled call from a
                // real error, and the second flag, false, marks that no server body was handled.
                request.onFailure(call.isCanceled(), false, throwable.getMessage());
            }
        });
    }

    /**
     * Splits localeData into its dial code and country name for the form. A null localeData throws
     * when getDialCode is called, before any call is created.
     */
    public void requestSignUp(String userName, String userEmail, String password, String userMobile, LocaleData localeData, String fcmToken, Request<UserResponse> request) {
        cancelCall(mSignUpCall);

        mSignUpCall = API.requestSignUp(userName, userEmail, password, userMobile, localeData.getDialCode(), localeData.getCountryName(), fcmToken);
        mSignUpCall.enqueue(new Callback<UserResponse>() {

            @Override
            public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {

                if (isSuccessful(response.body())) {
                    request.onSuccess(response.body());
                } else {
                    request.onFailure(false, true, getMessage(response.body()));
                }
            }

            @Override
            public void onFailure(Call<UserResponse> call, Throwable throwable) {
                request.onFailure(call.isCanceled(), false, throwable.getMessage());
            }
        });
    }

    /**
     * Sends exactly the same fields as requestSignUp, but to the verify variant of the sign-up
     * endpoint, and reports through the same UserResponse path.
     */
    public void requestAvailability(String userName, String userEmail, String password, String userMobile, LocaleData localeData, String fcmToken, Request<UserResponse> request) {
        // Shares mSignUpCall with requestSignUp, so a pending sign-up is handed to cancelCall when
        // an availability check starts, and the reverse.
        cancelCall(mSignUpCall);

        mSignUpCall = API.requestAvailability(userName, userEmail, password, userMobile, localeData.getDialCode(), localeData.getCountryName(), fcmToken);
        mSignUpCall.enqueue(new Callback<UserResponse>() {

            @Override
            public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {

                if (isSuccessful(response.body())) {
                    request.onSuccess(response.body());
                } else {
                    request.onFailure(false, true, getMessage(response.body()));
                }
            }

            @Override
            public void onFailure(Call<UserResponse> call, Throwable throwable) {
                request.onFailure(call.isCanceled(), false, throwable.getMessage());
            }
        });
    }

    /**
     * Reports only the server's message string, never the OTPResponse itself, on both success and
     * failure.
     */
    public void requestAccountAvailability(String dialCode, String mobile, Request<String> request) {
        cancelCall(mOTPCall);

        mOTPCall = API.requestAccountAvailability(dialCode, mobile);
        mOTPCall.enqueue(new Callback<OTPResponse>() {

            @Override
            public void onResponse(Call<OTPResponse> call, Response<OTPResponse> response) {
                // Read once before branching, so both outcomes carry the same text from the body.
                String message = getMessage(response.body());

                if (isSuccessful(response.body())) {
                    request.onSuccess(message);
                } else {
                    request.onFailure(false, true, message);
                }
            }

            @Override
            public void onFailure(Call<OTPResponse> call, Throwable throwable) {
                request.onFailure(call.isCanceled(), false, throwable.getMessage());
            }
        });
    }

    /**
     * Uses its own field, separate from mOTPCall even though both return OTPResponse, so an
     * account check and a password change can be pending at the same time.
     */
    public void requestChangePassword(String dialCode, String mobile, String password, Request<String> request) {
        cancelCall(mChangePasswordCall);

        mChangePasswordCall = API.requestChangePassword(dialCode, mobile, password);
        mChangePasswordCall.enqueue(new Callback<OTPResponse>() {

            @Override
            public void onResponse(Call<OTPResponse> call, Response<OTPResponse> response) {
                String message = getMessage(response.body());

                if (isSuccessful(response.body())) {
                    request.onSuccess(message);
                } else {
                    request.onFailure(false, true, message);
                }
            }

            @Override
            public void onFailure(Call<OTPResponse> call, Throwable throwable) {
                request.onFailure(call.isCanceled(), false, throwable.getMessage());
            }
        });
    }

    /**
     * Sends clientId as a GET query parameter and passes the whole UserDetailsResponse to
     * onSuccess.
     */
    public void requestUserDetails(String clientId, Request<UserDetailsResponse> request) {

        cancelCall(mUserDetailsCall);

        mUserDetailsCall = API.requestUserDetails(clientId);
        mUserDetailsCall.enqueue(new Callback<UserDetailsResponse>() {

            @Override
            public void onResponse(Call<UserDetailsResponse> call, Response<UserDetailsResponse> response) {

                if (isSuccessful(response.body())) {
                    request.onSuccess(response.body());
                } else {
                    request.onFailure(false, true, getMessage(response.body()));
                }
            }

            @Override
            public void onFailure(Call<UserDetailsResponse> call, Throwable throwable) {
                request.onFailure(call.isCanceled(), false, throwable.getMessage());
            }
        });
    }

    /**
     * Sends the client id and the FCM token. On success it yields only the message text, in the
     * same way as the OTP methods but through LogoutResponse.
     */
    public void requestLogout(String clientId, String fcmToken, Request<String> request) {

        cancelCall(mLogoutCall);

        mLogoutCall = API.requestLogout(clientId, fcmToken);
        mLogoutCall.enqueue(new Callback<LogoutResponse>() {

            @Override
            public void onResponse(Call<LogoutResponse> call, Response<LogoutResponse> response) {

                if (isSuccessful(response.body())) {
                    request.onSuccess(getMessage(response.body()));
                } else {
                    request.onFailure(false, true, getMessage(response.body()));
                }
            }

            @Override
            public void onFailure(Call<LogoutResponse> call, Throwable throwable) {
                request.onFailure(call.isCanceled(), false, throwable.getMessage());
            }
        });
    }

    /**
     * Each text value is wrapped by getPart(String) and the picture by getPart(File, name).
     * Arguments must stay in the order of AccountsApi.updateProfile, because they are positional
     * and all but the picture share the RequestBody type, so a swap still compiles.
     */
    public void updateProfile(String clientId, String idNumber, String fullName, String gender, String mobileCode, String mobileNumber, String address, String country, File coverPicture, Request<String> request) {

        cancelCall(mUpdateProfileCall);

        mUpdateProfileCall = API.updateProfile(getPart(clientId), getPart(idNumber), getPart(fullName), getPart(gender), getPart(mobileCode), getPart(mobileNumber), getPart(address), getPart(country), getPart(coverPicture, "cov_picture"));
        mUpdateProfileCall.enqueue(new Callback<JustResponse>() {

            @Override
            public void onResponse(Call<JustResponse> call, Response<JustResponse> response) {

                if (isSuccessful(response.body())) {
                    // Success text comes from getMsg on the already accepted body, while failure
                    // text goes through getMessage.
                    request.onSuccess(response.body().getMsg());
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

    /**
     * Fetches the medical record for clientId as a GET query parameter and passes the whole
     * MedicalHistoryResponse to onSuccess.
     */
    public void requestMedicalHistory(String clientId, Request<MedicalHistoryResponse> request) {

        cancelCall(mMedicalHistoryCall);

        mMedicalHistoryCall = API.requestMedicalHistory(clientId);
        mMedicalHistoryCall.enqueue(new Callback<MedicalHistoryResponse>() {

            @Override
            public void onResponse(Call<MedicalHistoryResponse> call, Response<MedicalHistoryResponse> response) {

                if (isSuccessful(response.body())) {
                    request.onSuccess(response.body());
                } else {
                    request.onFailure(false, true, getMessage(response.body()));
                }
            }

            @Override
            public void onFailure(Call<MedicalHistoryResponse> call, Throwable throwable) {
                request.onFailure(call.isCanceled(), false, throwable.getMessage());
            }
        });
    }

    /**
     * Follows the same multipart pattern as updateProfile, sending the card image under the name
     * medical_aid_card_front. medicalAidName, medicalAidPlanName and medicalAidNumber map to the
     * medical_aid, medical_plan_name and medical_aid_number parts.
     */
    public void updateMedicalHistory(String clientId, String bloodType, String allergens, String doctorName, String doctorNumber,
                                     String medicalAidName, String medicalAidPlanName, String medicalAidNumber, File medicalAidCard, Request<String> request) {

        cancelCall(mUpdateMedicalHistoryCall);

        mUpdateMedicalHistoryCall = API.updateMedicalHistory(getPart(clientId), getPart(bloodType), getPart(allergens),
                getPart(doctorName), getPart(doctorNumber), getPart(medicalAidName), getPart(medicalAidPlanName),
                getPart(medicalAidNumber), getPart(medicalAidCard, "medical_aid_card_front"));
        mUpdateMedicalHistoryCall.enqueue(new Callback<JustResponse>() {

            @Override
            public void onResponse(Call<JustResponse> call, Response<JustResponse> response) {
                String message = getMessage(response.body());

                if (isSuccessful(response.body())) {
                    request.onSuccess(message);
                } else {
                    request.onFailure(false, true, message);
                }
            }

            @Override
            public void onFailure(Call<JustResponse> call, Throwable throwable) {
                request.onFailure(call.isCanceled(), false, throwable.getMessage());
            }
        });
    }

    /**
     * Only these five calls can be cancelled from outside. The login, sign-up, availability,
     * logout and medical-update calls are reached only by the next request of their own kind.
     */
    public void cancelChangePasswordRequest() {
        cancelCall(mChangePasswordCall);
    }

    public void cancelOTPRequest() {
        cancelCall(mOTPCall);
    }

    public void cancelUserDetailsRequest() {
        cancelCall(mUserDetailsCall);
    }

    public void cancelUpdateProfileRequest() {
        cancelCall(mUpdateProfileCall);
    }

    public void cancelMedicalHistoryRequest() {
        cancelCall(mMedicalHistoryCall);
    }
}
