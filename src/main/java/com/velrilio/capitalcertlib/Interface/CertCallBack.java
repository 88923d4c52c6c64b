package com.velrilio.capitalcertlib.Interface;

/**
 * Result of CapitalCert.initCert: the certificate is ready for id, or an error code and text.
 */
public interface CertCallBack {
    void certSuccess(String id);

    void certError(String id, int code, String message);
}
