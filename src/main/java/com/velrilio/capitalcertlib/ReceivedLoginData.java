package com.velrilio.capitalcertlib;

/**
 * Parts of the gateway's replies: the RSA public key for the password, and the login's accounts.
 */
public class ReceivedLoginData {
    public static class KeyData {
        public String PublicKey_PEM;
        public String KeyName;
    }

    public static class Account {
        public String Acno;
        public String BrokerID;
    }
}
