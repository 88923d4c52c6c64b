/*
 * Manages login state and a signing certificate for the order plugin, and publishes both through
 * LiveData. init checks whether the plugin is logged in, or registers a listener that waits for a
 * login. It then asks CapitalCert to initialise with the capital_user_id and capital_user_pw
 * values stored in the SetResolution preferences, and the success callback hands the result to
 * Sign. Sign reuses the signature cached in the MdbsCertData preferences while its stored end date
 * is still in the future. Otherwise it calls updateCert, which requests a new signature, posts it
 * and caches its end date and JSON.
 */
package com.talrevex.capitalorder.sample.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.MutableLiveData;

import com.velrilio.capitalcertlib.CapitalCert;
import com.velrilio.capitalcertlib.Interface.CertCallBack;
import com.velrilio.capitalcertlib.Interface.SignCallBack;
import com.google.gson.Gson;
import com.talrevex.capitalorder.domain.ItemCapitalData;
import com.talrevex.capitalorder.object.order.plugin.CapitalOrderPlugin;
import com.talrevex.capitalorder.sample.OrderSample;
import com.talrevex.capitalorder.utils.AppUtil;
import com.talrevex.capitalorder.utils.SetResolution;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 憑證相關Model.
 */
public class CertModel {
    private static final String TAG = CertModel.class.getSimpleName();

    private Context mContext;
    private CapitalOrderPlugin.LoginListener loginListener;
    private SharedPreferences mPrefs, mPrefs2;
    private CapitalCert capitalCert = new CapitalCert(true);
    private MutableLiveData<CapitalSignData> data = new MutableLiveData<>();
    private MutableLiveData<ItemCapitalData.LoginData> loginData = new MutableLiveData<>();
    private ItemCapitalData.LoginData lastLoginData;

    private static final String CERTDATA = "MdbsCertData";
    private static final String DATE = "MdbsCertDate";
    private static final String RAWDATA = "MdbsCertRAWData";

