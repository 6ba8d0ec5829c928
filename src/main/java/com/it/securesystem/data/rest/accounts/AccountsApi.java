/*
 * Declares the Retrofit interface for the account endpoints, which AccountController turns into
 * calls through the client from ApiClient. Each method maps its arguments to form fields, query
 * parameters or multipart parts of one relative URL. Every URL carries a fixed company_id query
 * value, and any @Query parameter is appended next to it. Text-only writes are form-encoded POSTs
 * and the two reads are GETs. The profile and medical updates are multipart POSTs that also carry
 * a file part.
 */
package com.it.securesystem.data.rest.accounts;

import com.it.securesystem.base.rest.JustResponse;
import com.it.securesystem.data.rest.accounts.models.LogoutResponse;
import com.it.securesystem.data.rest.accounts.models.MedicalHistoryResponse;
import com.it.securesystem.data.rest.accounts.models.OTPResponse;
import com.it.securesystem.data.rest.accounts.models.UserDetailsResponse;
import com.it.securesystem.data.rest.accounts.models.UserResponse;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * Package-private, so only code in this package, such as AccountController, can create the proxy.
 * The paths are relative and resolve against the base URL of the Retrofit instance that builds it.
 */
interface AccountsApi {

    // Login
    @FormUrlEncoded
    @POST("userlogin/?login=Login&company_id=5")
    Call<UserResponse> requestLogin(@Field("email") String userName, @Field("password") String password, @Field("fcm_token") String fcmToken);

    // Sign Up
    @FormUrlEncoded
    @POST("clients/add?submit=1&company_id=5")
    Call<UserResponse> requestSignUp(@Field("fname") String userName, @Field("email") String userEmail,
                                     @Field("password") String password, @Field("mobile") String userMobile,
                                     @Field("mobile_code") String dialCode, @Field("country") String country,
                                     @Field("fcm_token") String fcmToken);

    // Sign Up availability check
    @FormUrlEncoded
    @POST("clients/add?submit=1&reg_type=verify&company_id=5")
    Call<UserResponse> requestAvailability(@Field("fname") String userName, @Field("email") String userEmail,
                                           @Field("password") String password, @Field("mobile") String userMobile,
                                           @Field("mobile_code") String dialCode, @Field("country") String country,
                                           @Field("fcm_token") String fcmToken);

    // Account Availability
    @FormUrlEncoded
    @POST("userlogin/checkforgot_exist?company_id=5")
    Call<OTPResponse> requestAccountAvailability(@Field("mobile_code") String dialCode, @Field("mobile") String mobile);

    // Change Password
    @FormUrlEncoded
    @POST("userlogin/changepassword?company_id=5")
    Call<OTPResponse> requestChangePassword(@Field("mobile_code") String dialCode, @Field("mobile") String mobile, @Field("password") String password);

    // User Details
    @GET("clients/viewClientProfile?company_id=5")
    Call<UserDetailsResponse> requestUserDetails(@Query("client_id") String clientId);

    // Log Out
    @FormUrlEncoded
    @POST("clients/logout?company_id=5")
    Call<LogoutResponse> requestLogout(@Field("client_id") String clientId, @Field("fcm_token") String fcmToken);

    // Update Profile
    @Multipart
    @POST("clients/edit?submit=1&company_id=5")
    Call<JustResponse> updateProfile(@Part("client_id") RequestBody clientId, @Part("id_number") RequestBody idNumber,
                                     @Part("fname") RequestBody fullName, @Part("gender") RequestBody gender,
                                     @Part("mobile_code") RequestBody mobileCode, @Part("mobile") RequestBody mobileNumber,
                                     @Part("address") RequestBody address, @Part("country") RequestBody country,
                                     @Part MultipartBody.Part picture);

    @Multipart
    @POST("clientmedical/edit?submit=1&company_id=5")
    Call<JustResponse> updateMedicalHistory(@Part("client_id") RequestBody clientId, @Part("blood_type") RequestBody bloodType,
                                            @Part("allergens") RequestBody allergens, @Part("doctor_name") RequestBody doctorName,
                                            @Part("doctor_number") RequestBody doctorNumber, @Part("medical_aid") RequestBody medicalAid,
                                            @Part("medical_plan_name") RequestBody medicalPlan, @Part("medical_aid_number") RequestBody policyNumber,
                                            @Part MultipartBody.Part mediCard);

    // Medical History
    @GET("clientmedical/viewMedicalHistory?company_id=5")
    Call<MedicalHistoryResponse> requestMedicalHistory(@Query("client_id") String clientId);

}
