/*
 * Shows the chips screen: inflates a TitleView and a ChipsView, sets the title and right button
 * text, and ties the ChipsView connection to the fragment lifecycle. chipsView is only assigned in
 * onCreateView, so onPause and onResume depend on that having run first.
 */
package com.talrevex.chipquarterback.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.object.chips.ChipsView;
import com.talrevex.chipquarterback.object.title.TitleView;
import com.talrevex.chipquarterback.utils.base.BaseFragment;
import com.project.util.resolution.SetResolution;

public class FragmentChips extends BaseFragment {

    private ChipsView chipsView;

    public static Fragment newInstance() {
        return new FragmentChips();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        context.getSharedPreferences(SetResolution.SHARED_PREFERENCE, Context.MODE_PRIVATE);

        View v = inflater.inflate(R.layout.activity_chips, container, false);
        TitleView titleView = (TitleView) v.findViewById(R.id.chips_title_view);
        chipsView = (ChipsView) v.findViewById(R.id.chips_view);

        titleView.setTitle("籌碼");
        titleView.setRightButton("觀察");
        titleView.setBackBtnBackground(0);
        titleView.setbackListener(null);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops the connection while the fragment is not visible; onResume restores it.
        chipsView.disconnect();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after the first onCreateView too, so this call also serves as the initial connect
        // from this fragment.
        chipsView.reconnect();
    }
}