    /**
     * The plugin lives in a static field on OrderSample, so only the first CertModel creates it,
     * and isTest has no effect on later instances.
     */
    public CertModel(Context context,boolean isTest) {
        mContext = context;
        /* 初始化後台系統 */
        if (OrderSample.capitalPlugin == null) {
            OrderSample.capitalPlugin = new CapitalOrderPlugin(context,isTest);
        }
        // mPrefs holds the certificate cache under the DATE and RAWDATA keys, while mPrefs2
        // supplies the stored user id and password read in init.
        mPrefs = context.getSharedPreferences(CERTDATA, Context.MODE_PRIVATE);
        mPrefs2 = mContext.getSharedPreferences(SetResolution.PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Picks the cached signature or a fresh one; needUpdate starts true, so an empty DATE always
     * leads to updateCert.
     */
    public void Sign(String certPath){
        // 判斷時間
        String dateString = mPrefs.getString(DATE, "");
        boolean needUpdate = true;
        if (dateString != null && !dateString.equals("")) {
            // This pattern must match the endDate text that updateCert stores, because that stored
            // string is what gets parsed here.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date t1 = null;
            try {
                t1 = sdf.parse(dateString);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Calendar cal1 = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(t1);
            // Only an end date strictly later than now keeps the cache; an end date equal to now,
            // or one hour in the past, compares at or below zero and forces an update.
            if (cal2.compareTo(cal1) > 0) {
                needUpdate = false;
            }
        }

        if(needUpdate){
            updateCert(certPath);
        }else{
            // Rebuilds the signature from the JSON written by getJsonString; an empty string makes
            // Gson return null, which is still posted, so observers must handle null.
            String rawData = mPrefs.getString(RAWDATA, "");
            CapitalSignData signData = new Gson().fromJson(rawData, CapitalSignData.class);
            // postValue may be called off the main thread and delivers to observers on the main
            // thread, so Sign works on whichever thread the certificate callback runs.
            data.postValue(signData);
            if(signData != null){
                AppUtil.logLong(TAG,"now:" + signData.getJsonString());
            }
        }
    }

    public MutableLiveData<CapitalSignData> getData(){
        return data;
    }
    public MutableLiveData<ItemCapitalData.LoginData> getLoginData(){
        return loginData;
    }

    public CapitalOrderPlugin getPlugin(){
        return OrderSample.capitalPlugin;
    }

    /**
     * Returns this so it can be chained after the constructor. With an existing login the login
     * data is posted at once and the certificate flow starts; otherwise the flow waits until the
     * listener reports a successful login.
     */
    public CertModel init(Activity activity){
        if(OrderSample.capitalPlugin != null){
            /* 檢查是否已經登入中 */
            if(OrderSample.capitalPlugin.checkLogin(activity,"")){
                loginData.postValue(OrderSample.capitalPlugin.getLoginData());
                capitalCert.initCert(mPrefs2.getString("capital_user_id", ""), mPrefs2.getString("capital_user_pw",""),
                        activity, new CertCallBack() {
                            @Override
                            public void certSuccess(String certData) {
                                Sign(certData);
                            }

                            @Override
                            public void certError(String certError, int reType, String errMsg) {
                            }
                        });
            } else {
                // The listener is built once per CertModel and reused, but it is registered again
                // on every init call made without a current login.
                if (loginListener == null)
                    loginListener = OrderSample.capitalPlugin.new LoginListener() {
                        @Override
                        public void onLoginData(boolean isSuccess, ItemCapitalData entity, ItemCapitalData.LoginData loginData) {
                            // A failed login posts nothing and starts no certificate flow. Inside,
                            // CertModel.this is needed because the callback parameter loginData
                            // hides the field of the same name.
                            if (isSuccess) {
                                /* 設定登入dataItem */
                                CertModel.this.loginData.postValue(loginData);

                                /* 簽名檔 */
                                capitalCert.initCert(mPrefs2.getString("capital_user_id", ""), mPrefs2.getString("capital_user_pw", ""),
                                        activity, new CertCallBack() {
                                            @Override
                                            public void certSuccess(String certData) {
                                                Sign(certData);
                                            }

                                            @Override
                                            public void certError(String certError, int reType, String errMsg) {
                                            }
                                        });
                            }
                        }
                    };
                OrderSample.capitalPlugin.setLoginListener(loginListener);
            }
        }
        return this;
    }

    /**
     * Requests a signature for certPath with two empty extra arguments; the callback builds a
     * CapitalSignData, posts it, logs it and caches it.
     */
    public void updateCert(String certPath){
        capitalCert.getSign(certPath, "", "", new SignCallBack() {
            // The callback delivers endDate before startDate while the constructor takes startDate
            // first, so the call below swaps them; the order matters because Sign reads endDate as
            // the expiry.
            @Override
            public void certSignString(final String certUserId, final String plaintext, final String signText, final String certCN, final String serialNo, final String strCert, final String endDate, final String startDate, final String issuerDN, final String subjectDN, final String fingerPrint) {
                /* 新增憑證實體類 */
                CapitalSignData signData = new CapitalSignData(certUserId, plaintext, signText, certCN, serialNo, strCert, startDate, endDate, issuerDN, subjectDN, fingerPrint);
                data.postValue(signData);

                AppUtil.logLong(TAG,"new:" + signData.getJsonString());
                // endDate becomes the expiry that Sign compares against, and the full JSON becomes
                // what Sign restores; apply writes asynchronously.
                mPrefs.edit().putString(DATE, signData.endDate).putString(RAWDATA, signData.getJsonString()).apply();
            }

            @Override
            public void certError(String certError, int reType, String errMsg) {
            }
        });
    }

    /**
     * 元件-憑證資訊
     */
    public class CapitalSignData {
        /**
         * Gson writes and reads these public fields, so their names are the JSON keys in the
         * RAWDATA cache; a renamed field reads back as null from caches written earlier.
         */
        public String userId;
        public String plaintext;
        public String signText;
        public String certCN;
        public String serialNo;
        public String strCert;
        public String startDate;
        public String endDate;
        /**
         * issdn, subdn and finger receive the issuerDN, subjectDN and fingerPrint values from the
         * sign callback.
         */
        public String issdn;
        public String subdn;
        public String finger;

        public CapitalSignData(String userId, String plaintext, String signText, String certCN, String serialNo, String strCert, String startDate, String endDate, String issdn, String subdn, String fingerPrint) {
            this.userId = userId;
            this.plaintext = plaintext;
            this.signText = signText;
            this.certCN = certCN;
            this.serialNo = serialNo;
            this.strCert = strCert;
            this.startDate = startDate;
            this.endDate = endDate;
            this.issdn = issdn;
            this.subdn = subdn;
            this.finger = fingerPrint;
        }

        /**
         * Produces the JSON that is stored under RAWDATA and logged by Sign and updateCert.
         */
        public String getJsonString() {
            return new Gson().toJson(this);
        }
    }
}
