/*
 * Builds the home screen and, on devices with fingerprint hardware, asks whether to turn on
 * fingerprint login, storing the answer as a string in the SetResolution shared preferences.
 * setupButtons then adds a button for the first label, sized by the SCALE value from the same
 * preferences, and hides the whole column. Exceptions from the fingerprint check are caught so the
 * screen still builds.
 */
package com.talrevex.chipquarterback.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.Fragment;

import com.talrevex.chipquarterback.R;
import com.project.util.AlertDialog;
import com.project.util.resolution.SetResolution;

public class FragmentHome extends Fragment {

    private Context context;
    private SharedPreferences prefe;
    private String[] labels = { "實境秀", "產業看盤"};
    private LinearLayout buttonLayout;

    private View.OnClickListener clickListener = v -> {
        TextView t = (TextView) v;
        String label = t.getText().toString();
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        prefe = context.getSharedPreferences(SetResolution.SHARED_PREFERENCE, Context.MODE_PRIVATE);

        View v = inflater.inflate(R.layout.activity_home, container,false);

        try {
            // FingerprintManagerCompat is only consulted on Android M or later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                FingerprintManagerCompat manager = FingerprintManagerCompat.from(context);
                if (manager != null && manager.isHardwareDetected()) {
                    // Defaults to true, so a missing flag still allows the prompt.
                    if (prefe.getBoolean("is_member_login", true)) {
                        // The prompt shows only while the key is unset or empty; either button
                        // stores "True" or "False", so later visits skip it, while dismissing
                        // without a button asks again next time.
                        if (prefe.getString("figner_print_enable", "").equals("")) {
                            AlertDialog alertDialog = new AlertDialog();
                            alertDialog.showErrorAlertWithIcon(context, "開啟", new AlertDialog.OnAlertClickListener() {
                                @Override
                                public void onAlertClick(Dialog dialog) {
                                    // commit writes synchronously, so the choice is saved before
                                    // the dialog is cancelled.
                                    prefe.edit().putString("figner_print_enable", "True").commit();
                                    dialog.cancel();
                                }
                            }, "關閉", new AlertDialog.OnAlertClickListener() {
                                @Override
                                public void onAlertClick(Dialog dialog) {
                                    prefe.edit().putString("figner_print_enable", "False").commit();
                                    dialog.cancel();
                                }
                            }, "是否開啟指紋登入功能 ?");
                        }
                    }
                }
            }
        } catch (Exception e) {
        }


        setupButtons(v, labels);

        return v;
    }

    public static Fragment newInstance() {
        return new FragmentHome();
    }


    private void setupButtons(View v, String[] labels) {
        buttonLayout = (LinearLayout)v.findViewById(R.id.home_btn_layout);
        // Every size is multiplied by the stored SCALE, which defaults to 0 and then gives zero
        // sizes; at scale 1.5 the top padding is 120 px.
        buttonLayout.setPadding(0,(int)( 80 * prefe.getFloat(SetResolution.SCALE,0) ),0,0);
        // The bound of 1 builds a button for labels[0] only.
        for (int i = 0; i < 1; i++) {
            TextView button = new TextView(context);
            // At scale 2 each button is 220 by 180 px with a 20 px bottom margin.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)( 110 * prefe.getFloat(SetResolution.SCALE,0)), (int)( 90 * prefe.getFloat(SetResolution.SCALE,0)));
            lp.setMargins(0,0,0,(int)( 10 * prefe.getFloat(SetResolution.SCALE,0)));
            button.setBackgroundColor(Color.parseColor("#7500C1F5"));
            button.setGravity(Gravity.CENTER);
            button.setTypeface(Typeface.DEFAULT_BOLD);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            button.setTextColor(0xffffffff);
            button.setText(labels[i]);
            button.setOnClickListener(clickListener);
            buttonLayout.addView(button, lp);
        }
        // The column is hidden right after being built and takes no layout space.
        buttonLayout.setVisibility(View.GONE);
    }
}
