/*
 * Holds one signal-strength result as Gson maps it from a JSON response: each field is filled from
 * the JSON key named in its annotation, and the getters and setters only read or replace those
 * values. Identifiers and the nine t1–t3 CNR, BER and MER readings stay strings as received, with
 * no parsing or range checks, and status is the only non-string field. Any key absent from the
 * response leaves its field null.
 */
package com.torlalin.signalstrength.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SignalStrength {

    /**
     * Gson matches these keys exactly, so the snake_case names here must follow the server's JSON,
     * not the Java field names.
     */
    @SerializedName("subscriber_id")
    @Expose
    private String subscriberId;
    @SerializedName("card_id")
    @Expose
    private String cardId;
    @SerializedName("signal_type")
    @Expose
    private String signalType;
    @SerializedName("channel_number")
    @Expose
    private String channelNumber;

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getChannelNumber() {
        return channelNumber;
    }

    public void setChannelNumber(String channelNumber) {
        this.channelNumber = channelNumber;
    }

    public String getSignalType() {
        return signalType;
    }

    public void setSignalType(String signalType) {
        this.signalType = signalType;
    }

    /**
     * These keys contain a space, so they can only be mapped through this annotation; renaming the
     * field keeps the key, but editing this string changes it.
     */
    @SerializedName("t1 CNR")
    @Expose
    private String t1CNR;
    @SerializedName("t2 CNR")
    @Expose
    private String t2CNR;
    @SerializedName("t3 CNR")
    @Expose
    private String t3CNR;
    @SerializedName("t1 BER")
    @Expose
    private String t1BER;
    @SerializedName("t2 BER")
    @Expose
    private String t2BER;
    @SerializedName("t3 BER")
    @Expose
    private String t3BER;
    @SerializedName("t1 MER")
    @Expose
    private String t1MER;
    @SerializedName("t2 MER")
    @Expose
    private String t2MER;
    @SerializedName("t3 MER")
    @Expose
    private String t3MER;
    @SerializedName("message")
    @Expose
    private String message;
    /**
     * Boxed rather than primitive, so a response without a status key yields null instead of
     * false, and callers that unbox it must check for null first.
     */
    @SerializedName("status")
    @Expose
    private Boolean status;
    @SerializedName("link")
    @Expose
    private String link;

    /**
     * Each getter returns the raw string from the response, or null if the key was missing, so any
     * numeric use needs parsing and null handling by the caller.
     */
    public String getT1CNR() {
        return t1CNR;
    }

    public void setT1CNR(String t1CNR) {
        this.t1CNR = t1CNR;
    }

    public String getT2CNR() {
        return t2CNR;
    }

    public void setT2CNR(String t2CNR) {
        this.t2CNR = t2CNR;
    }

    public String getT3CNR() {
        return t3CNR;
    }

    public void setT3CNR(String t3CNR) {
        this.t3CNR = t3CNR;
    }

    public String getT1BER() {
        return t1BER;
    }

    public void setT1BER(String t1BER) {
        this.t1BER = t1BER;
    }

    public String getT2BER() {
        return t2BER;
    }

    public void setT2BER(String t2BER) {
        this.t2BER = t2BER;
    }

    public String getT3BER() {
        return t3BER;
    }

    public void setT3BER(String t3BER) {
        this.t3BER = t3BER;
    }

    public String getT1MER() {
        return t1MER;
    }

    public void setT1MER(String t1MER) {
        this.t1MER = t1MER;
    }

    public String getT2MER() {
        return t2MER;
    }

    public void setT2MER(String t2MER) {
        this.t2MER = t2MER;
    }

    public String getT3MER() {
        return t3MER;
    }

    public void setT3MER(String t3MER) {
        this.t3MER = t3MER;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
