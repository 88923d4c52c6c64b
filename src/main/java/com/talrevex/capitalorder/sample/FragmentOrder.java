/*
 * Fragment form of the order screen, inflating the same layout as ActivityOrder. newInstance
 * stores the stock id and name as arguments, and onCreateView reads them back under the same keys
 * to pick the stock. The back button is disabled because a host screen holds the fragment. Like
 * the Activity, it starts login on resume and refreshes orders on pause.
 */
package com.talrevex.capitalorder.sample;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talrevex.capitalorder.R;
import com.talrevex.capitalorder.object.order.OrderView;
import com.talrevex.capitalorder.utils.AppUtil;
import com.talrevex.chipquarterback.utils.base.BaseFragment;

public class FragmentOrder extends BaseFragment {

    private OrderView mOrderView;


    /**
     * The keys here must match the ones read in onCreateView.
     */
    public static Fragment newInstance(String pageId, String pageName) {
        Fragment fragment = new FragmentOrder();
        Bundle args = new Bundle();
        args.putString("page_id", pageId);
        args.putString("page_name", pageName);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept in the inherited mContext field for later use.
        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_order, container, false);
        view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Init page
        String pid = "2330", pname = "台積電";
        Bundle bundle = getArguments();
        if (bundle != null) {
            pid = bundle.getString("page_id");
            pname = bundle.getString("page_name");
        }

        mOrderView = (OrderView) view.findViewById(R.id.order_view_test);
        mOrderView.bind(OrderSample.capitalPlugin, OrderSample.certModel);
        mOrderView.setBackButtonEnable(false);
        // When either value is empty, the view gets initLayout with no stock set instead of
        // setStock.
        if (AppUtil.isEmpty((Object) pid) || AppUtil.isEmpty((Object) pname)) {
            mOrderView.initLayout();
        } else {
            mOrderView.setStock(pid, pname);
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        mOrderView.refreshOrders();
    }

    @Override
    public void onResume() {
        super.onResume();
        mOrderView.startLogin();
    }
}
