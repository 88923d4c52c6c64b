/*
 * Shows a signed-in member's gold balance and the list of gold entries, fetched from the server
 * each time the screen needs refreshing. onResume sends two encrypted requests through
 * requestData, one for the balance and one for the entry list, each answered by its own listener
 * on the shared HttpApiUtil flow. The balance listener renders HTML into goldSumView. The list
 * listener fills goldInfoList, which the inner adapter reads directly, and switches between the
 * RecyclerView and a placeholder view. The needsRefresh flag decides whether a resume triggers
 * another fetch.
 */
package com.talrevex.chipquarterback.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.ItemGoldInfo;
import com.talrevex.chipquarterback.domain.result.ItemResultMember;
import com.talrevex.chipquarterback.object.nullview.LayoutNullView;
import com.talrevex.chipquarterback.object.title.TitleView;
import com.talrevex.chipquarterback.utils.base.BaseLinearLayoutManager;
import com.talrevex.chipquarterback.utils.http.AnalyzeJson;
import com.talrevex.chipquarterback.utils.http.ApiHttpClient;
import com.talrevex.chipquarterback.utils.http.HttpApiUtil;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.chipquarterback.utils.kf.SecurityUtil;
import com.project.util.Utils;
import com.project.util.http.RequestParams;
import com.project.util.resolution.SetResolution;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ActivityMemberCenter extends Activity {

    private Context context; //本頁面的context
    private SharedPreferences prefs;

    private LinearLayout container;
    private TextView goldSumView;
    private List<ItemGoldInfo> goldInfoList;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RelativeLayout nullView;

    /**
     * Starts true so the first onResume fetches; requestData clears it and the top-up button sets
     * it again, so only a return from topping up reloads the data.
     */
    private boolean needsRefresh = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_center);

        //get context & prefs
        context = this;
        // The same preferences hold the member account name and the resolution scale ratio read
        // later by the balance text and the row icons.
        prefs = context.getSharedPreferences(SetResolution.PREFS_NAME, Context.MODE_PRIVATE);

        //init view
        TitleView titleView = findViewById(R.id.member_center_title_view);
        container = findViewById(R.id.member_center_layout);
        goldSumView = findViewById(R.id.member_center_txt_gold_sum);
        recyclerView = findViewById(R.id.member_center_recycler_view);

        // The placeholder is built in code and added to the container hidden; pointListListener
        // shows it when the entry list comes back null or empty.
        nullView = new LayoutNullView().createNullView(context, prefs);
        nullView.setVisibility(View.GONE);
        container.addView(nullView);

        //set view layout manager
        recyclerView.setLayoutManager(new BaseLinearLayoutManager(context));

        //set title
        titleView.setTitle("會員中心");
        titleView.setRightButtonListener("儲值", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                needsRefresh = true;
                AppUtil.checkAppVersion(context);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (needsRefresh) {
            //get member token
            String memberToken = AppUtil.getMemberToken(context);

            //check member token exist
            if (!"".equals(memberToken)) {
                //request data
                requestData(memberToken, String.class);
                // The Type argument only selects the endpoint and listener: String.class means the
                // balance and any other type, here ArrayList.class, means the entry list.
                requestData(memberToken, ArrayList.class);
            }
        }
    }

    /**
     * 請求資料
     */
    private void requestData(String memberToken, Type type) {

        // Cleared on the first of the two calls, so both requests still go out in the same resume.
        needsRefresh = false;

        //create parameter
        HttpApiUtil httpApiUtil = new HttpApiUtil(context);
        String txid = (type == String.class) ? context.getString(R.string.api_get_point) : context.getString(R.string.api_get_point_list);
        SecurityUtil securityUtil = new SecurityUtil();
        ItemResultMember item = new ItemResultMember();
        // Each field takes the return of append on one SecurityUtil instance, and the
        // appendAndHash call ends that chain to give the checksum, so the order of these calls,
        // including the bare "A", must stay as it is.
        item.deviceToken = securityUtil.append(AppUtil.getFcmToken());
        item.deviceUUID = securityUtil.append(Utils.getDeviceUuid(context));
        securityUtil.append("A");
        item.memberToken = securityUtil.append(memberToken);
        item.checksum = securityUtil.appendAndHash(txid);

        RequestParams params = new RequestParams();
        // The JSON of the request item is encrypted with the txid as the second argument, and the
        // txid is also sent in plain so the server can tell which call it is.
        params.add("data", SecurityUtil.encrypt(new Gson().toJson(item), txid));
        params.add("txid", txid);

        // A new HttpApiUtil is made per call, so the two requests and their listeners do not share
        // state.
        httpApiUtil.setFinishListener(type == String.class ? pointListener : pointListListener);
        httpApiUtil.sendRequest(context.getString(R.string.server_domain), params, true, false);
    }

    /**
     * 取得金幣監聽
     */
    private HttpApiUtil.OnHttpApiFinishListener pointListener = new HttpApiUtil.OnHttpApiFinishListener() {
        @Override
        public void onResponse(String response, ApiHttpClient apiHttpClient) {

            //get gold sum
            String goldSum = new AnalyzeJson(context, apiHttpClient).parsePoint(response, context.getString(R.string.api_get_point));

            // Builds two lines of HTML: the stored account name, then the balance with an inline
            // image before it; fromHtml hands each img src to the ImageGetter below.
            goldSumView.setText(Html.fromHtml(prefs.getString("member_account", "") + "<br>您目前還有金幣<br> <img src='2131558468'> <b><big><big>" + goldSum + "枚</big></big></b>", new Html.ImageGetter() {
                @Override
                public Drawable getDrawable(String s) {
                    // The src text is read as an integer resource id; a non-numeric src would
                    // throw NumberFormatException here.
                    int id = Integer.parseInt(s);
                    Drawable drawable;

                    // Lollipop and later pass the theme so themed drawables resolve; older
                    // versions use the single-argument lookup.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        drawable = context.getResources().getDrawable(id, context.getTheme());
                    } else {
                        drawable = context.getResources().getDrawable(id);
                    }

                    // Without bounds an inline drawable draws at zero size; this fixes it to 40 dp
                    // square, for example 80 px at a density of 2.
                    drawable.setBounds(0, 0, Utils.dpToPx(40, context), Utils.dpToPx(40, context));
                    return drawable;
                }
            }, null));
        }
    };

    /**
     * 取得金幣明細監聽
     */
    private HttpApiUtil.OnHttpApiFinishListener pointListListener = new HttpApiUtil.OnHttpApiFinishListener() {
        @Override
        public void onResponse(String response, ApiHttpClient apiHttpClient) {

            //get ItemGoldInfo list
            goldInfoList = new AnalyzeJson(context, apiHttpClient).parseGoldInfo(response, context.getString(R.string.api_get_point_list));

            //notify adapter
            if (goldInfoList != null && goldInfoList.size() > 0) {
                // The adapter is created on the first non-empty answer; later answers only notify,
                // and the adapter picks up the list because it reads the goldInfoList field, which
                // has just been replaced.
                if (adapter == null) {
                    adapter = new AdapterMemberCenter();
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }

                recyclerView.setVisibility(View.VISIBLE);
                nullView.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.GONE);
                nullView.setVisibility(View.VISIBLE);
            }

            // The label is shown whether or not there are entries, once any list answer arrives.
            findViewById(R.id.member_center_txt_label).setVisibility(View.VISIBLE);
        }
    };

    /**
     * Adapter
     */
    private class AdapterMemberCenter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            // Only used once the adapter exists, which happens only after a non-empty list
            // arrived.
            return goldInfoList.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(View.inflate(context, R.layout.adapter_member_center_layout, null));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            //cast ViewHolder
            ViewHolder viewHolder = (ViewHolder) holder;

            //get ItemGoldInfo
            ItemGoldInfo item = goldInfoList.get(position);

            if (item != null) {
                //set icon by sign of point
                if (AppUtil.isInteger(item.point)) {
                    // Zero counts as a gain: "0" and "25" get the add icon, "-50" gets the lower
                    // icon.
                    if (Integer.valueOf(item.point) >= 0) {
                        viewHolder.iconView.setImageResource(R.mipmap.ico_member_add);
                    } else {
                        viewHolder.iconView.setImageResource(R.mipmap.ico_member_lower);
                    }
                }

                //set title
                viewHolder.titleView.setText(item.title);

                //set date
                viewHolder.dateView.setText(item.createTime);
            }
        }

        private class ViewHolder extends RecyclerView.ViewHolder {

            LinearLayout root;
            SimpleDraweeView iconView;
            TextView titleView;
            TextView dateView;

            public ViewHolder(View itemView) {
                super(itemView);
                root = (LinearLayout) itemView;
                iconView = root.findViewById(R.id.adpater_member_center_icon);
                titleView = root.findViewById(R.id.adpater_member_center_txt_msg);
                dateView = root.findViewById(R.id.adapter_member_center_txt_date);

                //set icon width & height
                iconView.getLayoutParams().width = (int) (prefs.getFloat(SetResolution.SCALE_RATIO_KEY, 0) * 30);
                iconView.getLayoutParams().height = (int) (prefs.getFloat(SetResolution.SCALE_RATIO_KEY, 0) * 30);
            }
        }
    }
}
