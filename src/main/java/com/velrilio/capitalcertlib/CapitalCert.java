/*
 * Obtains, stores and checks a signing key and certificate for one ID, then signs strings with
 * that key. initCert fetches an RSA public key, encrypts the password with it and logs in. The
 * login picks an account and then calls handleCertStep(-1). That step loads or creates the ".key"
 * and ".cert" files in the app's files directory, and queryCertStatus then reports success, asks
 * for activation, renews or starts over. Each stage begins in the callback of the previous
 * request, and all results go to the CertCallBack in callBack. getSign reads the shared
 * commonName, keyPem and certPem only once certReady is true.
 */
package com.velrilio.capitalcertlib;

import lib.crypto.codec.Base64Url;
import lib.crypto.pki.key.DecodedKey;
import asn1.pem.PemRsaUtil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.velrilio.capitalcertlib.Interface.CertCallBack;
import com.velrilio.capitalcertlib.Interface.SignCallBack;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;

import javax.crypto.Cipher;

/**
 * All state lives in public fields that the asynchronous callbacks change, so a step that runs
 * late can overwrite values set by a newer initCert.
 */
public class CapitalCert {

    /**
     * Set only by getInstance; the constructor is public, so other instances can still be built
     * directly.
     */
    public static CapitalCert instance = null;

    /**
     * Assigned in initCert and cast to Activity when a dialog is shown, so the dialog paths throw
     * ClassCastException unless an Activity was passed.
     */
    public Context context;
    /**
     * Null until initCert sets it from getFilesDir(); every file path in handleCertStep,
     * generateKeyAndSave, deleteCertFiles and queryCertStatus depends on it.
     */
    public File dataDir;
    public final PemRsaUtil crypto;

    /**
     * Replaced by initCert and openCert, and every success or error report goes to whichever
     * callback was set last.
     */
    public CertCallBack callBack = null;
    /**
     * initCert resets this to false, and it becomes true only after the login returns a non-empty
     * account; getSign refuses to sign while it is false.
     */
    public boolean initialized = false;
    /**
     * Becomes true only in queryCertStatus (status and activation flag both good) or after a
     * successful checkCertFlag; initCert clears it first.
     */
    public boolean certReady = false;

    public boolean getInitStatus() {
        return initialized;
    }

    /**
     * brokerId and account come from the login response and are the values the activation dialog
     * passes to checkCertFlag.
     */
    public String brokerId;
    public String account;
    /**
     * Used as the file name stem, so the files are "<idNo>.key" and "<idNo>.cert", and also as the
     * first field of every error callback.
     */
    public String idNo;
    /**
     * Holds readable status text, which getSign returns as the error message when certReady is
     * false.
     */
    public String certStatus = "";
    public final boolean testMode;
    /**
     * Either "TestCert" or "Cert", so test and production files live in separate subdirectories of
     * dataDir.
     */
    public String certDirName;
    /**
     * Holds the key file's content without its first line; it is written by generateKeyAndSave and
     * read back in step -1.
     */
    public String keyPem = "";
    /**
     * Stored as the first line of both files; an empty or mismatched value in the key file makes
     * step -1 discard the files.
     */
    public String commonName = "";
    public String certPem = "";
    /**
     * Recomputed from certPem in queryCertStatus and sent as the hash field of the status query.
     */
    public String certHash = "";

    /**
     * testmode matters only on the first call; later calls return the existing instance whatever
     * flag they pass.
     */
    public static CapitalCert getInstance(boolean testmode){
        if(instance==null) {
            instance = new CapitalCert(testmode);
        }
        return instance;
    }

    /**
     * The Handler field is built here as well, so the thread that constructs the object must have
     * a Looper.
     */
    public CapitalCert(boolean testmode) {
        testMode = testmode;
        certDirName = testmode?"TestCert":"Cert";
        crypto = new PemRsaUtil();
    }

