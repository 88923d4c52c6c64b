/*
 * Shows a list of videos in a RecyclerView, loaded through encrypted server requests, and switches
 * to an admin mode when a separate admin query returns a fixed key. Loads go through httpVideoList
 * or httpUnopenList. Their listeners store the parsed list in the videos field and call
 * refreshAdapter, which either installs a new AdapterVideo or shows the empty-state view. The
 * unOpenVideo string picks which list a pull-to-refresh or resume reloads, and reloadVideo decides
 * whether resuming reloads at all. Admins see delete buttons and can open the upload screen; other
 * users see a lock mask on paid videos and can buy them with points.
 */
package com.talrevex.chipquarterback.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.drawee.drawable.ScaleTypeDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.ItemVideo;
import com.talrevex.chipquarterback.domain.result.ItemResultMember;
import com.talrevex.chipquarterback.domain.result.ItemResultType;
import com.talrevex.chipquarterback.object.ThumbnailUtils;
import com.talrevex.chipquarterback.object.delayListener.DelayClickListener;
import com.talrevex.chipquarterback.object.delayListener.DelayRefreshListener;
import com.talrevex.chipquarterback.object.nullview.LayoutNullView;
import com.talrevex.chipquarterback.object.title.TitleView;
import com.talrevex.chipquarterback.utils.FridgeUtil;
import com.talrevex.chipquarterback.utils.base.BaseLinearLayoutManager;
import com.talrevex.chipquarterback.utils.http.AnalyzeJson;
import com.talrevex.chipquarterback.utils.http.ApiHttpClient;
import com.talrevex.chipquarterback.utils.http.HttpApiUtil;
import com.talrevex.chipquarterback.utils.kf.ApiUtil;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.chipquarterback.utils.kf.SecurityUtil;
import com.project.util.AlertDialog;
import com.project.util.Utils;
import com.project.util.http.RequestParams;
import com.project.util.resolution.SetResolution;

import java.util.List;

public class ActivityVideo extends Activity {
    Context context;
    private SharedPreferences prefs;
    private TitleView titleView;
    private RelativeLayout nullView;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private List<ItemVideo> videos;
    private AdapterVideo adapter;
    private AnalyzeJson au;
    private String adminData;
    /**
     * Holds "true" or "false", copied from the admin toggle button's tag; "true" makes refresh and
     * resume request the unopened list instead of the normal list.
     */
    private String unOpenVideo = "false";
    /**
     * Starts true so the first onResume loads the list; each list request clears it, and
     * itemClickListener sets it again so the list reloads on return.
     */
    private boolean reloadVideo = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        context = this;
        // prefs supplies the resolution scale used to size each row's image and is also passed to
        // the empty-state view builder.
        prefs = context.getSharedPreferences(SetResolution.PREFERENCE_NAME, Context.MODE_PRIVATE);

