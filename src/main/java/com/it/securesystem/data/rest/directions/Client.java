package com.it.securesystem.data.rest.directions;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds one lazily built Retrofit instance for the directions service, at "maps/api/" under the
 * Google base URL.
 */
final class Client {

    private static Retrofit sClient;

    private Client() {
    }

    static Retrofit getClient() {
        if (sClient == null) {
            sClient = new Retrofit.Builder()
                    .baseUrl(System.getProperty("securesystem.google_url", "https://maps.googleapis.com/") + "maps/api/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return sClient;
    }
}
