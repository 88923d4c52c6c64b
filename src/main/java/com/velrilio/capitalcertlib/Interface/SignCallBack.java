package com.velrilio.capitalcertlib.Interface;

/**
 * Result of CapitalCert.getSign: id, signed text, signature (base64url), common name, certificate
 * id, certificate PEM, not-after, not-before, issuer, subject and the certificate digest; or an
 * error code and text.
 */
public interface SignCallBack {
    void certError(String id, int code, String message);

    void certSignString(String id, String input, String signature, String commonName, String certId,
                        String certPem, String notAfter, String notBefore, String issuer, String subject,
                        String certDigest);
}