        titleView = (TitleView) findViewById(R.id.video_title_view);
        nullView = new LayoutNullView().createNullView(context, prefs);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.video_refresh_layout);
        recyclerView = (RecyclerView) findViewById(R.id.video_recycler_view);
        recyclerView.setLayoutManager(new BaseLinearLayoutManager(context));
        ((LinearLayout) recyclerView.getParent()).addView(nullView);
        // The empty-state view was just added to the RecyclerView's parent, which must be a
        // LinearLayout for the cast to work; it starts hidden and refreshAdapter toggles it.
        nullView.setVisibility(View.GONE);

        titleView.setTitle("影音");
        au = new AnalyzeJson(context, null);
        // tu must exist before any response reaches refreshAdapter, which hands every new adapter
        // to it; onLowMemory also uses it.
        tu = new ThumbnailUtils(context);
        refreshLayout.setOnRefreshListener(new DelayRefreshListener(refreshLayout) {
            @Override
            public void onDelayedRefresh() {
                // The spinner is stopped at once, so it does not track the request; the result
                // shows up only through refreshAdapter.
                refreshLayout.setRefreshing(false);
                final String memberToken = AppUtil.getMemberToken(context);
                if ("true".equals(unOpenVideo)) {
                    httpUnopenList(memberToken);
                } else {
                    httpVideoList(memberToken);
                }
            }
        });
        // adminData keeps the raw admin response so onBindViewHolder and itemClickListener can
        // parse it again later; it stays null until this callback runs.
        ApiUtil.queryAdmin(context, new HttpApiUtil.OnHttpApiFinishListener() {
            @Override
            public void onResponse(String response, ApiHttpClient client) {
                adminData = response;
                // Admin features are enabled only when the parsed key equals the fixed string
                // literal; the same comparison is repeated wherever admin behaviour is decided.
                if ("_KeKeKe".equals(new AnalyzeJson(context, client).getAdminKey(response, context.getString(R.string.api_query_admin)))) {
                    titleView.setPushEditListeners(11, itemClickListener, new DelayClickListener(1500) {
                        @Override
                        public void onDelayedClick(View view) {
                            final TextView button = (TextView) view;
                            final String memberToken = AppUtil.getMemberToken(context);
                            // The button's tag is the toggle state: "true" means the unopened list
                            // is showing, so a press switches back to the normal list with the
                            // blue style; otherwise it switches to the unopened list with the
                            // white style.
                            if ("true".equals(button.getTag().toString())) {
                                button.setTag("false");
                                button.setTextColor(Color.parseColor("#FF8CADCD"));
                                button.setBackgroundResource(R.drawable.bg_button_blue);
                                httpVideoList(memberToken);
                            } else {
                                button.setTag("true");
                                button.setTextColor(Color.WHITE);
                                button.setBackgroundResource(R.drawable.bg_button_white);
                                httpUnopenList(memberToken);
                            }
                            // Mirrored into unOpenVideo so pull-to-refresh and onResume keep
                            // requesting whichever list the toggle selects.
                            unOpenVideo = button.getTag().toString();
                        }
                    });
                    // Rebinding lets rows already on screen pick up admin mode, which shows delete
                    // buttons and hides lock masks.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        });

        FridgeUtil ff = new FridgeUtil(context);
        ff.sendEvent("page", "broadcastVideo", "廣播頁>影音頁", "");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // After the thumbnail cache is cleared, the visible rows are rebound if an adapter exists.
        if (tu != null) {
            tu.clearCache();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent always reloads the normal list, whatever the toggle state.
        if (context != null) {
            String memberToken = AppUtil.getMemberToken(context);
            httpVideoList(memberToken);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // For example, returning from the player leaves reloadVideo false, so no request is made,
        // while returning after a row tap finds it true and reloads.
        if (reloadVideo) {
            final String memberToken = AppUtil.getMemberToken(context);
            if ("true".equals(unOpenVideo))
                httpUnopenList(memberToken);
            else
                httpVideoList(memberToken);
        }
    }

    /**
     * Clears reloadVideo, builds an encrypted payload for the video-list txid and posts it to the
     * server domain; videoListListener handles the reply.
     */
    final void httpVideoList(String memberToken) {
        reloadVideo = false;
        HttpApiUtil httpApiUtil = new HttpApiUtil(context);
        String txid = context.getString(R.string.api_video_list);

        // Values pass through friSec.append in a fixed sequence (device token, device UUID, the
        // literal "A", member token), and appendAndHash with the txid returns the checksum, so
        // reordering these calls changes the accumulated checksum input.
        SecurityUtil friSec = new SecurityUtil();
        ItemResultMember data = new ItemResultMember();
        data.deviceToken = friSec.append(AppUtil.getFcmToken());
        data.deviceUUID = friSec.append(Utils.getDeviceUuid(context));
        friSec.append("A");
        data.memberToken = friSec.append(memberToken);
        data.checksum = friSec.appendAndHash(txid);

        RequestParams requestParams = new RequestParams();
        // The payload is serialised with Gson and encrypted with the txid, which is also sent as a
        // separate plain parameter.
        requestParams.add("data", SecurityUtil.encrypt(new Gson().toJson(data), txid));
        requestParams.add("txid", txid);
        httpApiUtil.setFinishListener(videoListListener);
        httpApiUtil.sendRequest(context.getString(R.string.server_domain), requestParams, true, false);
    }

    /**
     * Parses with the same txid string used for the request and replaces the videos field before
     * redrawing.
     */
    private HttpApiUtil.OnHttpApiFinishListener videoListListener = new HttpApiUtil.OnHttpApiFinishListener() {

        @Override
        public void onResponse(String response, ApiHttpClient client) {

            AnalyzeJson au = new AnalyzeJson(context, client);
            String txid = context.getString(R.string.api_video_list);
            videos = au.parseVideos(response, txid);
            refreshAdapter();
        }
    };

    /**
     * Same request shape as httpVideoList; only the txid, which selects the unopened list, and the
     * receiving listener differ.
     */
    private void httpUnopenList(String memberToken) {
        reloadVideo = false;
        HttpApiUtil httpApiUtil = new HttpApiUtil(context);
        String txid = context.getString(R.string.api_not_open_video_list);

        SecurityUtil friSec = new SecurityUtil();
        ItemResultMember data = new ItemResultMember();
        data.deviceToken = friSec.append(AppUtil.getFcmToken());
        data.deviceUUID = friSec.append(Utils.getDeviceUuid(context));
        friSec.append("A");
        data.memberToken = friSec.append(memberToken);
        data.checksum = friSec.appendAndHash(txid);

        RequestParams requestParams = new RequestParams();
        requestParams.add("data", SecurityUtil.encrypt(new Gson().toJson(data), txid));
        requestParams.add("txid", txid);
        httpApiUtil.setFinishListener(unopenedListListener);
        httpApiUtil.sendRequest(context.getString(R.string.server_domain), requestParams, true, false);
    }

    /**
     * Mirrors videoListListener with the unopened-list txid; both write the same videos field, so
     * whichever response arrives last is what the screen shows.
     */
    private HttpApiUtil.OnHttpApiFinishListener unopenedListListener = new HttpApiUtil.OnHttpApiFinishListener() {

        @Override
        public void onResponse(String response, ApiHttpClient client) {

            AnalyzeJson parser = new AnalyzeJson(context, client);
            String txid = context.getString(R.string.api_not_open_video_list);
            videos = parser.parseVideos(response, txid);
            refreshAdapter();
        }
    };

    /**
     * A non-empty list gets a new AdapterVideo, which is given to the thumbnail helper and swapped
     * in; a null or empty list leaves the old adapter in place but hides the RecyclerView behind
     * the empty-state view.
     */
    public void refreshAdapter() {
        if (videos != null && videos.size() > 0) {
            adapter = null;
            adapter = new AdapterVideo(videos);
            tu.releaseAdapter(adapter);
            // Passing false lets the RecyclerView reuse existing item views instead of removing
            // and recycling them before the new adapter binds.
            recyclerView.swapAdapter(adapter, false);
            nullView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            nullView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Handles taps on each row's root layout and acts only for admins: a row with a null tag opens
     * the upload screen with no extra, otherwise the tag, the video id set in onBindViewHolder, is
     * sent as Video_Id.
     */
    private DelayClickListener itemClickListener = new DelayClickListener(1500) {

        @Override
        public void onDelayedClick(View view) {

            // Set before the admin check, so any row tap makes the next onResume reload the list,
            // even when no screen is opened.
            reloadVideo = true;
            if ("_KeKeKe".equals(au.getAdminKey(adminData, context.getString(R.string.api_query_admin)))) {
                if (view.getTag() == null) {
                    Intent intent = new Intent(context, ActivityUpLoad.class);
                    ((Activity) context).startActivity(intent);
                } else {
                    Intent intent = new Intent(context, ActivityUpLoad.class);
                    intent.putExtra("Video_Id", view.getTag().toString());
                    ((Activity) context).startActivity(intent);
                }
            }
        }
    };

    /**
     * onBindViewHolder tags the delete button with the video id only in admin mode and clears the
     * tag otherwise, so the null-tag return stops deletes from non-admin rows.
     */
    private DelayClickListener deleteClickListener = new DelayClickListener(1500) {

        @Override
        public void onDelayedClick(final View view) {

            if ((view.getTag() == null)) {
                return;
            }
            // The delete request is sent only from the confirm button; the cancel button gets no
            // listener.
            new AlertDialog().showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), new AlertDialog.OnAlertClickListener() {
                        @Override
                        public void onAlertClick(Dialog dialog) {
                            dialog.cancel();
                            String memberToken = AppUtil.getMemberToken(context);
                            deleteVideo(memberToken, view.getTag().toString());
                        }
                    }, context.getString(R.string.alert_button_cancel), null,
                    "是否確定刪除？");
        }
    };

    /**
     * Uses the same encrypted request scheme as the list calls, with the video id appended after
     * the member token so it is part of the checksum input.
     */
    public void deleteVideo(String memberToken, String videoId) {
        HttpApiUtil httpApiUtil = new HttpApiUtil(context);
        String txid = context.getString(R.string.api_del_video);

        SecurityUtil friSec = new SecurityUtil();
        ItemResultType data = new ItemResultType();
        data.deviceToken = friSec.append(AppUtil.getFcmToken());
        data.deviceUUID = friSec.append(Utils.getDeviceUuid(context));
        friSec.append("A");
        data.memberToken = friSec.append(memberToken);
        data.id = friSec.append(videoId);
        data.checksum = friSec.appendAndHash(txid);

        RequestParams requestParams = new RequestParams();
        requestParams.add("data", SecurityUtil.encrypt(new Gson().toJson(data), txid));
        requestParams.add("txid", txid);
        httpApiUtil.setFinishListener(deleteResultListener);
        httpApiUtil.sendRequest(context.getString(R.string.server_domain), requestParams, true, false);
    }

    /**
     * When parseCheckMember accepts the reply, the normal list is reloaded; otherwise the screen
     * is left as it is.
     */
    private HttpApiUtil.OnHttpApiFinishListener deleteResultListener = new HttpApiUtil.OnHttpApiFinishListener() {

        @Override
        public void onResponse(String response, ApiHttpClient client) {

            AnalyzeJson parser = new AnalyzeJson(context, client);
            String txid = context.getString(R.string.api_del_video);
            if (parser.parseCheckMember(response, txid)) {
                String memberToken = AppUtil.getMemberToken(context);
                httpVideoList(memberToken);
            }
        }
    };

    /**
     * Holds the list given at construction; refreshAdapter builds a new adapter for each non-empty
     * load rather than updating this one.
     */
    private class AdapterVideo extends RecyclerView.Adapter {

        private List<ItemVideo> videos;

        public AdapterVideo(List<ItemVideo> videos) {
            this.videos = videos;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Inflated with a null parent, so inflation does not apply the root view's XML layout
            // parameters.
            return new ViewHolder(View.inflate(context, R.layout.adapter_video_layout, null));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            final ViewHolder vh = (ViewHolder) holder;
            final ItemVideo video = videos.get(position);
            vh.title.setText(video.title);
            vh.date.setText(video.releaseTime);
            // The row tag carries the video id for itemClickListener.
            vh.layout.setTag(video.id);

            // Admin rows show a delete button tagged with the video id and count as bought, which
            // hides the lock mask below; other rows hide the button and clear its tag and
            // listener, because holders are reused across positions.
            if ("_KeKeKe".equals(au.getAdminKey(adminData, context.getString(R.string.api_query_admin)))) {
                vh.delete.setVisibility(View.VISIBLE);
                vh.delete.setTag(video.id);
                vh.delete.setOnClickListener(deleteClickListener);
                // This changes the shared ItemVideo in the list, so the item stays marked as
                // bought on later binds.
                video.isBuy = "1";
            } else {
                vh.delete.setVisibility(View.GONE);
                vh.delete.setTag(null);
                vh.delete.setOnClickListener(null);
            }

            ((View) vh.img.getParent()).setOnClickListener(new DelayClickListener(1500) {

                @Override
                public void onDelayedClick(View view) {

                    // Tapping the image area opens the player with the video's title and media
                    // link and logs a click event with the release time.
                    Intent intent = new Intent(context, ActivityVideoView.class);
                    intent.putExtra("Video_Title", video.title);
                    intent.putExtra("Video_Url", video.mediaLink);
                    context.startActivity(intent);

                    FridgeUtil ff = new FridgeUtil(context);
                    ff.sendEvent("click", "broadcastVideoClick", "廣播頁>影音頁點選影音", video.releaseTime);
                }
            });

            //是否付款
            if ("0".equals(video.point) || "1".equals(video.isBuy)) {
                // Free videos (point "0") and bought ones need no lock mask.
                vh.maskLayout.setVisibility(View.GONE);
            } else {
                vh.maskLayout.setVisibility(View.VISIBLE);
                // The button carries the ItemVideo for buyClickListener; its label shows the
                // price, e.g. point "5" gives "5枚解鎖", and a null price falls back to the generic
                // unlock label.
                vh.maskBtn.setTag(video);
                vh.maskBtn.setText(video.point == null ? "我要解鎖" : video.point + "枚解鎖");
            }
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }

        /**
         * Finds and styles a row's child views once per holder; the listeners set here are
         * defaults, and onBindViewHolder sets the delete button's listener again for each
         * position.
         */
        private class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            SimpleDraweeView img;
            RelativeLayout maskLayout;
            TextView maskBtn;
            ImageView delete;
            LinearLayout maskFakeLayout;
            TextView fakeMaskText;
            TextView title;
            TextView date;

            public ViewHolder(View view) {
                super(view);
                // The inflated root must be a LinearLayout; it also gets the row click listener.
                layout = (LinearLayout) view;
                maskLayout = (RelativeLayout) layout.findViewById(R.id.adapter_video_lock_layout);
                img = (SimpleDraweeView) layout.findViewById(R.id.adapter_video_img);
                title = (TextView) layout.findViewById(R.id.adapter_video_title);
                date = (TextView) layout.findViewById(R.id.adapter_video_date);
                maskBtn = (TextView) maskLayout.findViewById(R.id.view_lock_mask_btn);
                maskFakeLayout = (LinearLayout) view.findViewById(R.id.view_lock_mask_fake_layout);
                fakeMaskText = (TextView) view.findViewById(R.id.view_lock_mask_fake_txt);
                delete = (ImageView) layout.findViewById(R.id.adapter_video_btn_del);

                // The alternate mask layout is always hidden, and the price button always goes to
                // buyClickListener, whatever video is bound later.
                maskFakeLayout.setVisibility(View.GONE);
                maskBtn.setOnClickListener(buyClickListener);
                // After the mask's padding is cleared, the next two lines size the image container
                // from the stored scale: a scale of 2.0 gives 260 by 200 pixels, and a missing
                // value gives 0 by 0.
                maskLayout.setPadding(0, 0, 0, 0);

                ((RelativeLayout) img.getParent()).getLayoutParams().width = (int) (prefs.getFloat(SetResolution.SCALE, 0) * 130);
                ((RelativeLayout) img.getParent()).getLayoutParams().height = (int) (prefs.getFloat(SetResolution.SCALE, 0) * 100);

                // The lock icon is fixed at 27 by 39 dp, and its container's padding and margins
                // are removed.
                SimpleDraweeView maskImg = (SimpleDraweeView) maskLayout.findViewById(R.id.view_lock_mask_img);
                maskImg.getLayoutParams().width = Utils.dpToPx((float) 27, context);
                maskImg.getLayoutParams().height = Utils.dpToPx((float) 39, context);
                ((LinearLayout) maskImg.getParent()).setPadding(0, 0, 0, 0);
                ((RelativeLayout.LayoutParams) ((LinearLayout) maskImg.getParent()).getLayoutParams()).setMargins(0, 0, 0, 0);
                maskBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                ((LinearLayout.LayoutParams) maskBtn.getLayoutParams()).topMargin = Utils.dpToPx((float) 10, context);

                // A centre-cropped default film drawable is set as the image's background.
                img.setBackground(new ScaleTypeDrawable(context.getResources().getDrawable(R.mipmap.dafult_flim), ScalingUtils.ScaleType.CENTER_CROP));
                // The empty listener makes the mask clickable, so taps on it stop there and do not
                // reach the row's itemClickListener.
                maskLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {}
                });

                delete.setOnClickListener(deleteClickListener);
                layout.setOnClickListener(itemClickListener);
            }
        }
    }

    /**
     * Purchase flow for a locked video: confirm, fetch the member's point balance, buy only if the
     * balance covers the price, then reload the normal list.
     */
    private DelayClickListener buyClickListener = new DelayClickListener(1500) {

        @Override
        public void onDelayedClick(View view) {

            // The tag is the ItemVideo set in onBindViewHolder; a button never bound to a locked
            // video has no tag and does nothing.
            final ItemVideo video = (ItemVideo) view.getTag();
            if (video == null) {
                return;
            }
            new AlertDialog().showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), new AlertDialog.OnAlertClickListener() {
                        @Override
                        public void onAlertClick(Dialog dialog) {
                            dialog.cancel();
                            final String memberToken = AppUtil.getMemberToken(context);
                            // Nothing is requested unless the stored member token is non-empty.
                            if (!"".equals(memberToken)) {
                                ApiUtil.getPoint(context, memberToken, String.class, new HttpApiUtil.OnHttpApiFinishListener() {
                                    @Override
                                    public void onResponse(String response, ApiHttpClient client) {

                                        AnalyzeJson au = new AnalyzeJson(context, client);
                                        String point = au.parsePoint(response, context.getString(R.string.api_get_point));
                                        try {
                                            // Both values are parsed as integers: a balance of
                                            // "12" against a price of "5" goes on to buy, while
                                            // "3" against "5" shows the insufficient-coins alert;
                                            // a null or non-numeric value throws, is caught below,
                                            // and no alert appears.
                                            if ((Integer.valueOf(point) >= Integer.valueOf(video.point))) {
                                                ApiUtil.buy(context, memberToken, "1", video.id, new HttpApiUtil.OnHttpApiFinishListener() {
                                                    @Override
                                                    public void onResponse(String response, ApiHttpClient client) {
                                                        AnalyzeJson au = new AnalyzeJson(context, client);
                                                        if (au.parseCheckMember(response, context.getString(R.string.api_buy))) {
                                                            // The reload happens only after the server confirms
                                                            // the purchase, and it requests the normal list even
                                                            // if the unopened list was showing.
                                                            httpVideoList(memberToken);
                                                        }
                                                    }
                                                });
                                            } else {
                                                new AlertDialog().showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), null, null, null,
                                                        "金幣不足");
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    }, context.getString(R.string.alert_button_cancel), null,
                    "是否確定購買？");
        }
    };

    /**
     * Declared here but assigned in onCreate; refreshAdapter and onLowMemory both use it.
     */
    private ThumbnailUtils tu;
}
