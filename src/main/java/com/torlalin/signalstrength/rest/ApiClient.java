/*
 * Lazily builds one shared Retrofit instance with 60-second connect and read timeouts and Gson
 * conversion of bodies.
 */
package com.torlalin.signalstrength.rest;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    public static final String BASE_URL = "https://signaltest.operator.example";
    private static Retrofit retrofit = null;


    public static Retrofit getClient() {
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS).build();

        // Only the first call builds Retrofit, so the base URL property is read once and later
        // calls return the cached instance with its original client.
        if (retrofit==null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("signalstrength.base_url", BASE_URL))
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
