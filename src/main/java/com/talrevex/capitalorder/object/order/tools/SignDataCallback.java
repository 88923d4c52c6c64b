/*
 * Adapts the certificate library's SignCallBack so that a subclass receives a signing result as
 * one CapitalSignData object through onSignData. bind must be called first to supply the activity
 * and dialog that both outcomes close. On success the subclass runs before the dialog is
 * cancelled; an error only closes the dialog.
 */
package com.talrevex.capitalorder.object.order.tools;

import android.app.Activity;
import android.app.Dialog;

import androidx.annotation.Size;

import com.velrilio.capitalcertlib.Interface.SignCallBack;

/**
 * 回傳的資料包裝
 */
public abstract class SignDataCallback implements SignCallBack {

    private Activity activity;
    private Dialog dialog;

    /**
     * 資料
     */
    public class CapitalSignData {

        public String signedText;
        public String signatureValue;
        public String signerId;
        public String timestamp;

        /**
         * Reads the items by position, in the order certSignString passes them; only the signer
         * id, signed text, signature value and timestamp are kept in fields.
         */
        public CapitalSignData(@Size(min = 10) String... items) {
            String caCertSerial = items[0];
            this.signerId = items[1];
            this.signedText = items[2];
            String signTimestamp = items[3];
            this.signatureValue = items[4];
            String certDetailInfo = items[5];
            String extraInfo1 = items[6];
            String extraInfo2 = items[7];
            String extraInfo3 = items[8];
            this.timestamp = items[9];
            String caCertFirTimestamp = items[10];
        }
    }

    /**
     * 簽章資料接口
     */
    public SignDataCallback bind(final Activity activity, final Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
        // Returns this so bind can be chained onto construction.
        return this;
    }


    @Override
    public void certError(String errorCode, int errorMsgCode, String errorMsg) {
        this.dismissDialog();
    }

    @Override
    public void certSignString(String caCertSerial, String signerId, String signedText, String signTimestamp,
            String signatureValue, String certDetailInfo, String extraInfo1, String extraInfo2, String extraInfo3,
            String timestamp, String caCertFirTimestamp) {
        this.onSignData(
                new CapitalSignData(caCertSerial, signerId, signedText, signTimestamp, signatureValue,
                        certDetailInfo, extraInfo1, extraInfo2, extraInfo3, timestamp, caCertFirTimestamp)
        );
        this.dismissDialog();
    }

    /**
     * 互動取消
     */
    private void dismissDialog() {
        // Does nothing until bind has supplied both objects, or once the activity is finishing.
        if (this.dialog == null || activity == null || activity.isFinishing()) {
            return;
        }
        this.dialog.cancel();

    }

    public abstract void onSignData(final CapitalSignData data);
}
