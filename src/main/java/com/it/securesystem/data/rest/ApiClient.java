/*
 * Provides two lazily built Retrofit instances on API_URLS.BASE_URL. One converts bodies through
 * Gson, and the other uses the scalars converter for plain strings and primitives. Both get their
 * HTTP client from addLogger.
 */
package com.it.securesystem.data.rest;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public final class ApiClient {

    private static Retrofit sGsonClient;
    private static Retrofit sScalarsClient;

    private ApiClient() {
    }

    public static Retrofit getGsonClient() {

        // The instance is built on the first call only; later calls return the cached one.
        if (sGsonClient == null) {

            Retrofit.Builder builder = new Retrofit.Builder()
                    .baseUrl(API_URLS.BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create());
            addLogger(builder);
            sGsonClient = builder.build();
        }
        return sGsonClient;
    }

    public static Retrofit getScalarsClient() {

        if (sScalarsClient == null) {

            Retrofit.Builder builder = new Retrofit.Builder()
                    .baseUrl(API_URLS.BASE_URL)
                    .addConverterFactory(ScalarsConverterFactory.create());
            addLogger(builder);
            sScalarsClient = builder.build();
        }
        return sScalarsClient;
    }

    private static void addLogger(Retrofit.Builder builder) {
        // Each call builds its own OkHttpClient, so the two Retrofit instances share no connection
        // pool. BASIC logs only request and response lines, without headers or bodies.
        HttpLoggingInterceptor logger = new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC);
        builder.client(new OkHttpClient.Builder().addInterceptor(logger).build());
    }
}
