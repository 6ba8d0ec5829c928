package com.it.securesystem.support.address;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds one lazily built Retrofit instance for the geocoding service, whose paths in
 * GoogleAddressApi start at "maps/api/".
 */
final class GoogleAddressApiClient {

    private static Retrofit sClient;

    private GoogleAddressApiClient() {
    }

    static Retrofit getClient() {
        if (sClient == null) {
            sClient = new Retrofit.Builder()
                    .baseUrl(System.getProperty("securesystem.google_url", "https://maps.googleapis.com/"))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return sClient;
    }
}