    /**
     * Clears both flags before any request, so getSign reports "not initialized" until the login
     * chain finishes. This request only fetches a server RSA public key; requestLogin is started
     * from its callback.
     */
    public void initCert(String id, String password, @NonNull Context ctx, CertCallBack certBack){
        dataDir = ctx.getFilesDir();
        idNo = id;
        context = ctx;
        initialized = false;
        certReady = false;
        callBack = certBack;

        RequestLoginData reqlogin = new RequestLoginData();
        // Only Source is filled here; the other fields of RequestLoginData keep their defaults in
        // the JSON.
        reqlogin.Source = "R";
        Gson gson = new Gson();
        String jsonRequestLogin = gson.toJson(reqlogin);

        HttpRequest ar = new HttpRequest("CapitalCert");
        String urlProUU = "https://api.broker.example/Gateway/GetRSAPublicKey.ashx";
        String urlTestUU = "https://test-api.broker.example/Gateway/GetRSAPublicKey.ashx";

        ar.setPost(testMode ? urlTestUU : urlProUU, jsonRequestLogin);

        ar.setCallBackAddr(new HttpRequest.OnDataCallBack() {
            @Override
            public void OnCallback(long cookie, String Msg) {
                // A null or empty reply, or one containing "E999:", is treated as a connection
                // failure (code 999) before any JSON parsing.
                if (Msg == null || Msg.isEmpty()) {
                    callBack.certError(idNo, 999, "密碼驗證前置作業連線失敗");
                    return;
                }

                if(Msg.contains("E999:")) {
                    callBack.certError(idNo, 999, "密碼驗證前置作業連線失敗");
                    return;
                }

                try {
                    JsonParser parser = new JsonParser();
                    JsonElement ResponseJE = parser.parse(Msg);
                    // JsonElement.toString() keeps the quotes of a JSON string, so the code
                    // matches only the string "000" and not the number 0 or 000.
                    if (ResponseJE.getAsJsonObject().get("Code").toString().equals("\"000\"")) {
                        if(ResponseJE.getAsJsonObject().get("datas") != null) {
                            JsonElement datas = ResponseJE.getAsJsonObject().get("datas");

                            // datas must hold PublicKey_PEM and KeyName; KeyName is passed on
                            // unchanged with the encrypted password.
                            ReceivedLoginData.KeyData keyData = gson.fromJson(datas, ReceivedLoginData.KeyData.class);
                            PublicKey publicKey = parsePublicKey(keyData.PublicKey_PEM);
                            // Use the public key to encrypt the password
                            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                            // getBytes() uses the platform default charset, and Base64.DEFAULT
                            // adds line breaks to the output, so the encoded password is sent in
                            // that form.
                            byte[] encryptedBytes = cipher.doFinal(password.getBytes());
                            String encodePW = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);

                            requestLogin(id, encodePW, keyData.KeyName);
                        }
                        else
                            callBack.certError(idNo, 998, ResponseJE.getAsJsonObject().get("Message").toString());
                    } else {
                        // Message is also passed through toString(), so the text handed to
                        // certError still has its JSON quotes.
                        callBack.certError(idNo, 998, ResponseJE.getAsJsonObject().get("Message").toString());
                    }
                }
                catch (Exception e) {
                    // Any failure here, including a malformed key, a missing field or a parse
                    // error, becomes code 998.
                    e.printStackTrace();
                    callBack.certError(idNo, 998, "密碼驗證前置作業失敗");
                }

            }
        });

