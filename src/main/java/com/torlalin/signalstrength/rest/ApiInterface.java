/*
 * Declares two Retrofit endpoints; Gson turns the POST's map into a JSON object body and each
 * response into the returned model.
 */
package com.torlalin.signalstrength.rest;

import com.torlalin.signalstrength.model.Attempts;
import com.torlalin.signalstrength.model.SignalStrength;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface ApiInterface {
    //API for Signal Strength
    @POST("/single_extract/")
    Call<SignalStrength> getSignalStrengthDetails(@Body HashMap<String, String> hashMap);

    @GET("/attempts/")
    Call<Attempts> getTryAttempts();
}
