/*
 * Screen for certificate management that shows certificate dates, the serial number and the first
 * login account. onCreate inits the shared certModel held by OrderSample, reads the resolution
 * preferences, then builds views and listeners. After that it observes two LiveData streams on
 * certModel to fill the text fields. The register and update buttons pass a fixed id to certModel,
 * and its later data reaches the screen only through those observers.
 */
package com.talrevex.capitalorder.sample;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.talrevex.capitalorder.R;
import com.talrevex.capitalorder.domain.ItemCapitalData;
import com.talrevex.capitalorder.utils.AppUtil;
import com.talrevex.capitalorder.utils.SetResolution;

public class ActivityCert extends AppCompatActivity implements LifecycleOwner {

    private ImageView back;
    private TextView cert_start, cert_end, cert_sn, account;
    private Button register_cert, update_cert, default_account;
    private LifecycleRegistry mLifecycleRegistry;
    private SharedPreferences mPrefs;

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        // Made on the first call, which comes from the superclass constructor.
        if (mLifecycleRegistry == null) mLifecycleRegistry = new LifecycleRegistry(this);
        return mLifecycleRegistry;
    }

    /**
     * Reads mPrefs, so it must run after mPrefs is assigned in onCreate.
     */
    private void initView(){

        back = (ImageView)findViewById(R.id.back);
        account = (TextView)findViewById(R.id.account);
        cert_start = (TextView)findViewById(R.id.cert_start);
        cert_end = (TextView)findViewById(R.id.cert_end);
        cert_sn = (TextView)findViewById(R.id.cert_sn);
        register_cert = (Button)findViewById(R.id.register_cert);
        update_cert = (Button)findViewById(R.id.update_cert);
        default_account = (Button)findViewById(R.id.default_account);

        // The back icon box is 60 by 35 units, with 25 units of right padding and none on the
        // left, so the image hugs the left edge inside a wider tap target. At density 3 that is
        // 180 by 105 px.
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                (int)(60 * mPrefs.getFloat(SetResolution.DENSITY,0)),
                (int)(35 * mPrefs.getFloat(SetResolution.DENSITY,0))
        );
        back.setPadding(
                (int)(0 * mPrefs.getFloat(SetResolution.DENSITY,0)),
                (int)(5 * mPrefs.getFloat(SetResolution.DENSITY,0)),
                (int)(25 * mPrefs.getFloat(SetResolution.DENSITY,0)),
                (int)(5 * mPrefs.getFloat(SetResolution.DENSITY,0))
        );
        back.setImageResource(R.mipmap.ico_head_back);

        back.setLayoutParams(param);
    }

    private void setListener(){

        register_cert.setOnClickListener(onClickListener);
        update_cert.setOnClickListener(onClickListener);
        default_account.setOnClickListener(onClickListener);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Shared by the three buttons and told apart by view id; register_cert and update_cert call
     * certModel, and any other id falls through with no action.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.register_cert) {

                OrderSample.certModel.Sign("Z000000000");
            } else if (id == R.id.update_cert) {

                OrderSample.certModel.updateCert("Z000000000");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cert);

        // Must come before the getData and getLoginData observers below are registered on
        // certModel.
        OrderSample.certModel.init(this);

        // Assigned before initView, which reads the density from it.
        mPrefs = getSharedPreferences(SetResolution.PREF_NAME, Context.MODE_PRIVATE);

        initView();
        setListener();

        // Null values are skipped, so the fields keep their previous text.
        OrderSample.certModel.getData().observe(this, capitalSignData -> {
            if(capitalSignData != null){
                cert_start.setText(capitalSignData.startDate);
                cert_end.setText(capitalSignData.endDate);
                cert_sn.setText(capitalSignData.serialNo);
            }
        });

        OrderSample.certModel.getLoginData().observe(this, loginData -> {
            if(loginData != null){
                // Expects a non-empty accounts list and shows only its first entry.
                ItemCapitalData.AccountData accountData = loginData.accounts.get(0);
                // market stays 0 unless the text parses as an integer: "3" gives 3, while "A"
                // keeps 0. The product type name is then built from that number.
                int market = 0;
                if(AppUtil.isInteger(accountData.market)){
                    market = Integer.valueOf(accountData.market);
                }
                account.setText(OrderSample.certModel.getPlugin().getProductTypeName(market) + accountData.brokerId + "-" + accountData.acno + " " + accountData.custName);
            }
        });
    }
}
