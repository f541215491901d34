/*
 * Gson fills the two fields from the JSON keys attempts and app_version_code, and the getters
 * expose them; nothing in this class sets them.
 */
package com.torlalin.signalstrength.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Attempts {

    @SerializedName("attempts")
    @Expose
    private int attempts;
    @SerializedName("app_version_code")
    @Expose
    private int appVersionCode;

    public int getAttempts() {
        return attempts;
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }
}
