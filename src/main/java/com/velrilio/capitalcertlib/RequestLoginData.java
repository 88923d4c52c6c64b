package com.velrilio.capitalcertlib;

/**
 * Body of the gateway's public-key and login requests.
 */
public class RequestLoginData {
    public String Source;
    public String LoginID;
    public String Password;
    public String KeyName;
}
