/*
 * Shows the broadcast screen: a PushView built in code from the push_type argument and a title bar
 * whose two side buttons open the video and news activities. An edit button appears only for an
 * admin key returned by ApiUtil.queryAdmin. The edit listener opens the push editor and marks
 * PushView for refresh, and onResume then calls refreshIfNeeded when the screen returns. A page
 * event is sent through FridgeUtil each time the view is created.
 */
package com.talrevex.chipquarterback.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.activity.ActivityNews;
import com.talrevex.chipquarterback.activity.ActivityPushEdit;
import com.talrevex.chipquarterback.activity.ActivityVideo;
import com.talrevex.chipquarterback.object.delayListener.DelayClickListener;
import com.talrevex.chipquarterback.object.push.PushView;
import com.talrevex.chipquarterback.object.title.TitleView;
import com.talrevex.chipquarterback.utils.FridgeUtil;
import com.talrevex.chipquarterback.utils.http.AnalyzeJson;
import com.talrevex.chipquarterback.utils.kf.ApiUtil;
import com.project.util.resolution.SetResolution;

public class FragmentPush extends Fragment {
    private Context context;
    private PushView pushView;
    private LinearLayout container;

    private DelayClickListener editListener = new DelayClickListener(1500) {
        @Override
        public void onDelayedClick(View v) {
            Intent intent = new Intent(context, ActivityPushEdit.class);
            ((Activity) context).startActivity(intent);

            // The must-refresh flag is consumed by refreshIfNeeded in onResume, and the tabs are
            // also rebuilt right away.
            if (pushView != null) {
                pushView.setMustRefresh(true);
                pushView.buildTabs();
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        context.getSharedPreferences(SetResolution.PREFS_NAME, Context.MODE_PRIVATE);
        View view = inflater.inflate(R.layout.activity_push, container, false);

        this.container = view.findViewById(R.id.push_layout);

        TitleView titleView = view.findViewById(R.id.push_title_view);
        Bundle bundle = getArguments();
        // The index defaults to 1 when there are no arguments. If a bundle exists without the
        // push_type key, Bundle.getInt returns 0.
        int index = 1;

        if (bundle != null) {
            index = bundle.getInt("push_type");
        }

        pushView = new PushView(context, this, index);
        this.container.addView(pushView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        titleView.setTitle("廣播");
        titleView.setBackBtnBackground(0);
        titleView.setbackListener(null);
        titleView.setCenterRightButtonListener("影音", new DelayClickListener(1500) {
            @Override
            public void onDelayedClick(View view) {
                Intent intent = new Intent(context, ActivityVideo.class);
                context.startActivity(intent);
            }
        });
        titleView.setRightButtonListener("快訊", new DelayClickListener(1500) {
            @Override
            public void onDelayedClick(View view) {
                Intent intent = new Intent(context, ActivityNews.class);
                context.startActivity(intent);
            }
        });

        // The callback hands the raw JSON to PushView, then extracts the admin key. The edit
        // listener is attached only when the key equals the fixed value below; otherwise the title
        // bar gets no edit listener.
        ApiUtil.queryAdmin(context, (json, http) -> {
            pushView.setAdmin(json);
            String admin = new AnalyzeJson(context, http).getAdminKey(json, context.getString(R.string.api_query_admin));

            if ("_KeKeKe".equals(admin)) {
                titleView.setPushEditListeners(9, editListener, null);
            }
        });

        new FridgeUtil(context).sendEvent("page", "broadcast", "廣播頁", "");

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume: runGc is called while the screen is hidden and refreshIfNeeded when
        // it is shown again.
        pushView.runGc();
    }

    @Override
    public void onResume() {
        super.onResume();
        pushView.refreshIfNeeded();
    }

    /**
     * The type is the only argument and becomes the index passed to PushView in onCreateView.
     */
    public static Fragment newInstance(int type) {
        Fragment push = new FragmentPush();
        Bundle bundle = new Bundle();

        bundle.putInt("push_type", type);
        push.setArguments(bundle);
        return push;
    }
}
