/*
 * Shows the settings screen: a title bar, a SettingView from the layout, and a link row that opens
 * a chat app or its store page after a confirmation dialog. Sizes come from ResizeUtil. An event
 * is sent through FridgeUtil both for the page view and for a confirmed tap. When the fragment
 * pauses, SettingView is asked to push its changes.
 */
package com.talrevex.chipquarterback.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.object.setting.SettingView;
import com.talrevex.chipquarterback.object.title.TitleView;
import com.talrevex.chipquarterback.utils.FridgeUtil;
import com.talrevex.capitalorder.utils.H5;
import com.talrevex.chipquarterback.utils.kf.NativeUtil;
import com.talrevex.chipquarterback.utils.kf.ResizeUtil;
import com.project.util.AlertDialog;

/**
 * A simple {@link Fragment} subclass.
 */
public class FragmentSetting extends Fragment {
    private Context context;
    private SettingView settingView;

    public static Fragment newInstance() {
        return new FragmentSetting();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_setting, container, false);
        // Replaces the params set by the inflater so the root fills a RelativeLayout parent.
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        TitleView titleView = view.findViewById(R.id.setting_title_view);

        titleView.setTitle("設定");
        titleView.setBackBtnBackground(0);
        titleView.setbackListener(null);

        ResizeUtil resizeUtil = new ResizeUtil(context);

        settingView = view.findViewById(R.id.setting_setting_view);

        TextView line = view.findViewById(R.id.setting_go_to_line);
        line.setVisibility(View.VISIBLE);

        ((LinearLayout.LayoutParams) line.getLayoutParams()).setMargins(resizeUtil.scaleWidth(15), resizeUtil.toPixels(5), resizeUtil.scaleWidth(15), resizeUtil.toPixels(0));
        // The margin cast just above needs the row's parent to be a LinearLayout. Vertical padding
        // is toPixels(5) at the top and toPixels(8) at the bottom.
        line.setPadding(0, resizeUtil.toPixels(5), 0, resizeUtil.toPixels(8));
        // Html.fromHtml renders the image tag through the image getter at 23 by 23 converted
        // pixels, followed by a non-breaking space and the label text.
        line.setText(Html.fromHtml(H5.imageTag(R.mipmap.ico_page_line) + H5.getNbsp() + "籌碼四分衛LINE@", H5.createImageGetter(context, 0, 0, resizeUtil.toPixels(23), resizeUtil.toPixels(23)), null));

        line.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirm callback logs a click event, then chooses a target. An empty result
                // from resolvePackage opens the package's store listing through a market URI, and
                // any other result opens the app's own URI. The cancel button gets no listener.
                new AlertDialog().showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), alert -> {
                    new FridgeUtil(context).sendEvent("click", "line", "LINE@", "");
                    String custompackage = "jp.naver.line.android";
                    if ("".equals(NativeUtil.resolvePackage(context, custompackage))) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + custompackage));
                        context.startActivity(i);
                    } else {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("line://home/public/main?id=LINE_ACCOUNT_ID"));
                        context.startActivity(i);
                    }

                    alert.dismiss();
                }, context.getString(R.string.alert_button_cancel), null, "是否前往籌碼四分衛LINE@ ?");
            }
        });

        new FridgeUtil(context).sendEvent("page", "setting", "設定", "");

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Settings edits are handed back on pause, and pushIfChanged decides whether anything is
        // sent.
        settingView.pushIfChanged();
    }
}
