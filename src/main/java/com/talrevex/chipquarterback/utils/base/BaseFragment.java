/*
 * Fragment base that keeps the host context on attach and builds a ResizeUtil from it, so
 * subclasses can use both from onAttach onward.
 */
package com.talrevex.chipquarterback.utils.base;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.talrevex.chipquarterback.utils.kf.ResizeUtil;

public class BaseFragment extends Fragment {
    protected Context context;
    protected Context mContext;
    protected ResizeUtil resizer;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        resizer = new ResizeUtil(this.context);
        resizer.getPreferences();
    }
}
