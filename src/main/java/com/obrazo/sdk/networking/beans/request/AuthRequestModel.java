/*
 * Carries the client and device identity sent in a token request; it only holds fields, and any
 * string left unset stays null.
 */
package com.obrazo.sdk.networking.beans.request;

/**
 * Body of the token request: who the client is and on which device and network it runs.
 */
public class AuthRequestModel {
    public String mobileClientId;
    public String clientKey;
    public String os;
    public String deviceBrand;
    public String deviceModel;
    public String deviceVersion;
    public String networkMcc;
    public String appId;
    public String tac;
}
