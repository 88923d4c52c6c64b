package com.velrilio.capitalcertlib;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The broker's mobile certificate gateway (MobileGateway/CertService.ashx), one request per
 * instance: setCommonNameQuery(id) asks for the certificate's common name, setApplyQuery(id, cn, csr)
 * applies for a certificate, setRenewQuery(id, cn, csr) renews it, setStatusQuery(id, cn, certId)
 * asks its status; send() sends. The reply is
 * '|'-separated text and goes, with the certificate step that follows the request, to
 * MobileGatewayCallBack on the request's thread.
 */
public class RequestMobileGateway {
    public static final int STEP_APPLY = 0, STEP_APPLIED = 2, STEP_RENEW = 7, STEP_STATUS = 8;

    private final boolean testMode;
    private final MobileGatewayCallBack callBack;
    private String query;
    private int requestCode;

    public interface MobileGatewayCallBack {
        void OnMobileGatewayCallBack(long cookie, int requestCode, String msg);
    }

    public RequestMobileGateway(boolean testMode, MobileGatewayCallBack callBack) {
        this.testMode = testMode;
        this.callBack = callBack;
    }

    /** Common name of the id's certificate; the reply is "66521|&lt;CN&gt;", then apply. */
    public void setCommonNameQuery(String id) {
        set("CN", STEP_APPLY, id, "", "", "");
    }

    /** Apply with the URL-encoded CSR; the reply is "0|&lt;certificate PEM&gt;". */
    public void setApplyQuery(String id, String cn, String csr) {
        set("Apply", STEP_APPLIED, id, cn, "CSR", csr);
    }

    /** Renew with the URL-encoded CSR; the reply is "0|&lt;certificate PEM&gt;". */
    public void setRenewQuery(String id, String cn, String csr) {
        set("Renew", STEP_APPLIED, id, cn, "CSR", csr);
    }

    /** Status: "result|message|certificate|status|notBefore|notAfter|serial|activated". */
    public void setStatusQuery(String id, String cn, String certId) {
        set("Status", STEP_STATUS, id, cn, "CertHash", encode(certId));
    }

    /** value: URL-encoded (the CSR arrives so). */
    private void set(String func, int step, String id, String cn, String name, String value) {
        requestCode = step;
        query = "Func=" + func + "&IDNO=" + encode(id) + "&CN=" + encode(cn) + (name.isEmpty() ? "" : "&" + name + "=" + value);
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public void send() {
        String host = testMode ? "https://test-api.broker.example" : "https://api.broker.example";
        HttpRequest request = new HttpRequest("MobileGateway");
        request.setGet(host + "/MobileGateway/CertService.ashx?" + query);
        request.setCallBackAddr((cookie, msg) -> callBack.OnMobileGatewayCallBack(cookie, requestCode, msg));
        request.start();
    }
}