        ar.start();

    }

    /**
     * Removes the PEM header (with its newline) and the footer, Base64-decodes the rest, and reads
     * it as an X.509 SubjectPublicKeyInfo RSA key. Errors from the key factory go to the caller,
     * which in initCert reports code 998.
     */
    public final PublicKey parsePublicKey(String publicKeyPEM) throws NoSuchAlgorithmException, InvalidKeySpecException {
        publicKeyPEM = publicKeyPEM.replace("-----BEGIN PUBLIC KEY-----\n", "");
        publicKeyPEM = publicKeyPEM.replace("-----END PUBLIC KEY-----", "");
        byte[] binaryKey = Base64.decode(publicKeyPEM, Base64.DEFAULT);
        X509EncodedKeySpec spec = new X509EncodedKeySpec(binaryKey);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(spec);
    }

    /**
     * Second request of the login chain. Code "000" with datas leads on to the certificate steps,
     * code "999" is reported as 100, and anything else as 998.
     */
    public final void requestLogin(String id, String password, String keyName){

        RequestLoginData reqlogin = new RequestLoginData();
        reqlogin.LoginID = id;
        reqlogin.Password = password;
        reqlogin.KeyName = keyName;
        reqlogin.Source = "R";

        Gson gson = new Gson();
        String jsonRequestLogin = gson.toJson(reqlogin);

        HttpRequest ar = new HttpRequest("CapitalCert");
        String urlProUU = "https://api.broker.example/Gateway/Login.ashx";
        String urlTestUU = "https://test-api.broker.example/Gateway/Login.ashx";

        ar.setPost(testMode?urlTestUU:urlProUU, jsonRequestLogin);

        ar.setCallBackAddr(new HttpRequest.OnDataCallBack() {
            @Override
            public void OnCallback(long cookie, String Msg) {
                if (Msg == null || Msg.isEmpty()) {
                    callBack.certError(idNo, 999, "密碼驗證連線失敗");
                    return;
                }

                if(Msg.contains("E999:")) {
                    callBack.certError(idNo, 999, "密碼驗證連線失敗");
                    return;
                }

                try {
                    JsonParser parser = new JsonParser();
                    JsonElement ResponseJE = parser.parse(Msg);
                    if (ResponseJE.getAsJsonObject().get("Code").toString().equals("\"000\"")) {
                        if(ResponseJE.getAsJsonObject().get("datas") != null) {
                            JsonElement datas = ResponseJE.getAsJsonObject().get("datas");

                            // The loop stops at the first entry whose Acno and BrokerID are both
                            // non-empty. If none qualifies, the fields keep the last entry's
                            // values. For example, [{Acno:"", BrokerID:"B1"}, {Acno:"123",
                            // BrokerID:""}] leaves account "123" and brokerId "", which the check
                            // below still accepts.
                            ReceivedLoginData.Account[] acs = gson.fromJson(datas.getAsJsonObject().get("Account"), ReceivedLoginData.Account[].class);
                            for(ReceivedLoginData.Account ac : acs) {
                                account = ac.Acno;
                                brokerId = ac.BrokerID;
                                if(account != null && brokerId != null && !account.isEmpty() && !brokerId.isEmpty())
                                    break;
                            }

                            if(account != null && !account.isEmpty()) {
                                // Set before handleCertStep so that the flag is already true when
                                // later steps succeed.
                                initialized = true;
                                handleCertStep(-1);
                            }
                            else {
                                callBack.certError(idNo, 200, "無可用帳號");
                            }
                        }
                        else
                            callBack.certError(idNo, 998, ResponseJE.getAsJsonObject().get("Message").toString());
                    } else if (ResponseJE.getAsJsonObject().get("Code").toString().equals("\"999\"")) {
                        callBack.certError(idNo, 100, ResponseJE.getAsJsonObject().get("Message").toString());
                    } else {
                        callBack.certError(idNo, 998, ResponseJE.getAsJsonObject().get("Message").toString());
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    callBack.certError(idNo, 998, "密碼驗證失敗");
                }
            }
        });

        ar.start();

    }

    /**
     * A small state machine. -1 inspects the stored files, 0 creates a key and applies for a
     * certificate, 2 and 8 query the status, 6 shows the activation dialog, and 7 renews. Any
     * other value only creates the directory.
     */
    public final void handleCertStep(int step){

        // Creating the directory first lets the FileWriters in steps 0 and 7 and in
        // queryCertStatus open files inside it.
        File dir = new File(dataDir, certDirName);
        if(!dir.exists())
            dir.mkdirs();

        if(step<0) {
            File f = new File(dataDir, certDirName);
            FileReader kRead = null, cRead = null;
            // The readers are opened mainly to test whether each file exists; a missing file
            // leaves its reader null.
            try {
                kRead = new FileReader(f.getAbsolutePath() + File.separator + idNo + ".key");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            try {
                cRead = new FileReader(f.getAbsolutePath() + File.separator + idNo + ".cert");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // With neither file present, a common name is requested for idNo. The request code
            // returned with the answer is passed on as the next step.
            if (cRead == null && kRead == null) {//尚未生成憑證
                RequestMobileGateway requestMG = new RequestMobileGateway(testMode, new RequestMobileGateway.MobileGatewayCallBack() {
                    @Override public void OnMobileGatewayCallBack(long cookie, int requestCode, String Msg) {
                        if (Msg == null || Msg.isEmpty()) {
                            callBack.certError(idNo, 999, "憑證CN取得連線失敗");
                            return;
                        }
                        if(Msg.contains("E999:")) {
                            callBack.certError(idNo, 999, "憑證CN取得連線失敗");
                            return;
                        }
                        // The reply is split on "|"; the first field must equal a fixed code, and
                        // the second, trimmed, becomes commonName.
                        String []ret = Msg.split("\\|");
                        if(ret.length >= 2) {
                            if(ret[0].equals("66521")){
                                commonName = ret[1].trim();
                                handleCertStep(requestCode);
                            }
                            else
                                callBack.certError(idNo, 998, "憑證CN取得失敗");
                        }
                        else
                            callBack.certError(idNo, 998, "憑證CN取得失敗");
                    }
                });
                requestMG.setCommonNameQuery(idNo);
                requestMG.send();
            }
            else {
                // Key file only. Its first line is the common name and the rest is rebuilt into
                // keyPem with "\n" line endings. certPem keeps its previous value, and
                // queryCertStatus writes a cert file if the reply carries one.
                if (cRead == null) {
                    try {
                        BufferedReader reader = new BufferedReader(kRead);
                        StringBuilder sb = new StringBuilder();
                        boolean firstLine = true;
                        String line = "", CN = "";
                        while ((line = reader.readLine()) != null) {
                            if(firstLine) {
                                CN = line;
                                firstLine = false;
                            }
                            else {
                                sb.append(line).append("\n");
                            }
                        }
                        reader.close();
                        // the first line of the key file holds the CN; drop both files if it doesn't match the ID
                        if(CN.trim().equals("") || (!CN.contains(idNo))){
                            File fk = new File(f.getAbsolutePath() + File.separator + idNo + ".key");
                            if(fk.exists()) {
                                fk.delete();
                            }
                            File fc = new File(f.getAbsolutePath() + File.separator + idNo + ".cert");
                            if(fc.exists()) {
                                fc.delete();
                            }
                            handleCertStep(-1);
                        }
                        else {
                            commonName = CN;
                            keyPem = sb.toString();
                            queryCertStatus();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    // Cert file only. The reader is closed before deleteCertFiles removes both
                    // files and clears the in-memory values, and step -1 then starts over from the
                    // common-name request.
                    if (kRead == null) {
                        //delete cert file to avoid confliction
                        try {
                            cRead.close();
                            deleteCertFiles();
                            handleCertStep(-1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        // Both files present. The key file is read first and the cert file second,
                        // so commonName ends up as the cert file's first line.
                        try {
                            BufferedReader reader = new BufferedReader(kRead);
                            StringBuilder sbk = new StringBuilder();
                            boolean firstLine = true;
                            String line = "", CN = "";
                            while ((line = reader.readLine()) != null) {
                                if(firstLine) {
                                    CN = line;
                                    firstLine = false;
                                }
                                else {
                                    sbk.append(line).append("\n");
                                }
                            }
                            reader.close();
                            commonName = CN;
                            keyPem = sbk.toString();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        try {
                            BufferedReader reader = new BufferedReader(cRead);
                            StringBuilder sbc = new StringBuilder();
                            boolean firstLine = true;
                            String line = "", CN = "";
                            while ((line = reader.readLine()) != null) {
                                if(firstLine) {
                                    CN = line;
                                    firstLine = false;
                                }
                                else {
                                    sbc.append(line).append("\n");
                                }
                            }
                            reader.close();
                            commonName = CN;
                            certPem = sbc.toString();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        handleCertStep(8);//query cert status
                    }
                }
            }
        }
        else if(step==0) {
            // A new key is generated and written under the current commonName. signPem's output,
            // built with the subject "CN=<commonName>", is URL-encoded and sent in the apply
            // query.
            generateKeyAndSave();
            String sURL = "";
            String subject = "CN=" + commonName;
            try {
                sURL = URLEncoder.encode(crypto.signPem(keyPem, "KEY_PASSWORD_PLACEHOLDER", subject, 4, 0), StandardCharsets.UTF_8.name());
            } catch (UnsupportedEncodingException e) {
                callBack.certError(idNo, 998, "產生憑證請求檔案失敗:編碼失敗");
            }

            RequestMobileGateway requestMG = new RequestMobileGateway(testMode, new RequestMobileGateway.MobileGatewayCallBack() {
                @Override public void OnMobileGatewayCallBack(long cookie, int requestCode, String Msg) {
                    if (Msg == null || Msg.isEmpty()) {
                        callBack.certError(idNo, 999, "產生憑證請求檔案連線失敗");
                        return;
                    }
                    if(Msg.contains("E999:")) {
                        callBack.certError(idNo, 999, "產生憑證請求檔案連線失敗");
                        return;
                    }
                    String []ret = Msg.split("\\|");
                    if(ret.length >= 2) {
                        // On success, the first field is "0" and the second is the certificate. It
                        // is saved as the common name, a newline and then the PEM, the same layout
                        // that step -1 reads back.
                        if(ret[0].equals("0")){
                            certPem = ret[1].trim();

                            try {
                                //save cert
                                File f = new File(dataDir, certDirName);
                                FileWriter fCert = new FileWriter(f.getAbsolutePath() + File.separator + idNo + ".cert");
                                fCert.write(commonName + "\n" + certPem);
                                fCert.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                callBack.certError(idNo, 998, "產生憑證請求檔案失敗");
                            }

                            // Step 2 goes on to the status query, which decides whether activation
                            // is needed.
                            handleCertStep(2);
                        }
                        else
                            callBack.certError(idNo, 998, "產生憑證請求檔案失敗");
                    }
                    else
                        callBack.certError(idNo, 998, "產生憑證請求檔案失敗");
                }
            });

            requestMG.setApplyQuery(idNo, commonName, sURL);
            requestMG.send();
        }
        else if(step==2) {
            // go straight to the status query
            handleCertStep(8);
        }
        else if(step==6) {
            // Reached only when a gateway reply passes 6 as its request code to the callback in
            // step -1.
            showStartupDialog(idNo);
        }
        else if(step==7) {
            // remove the old key and cert before renewing
            File fk = new File(dir.getAbsolutePath() + File.separator + idNo + ".key");
            if(fk.exists()) {
                fk.delete();
            }
            File fc = new File(dir.getAbsolutePath() + File.separator + idNo + ".cert");
            if(fc.exists()) {
                fc.delete();
            }

            // The key is regenerated with the existing commonName, since renewal keeps the same
            // subject. Unlike step 0, error texts here include the raw reply.
            generateKeyAndSave();
            String sURL = "";
            String subject = "CN=" + commonName;
            try {
                sURL = URLEncoder.encode(crypto.signPem(keyPem, "KEY_PASSWORD_PLACEHOLDER", subject, 4, 0), StandardCharsets.UTF_8.name());
            } catch (UnsupportedEncodingException e) {
                callBack.certError(idNo, 998, "憑證展延失敗:編碼失敗");
            }

            RequestMobileGateway requestMG = new RequestMobileGateway(testMode, new RequestMobileGateway.MobileGatewayCallBack() {
                @Override public void OnMobileGatewayCallBack(long cookie, int requestCode, String Msg) {
                    if (Msg == null || Msg.isEmpty()) {
                        callBack.certError(idNo, 999, "憑證展延連線失敗");
                        return;
                    }
                    if(Msg.contains("E999:")) {
                        callBack.certError(idNo, 999, "憑證展延連線失敗");
                        return;
                    }
                    String []ret = Msg.split("\\|");
                    if(ret.length >= 2) {
                        if(ret[0].equals("0")){
                            certPem = ret[1].trim();

                            try {
                                //save cert
                                File f = new File(dataDir, certDirName);
                                FileWriter fCert = new FileWriter(f.getAbsolutePath() + File.separator + idNo + ".cert");
                                fCert.write(commonName + "\n" + certPem);
                                fCert.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            handleCertStep(2);
                        }
                        else
                            callBack.certError(idNo, 998, "憑證展延失敗 " + Msg);
                    }
                    else
                        callBack.certError(idNo, 998, "憑證展延失敗 " + Msg);
                }
            });

            // Same request shape as step 0, but sent as a renew query.
            requestMG.setRenewQuery(idNo, commonName, sURL);
            requestMG.send();
        }
        else if(step==8) {
            queryCertStatus();
        }
    }

    /**
     * Writes commonName on the first line and then the PEM. commonName must already be set,
     * because a blank first line makes step -1 delete the files. A write failure is only printed,
     * and keyPem stays in memory.
     */
    public final void generateKeyAndSave(){
        //Generate the PEM format private key
        keyPem = crypto.generatePrivateKeyPem(2048, "KEY_PASSWORD_PLACEHOLDER", 0);

        File f = new File(dataDir, certDirName);
        try {
            FileWriter fKey = new FileWriter(f.getAbsolutePath() + File.separator + idNo + ".key");
            fKey.write(commonName+"\n"+keyPem);
            fKey.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Besides deleting both files, it clears the in-memory key, cert, hash and name and sets the
     * status text that getSign returns.
     */
    public final void deleteCertFiles(){
        File f = new File(dataDir, certDirName);
        File fk = new File(f.getAbsolutePath() + File.separator + idNo + ".key");
        if(fk.exists()) {
            fk.delete();
        }
        File f2 = new File(f.getAbsolutePath() + File.separator + idNo + ".cert");
        if(f2.exists()) {
            f2.delete();
        }

        commonName = "";
        keyPem = "";
        certPem = "";
        certHash = "";
        certStatus = "無憑證";
    }

    /**
     * Built with Handler's no-argument constructor, so it is tied to the Looper of the thread that
     * created the instance. Message 2077 opens the activation dialog on that thread.
     */
    public static class MsgHandler extends Handler {
        public final WeakReference<CapitalCert> certRef;

        private MsgHandler(CapitalCert homeFragment) {
            certRef = new WeakReference<>(homeFragment);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Only a weak reference is held, so the handler does not keep the CapitalCert alive by
            // itself.
            CapitalCert capitalCert = certRef.get();
            switch (msg.what) {
                case 2077: //尚無開通憑證, or other reason to open cert
                    capitalCert.showStartupDialog(capitalCert.idNo);
                    break;
            }
        }
    }

    /**
     * Field initializers run during construction, so this handler is bound to the constructing
     * thread.
     */
    public final Handler handler = new MsgHandler(this);

    /**
     * Sends idNo, commonName and a hash taken from certPem. The reply fields are used as follows:
     * 0 is the result, 2 is a certificate, 3 is the status and 7 is the activation flag.
     */
    public final void queryCertStatus(){

        if(certPem!=null)
            certHash = crypto.getPublicKey(certPem);

        RequestMobileGateway requestMG = new RequestMobileGateway(testMode, new RequestMobileGateway.MobileGatewayCallBack() {
            @Override public void OnMobileGatewayCallBack(long cookie, int requestCode, String Msg) {
                if (Msg == null || Msg.isEmpty() ) {
                    callBack.certError(idNo, 999, "憑證狀態查詢連線失敗");
                    return;
                }
                if(Msg.contains("E999:")) {
                    callBack.certError(idNo, 999, "憑證狀態查詢連線失敗");
                    return;
                }
                String []ret = Msg.split("\\|");
                File f = new File(dataDir, certDirName);
                File fc = new File(f.getAbsolutePath() + File.separator + idNo + ".cert");
                // save the returned cert if none is stored yet
                if (ret.length > 2 && !fc.exists()) {
                    certPem = ret[2];
                    String content = commonName+"\n"+certPem;
                    try {
                        FileWriter fCert = new FileWriter(fc);
                        fCert.write(content);
                        fCert.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // At least 8 fields and a result of "0" are required. For example,
                // "0|a|PEM|0|b|c|d|1" marks the cert ready and calls certSuccess.
                if(ret.length >= 8 && ret[0].equals("0")){
                    if(ret[3].equals("0")) {
                        // An activation flag of "0" sets the status text and posts message 2077,
                        // which shows the activation dialog through the handler.
                        if (ret[7].equals("0")) {
                            certStatus = "憑證未開通";
                            Message newmsg = handler.obtainMessage(2077);
                            handler.sendMessage(newmsg);
                        }
                        else {
                            certStatus = "憑證狀態正常";
                            certReady = true;
                            callBack.certSuccess(idNo);
                        }
                    }
                    else {
                        // Status "31" starts renewal at step 7, while "20" and "30" only change
                        // the text. Any other non-zero status also deletes both files and restarts
                        // at step -1.
                        if(ret[3].equals("31")){
                            certStatus = "憑證將到期";
                            // renew the cert
                            handleCertStep(7);
                        }
                        else {
                            if(ret[3].equals("20"))
                                certStatus = "憑証已註銷";
                            else if(ret[3].equals("30"))
                                certStatus = "憑證逾期";
                            File fk = new File(f.getAbsolutePath() + File.separator + idNo + ".key");
                            if(fk.exists()) {
                                fk.delete();
                            }
                            if(fc.exists()) {
                                fc.delete();
                            }
                            handleCertStep(-1);
                        }
                    }
                }
                else
                    callBack.certError(idNo, 998, "憑證狀態查詢失敗");
            }
        });
        requestMG.setStatusQuery(idNo, commonName, certHash);
        requestMG.send();
    }

    /**
     * The activation request. UDATA joins idNo, the date, branch and account with commas and ends
     * with "OF". The date is the eight-digit string built by the dialog or by openCert. Any
     * exception is only printed, and no callback is made.
     */
    public final void checkCertFlag(String dateStr, String branchId, String accountId) {

        try {
            String uData = idNo + "," + dateStr + "," + branchId + "," + accountId + "," + "OF";

            String urlProAA = "https://apgateway.broker.example/vorderGW/NetCertCheckFlag.aspx?RETTYPE=comma";
            String urlTestAA = "https://test-apgateway.broker.example/vorderGW/NetCertCheckFlag.aspx?RETTYPE=comma";
            String url = testMode?urlTestAA:urlProAA;

            // first non-loopback, non-link-local IPv4 address of the device
            String local_IP = "";
            // The labelled break leaves both loops at the first IPv4 address that is neither
            // loopback nor link-local; local_IP stays "" if there is none or if enumeration fails.
            try {
                search:
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && inetAddress instanceof Inet4Address) {
                            local_IP = inetAddress.getHostAddress();
                            break search;
                        }
                    }
                }
            } catch (SocketException ex) {
            }

            // CERTID uses the same crypto.getPublicKey(certPem) value that queryCertStatus sends
            // as certHash.
            url = url + "&LINE=0105&CID=" + local_IP + "&IDNO=" + idNo + "&TYPE=02&CERTID=" + crypto.getPublicKey(certPem) + "&UDATA=" + uData;

            HttpRequest request = new HttpRequest("憑證開通");
            request.setGet(url);
            request.setCallBackOnMainThread(true);
            request.setCallBackAddr(new HttpRequest.OnDataCallBack() {
                @Override
                public void OnCallback(long l, String s) {
                    if (s == null || s.isEmpty()) {
                        callBack.certError(idNo, 999, "憑證開通連線失敗");
                        return;
                    }
                    // Any "999" anywhere in the reply, such as "E999:" or a field value containing
                    // it, counts as failure with code 300 and the raw text. Every other non-empty
                    // reply counts as success.
                    if (s.contains("999")) {
                        callBack.certError(idNo, 300, s);
                    }
                    else{
                        certStatus = "憑證狀態正常";
                        certReady = true;
                        callBack.certSuccess(idNo);
                    }
                }
            });

            request.start();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Shows the warning only while the Activity is not finishing; otherwise nothing is shown and
     * the listener never runs.
     */
    public final void showWarning(String Msg, DialogInterface.OnClickListener listener){

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("警告")
                .setMessage(Msg)
                .setPositiveButton("確認", listener);
        Activity act = (Activity)context;
        if(!act.isFinishing()){
            builder.create().show();
        }

    }

    /**
     * Collects year, month and day. An empty field shows a warning, and its OK button opens a
     * fresh dialog, so earlier input is lost. Valid input goes to checkCertFlag with the login
     * brokerId and account.
     */
    public final void showStartupDialog(String id){
        LayoutInflater inflater = LayoutInflater.from(context);
        View certstartup = inflater.inflate(R.layout.dialog_certstartup, null);
        TextView txtIDNo = certstartup.findViewById(R.id.certstartup_txt_ID);
        txtIDNo.setText(id);
        EditText editYear = certstartup.findViewById(R.id.certstartup_edit_Year);
        EditText editMonth = certstartup.findViewById(R.id.certstartup_edit_Month);
        EditText editDay = certstartup.findViewById(R.id.certstartup_edit_day);

        AlertDialog openDialog = new AlertDialog.Builder(context)
                .setTitle("憑證開通")
                .setView(certstartup)
                .setPositiveButton("確認", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        if(editYear.getText().length()==0){
                            showWarning("請輸入生日年份", new DialogInterface.OnClickListener(){
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    showStartupDialog(id);
                                }
                            });
                        }
                        else if(editMonth.getText().length()==0){
                            showWarning("請輸入生日月份", new DialogInterface.OnClickListener(){
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    showStartupDialog(id);
                                }
                            });
                        }
                        else if(editDay.getText().length()==0){
                            showWarning("請輸入生日日期", new DialogInterface.OnClickListener(){
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    showStartupDialog(id);
                                }
                            });
                        }
                        else{
                            try {
                                String adYear = editYear.getText().toString().trim();
                                String adMonth = editMonth.getText().toString().trim();
                                String adDay = editDay.getText().toString().trim();
                                // A non-numeric year makes Integer.valueOf throw, which is caught
                                // below and reported as code 998.
                                int adYearInt = Integer.valueOf(adYear);
                                adYear = String.valueOf(adYearInt + 1911);
                                if (adMonth.length() == 1)// check for zero extend
                                    adMonth = "0" + adMonth;
                                else if (adMonth.length() == 0)
                                    adMonth = "00";
                                if (adDay.length() == 1)
                                    adDay = "0" + adDay;
                                else if (adDay.length() == 0)
                                    adDay = "00";

                                // Worked example: year "85", month "3" and day "7" become 1996,
                                // "03" and "07", joined as "19960307". A month longer than two
                                // characters is passed through unchanged.
                                adYear = adYear + adMonth + adDay;
                                checkCertFlag(adYear, brokerId, account);
                            }
                            catch (Exception e){
                                e.printStackTrace();
                                callBack.certError(id, 998, "憑證開通失敗");
                            }
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener(){
                    @Override public void onClick(DialogInterface dialog, int which){
                        // Cancelling reports code 300, so the caller learns that activation was
                        // declined.
                        callBack.certError(id, 300, "未開通");
                    }
                })
                .setCancelable(false)
        .create();

        // Set on both the builder and the dialog, so back and outside touches do not close it; one
        // of the two buttons must be pressed.
        openDialog.setCancelable(false);

        Activity act = (Activity)context;
        if(!act.isFinishing()){
            openDialog.show();
        }

    }

    /**
     * Activates without the dialog, using the given branch and account. It relies on idNo and
     * certPem from an earlier initCert, because checkCertFlag reads them. A non-numeric year
     * throws to the caller.
     */
    public void openCert(String id, String bId, String aId, String year, String month, String day, CertCallBack certBack) {
        callBack = certBack;

        String adYear = year;
        String adMonth = month;
        String adDay = day;

        int adYearInt = Integer.valueOf(adYear);

        adYear = String.valueOf(adYearInt + 1911);

        if (adMonth.length() == 1)// check for zero extend
            adMonth = "0" + adMonth;
        else if (adMonth.length() == 0)
            adMonth = "00";

        // For example, year "85", month "12" and day "" become "1996", "12" and "00", giving
        // "19961200".
        if (adDay.length() == 1)
            adDay = "0" + adDay;
        else if (adDay.length() == 0)
            adDay = "00";

        adYear = adYear + adMonth + adDay;

        checkCertFlag(adYear, bId, aId);
    }

    /**
     * Signs strInput and reports through signBack, on the calling thread. It checks, in order,
     * that initialization is done and the ID matches (code 100), then that the cert is ready (code
     * 200 with certStatus), and finally that signing succeeded (code 999).
     */
    public void getSign(String id, String strInput, String dateFormat, SignCallBack signBack){

        if(!initialized || !id.equals(idNo)) {
            signBack.certError(idNo, 100, "憑證未初始化");
            return;
        }

        if(!certReady) {
            signBack.certError(idNo, 200, certStatus);
            return;
        }

        String str64UrlString = null;

        String commonName = this.commonName;

        byte[] input = strInput.getBytes();
        byte[] sign;
        // The key is decoded with the same password string that generateKeyAndSave used. Algorithm
        // index 4 matches the index passed to signPem when the certificate was requested.
        DecodedKey decodedKey = crypto.decodeKey(keyPem, "KEY_PASSWORD_PLACEHOLDER");
        if (decodedKey != null) {
            PrivateKey privateKey = crypto.toPrivateKey(decodedKey);
            if (privateKey != null) {
                String algorithm = PemRsaUtil.getSignatureAlgorithm(4);
                try {
                    Signature signature = Signature.getInstance(algorithm);
                    signature.initSign(privateKey);
                    signature.update(input);
                    sign = signature.sign();
                } catch (Exception e) {
                    e.printStackTrace();
                    sign = null;
                }
            } else {
                sign = null;
            }
        } else {
            // A decode failure, a conversion failure or a signing exception each leave sign null,
            // and all three end in the same 999 error below.
            sign = null;
        }

        if (sign != null) {
            // The signature bytes are returned in Base64 URL-safe encoding.
            str64UrlString = Base64Url.encodeToString(sign);
        }

        if(str64UrlString == null) {
            signBack.certError(idNo, 999, "憑證壓簽錯誤");
            return;
        }

        final String certid = idNo;
        final String commonname = commonName;
        // Empty when no certificate is stored; otherwise it is the same value sent as CERTID and
        // certHash.
        final String publickeyHash = (certPem==null || certPem.equals(""))?"":crypto.getPublicKey(certPem);
        final String fileBase64 = certPem;
        // The caller's pattern replaces the default "yyyy-MM-dd HH:mm:ss" only when it is
        // non-empty. The same pattern is built again below for notBefore.
        String DateformatTemp = "yyyy-MM-dd HH:mm:ss";
        if (dateFormat != null && !dateFormat.isEmpty())
            DateformatTemp = dateFormat;
        SimpleDateFormat sdf = new SimpleDateFormat(DateformatTemp, Locale.TAIWAN);
        final String notAfter = (certPem==null || certPem.equals(""))?"":sdf.format(crypto.getNotAfter(certPem));
        DateformatTemp = "yyyy-MM-dd HH:mm:ss";
        if (dateFormat != null && !dateFormat.isEmpty())
            DateformatTemp = dateFormat;
        sdf = new SimpleDateFormat(DateformatTemp, Locale.TAIWAN);
        final String notBefore = (certPem==null || certPem.equals(""))?"":sdf.format(crypto.getNotBefore(certPem));
        final String issuerName = "C=TW,O=TAIWAN-CA.COM Inc.,OU=Certification Service Provider,CN=TaiCA Secure CA";
        final String subjectName = "C=TW,O=TaiCA Secure CA,O=Certification Service Provider,OU=RA-ExampleBroker,OU=Example Securities Co,E=@@,CN=" + commonName;
        byte[] ppp = certPem.getBytes();
        // Arrays.toString renders the digest as signed decimal bytes, so bytes {1, -2} become "[1,
        // -2]", not hex.
        byte[] digest2 = crypto.digest2(ppp, 2);
        final String publickeyhashVal = Arrays.toString(digest2);

        // Every value is passed in one call to certSignString, with idNo as the certificate ID.
        signBack.certSignString(certid,strInput, str64UrlString, commonname, publickeyHash, fileBase64, notAfter, notBefore, issuerName, subjectName,
                publickeyhashVal);
    }
}
