/*
 * Builds a settings list inside a SettingView and handles what each row does. init loads the label
 * array, drops rows that the stored login state or the device can't use, has LayoutSettingView
 * create the RecyclerView, and attaches AdapterSetting. The adapter picks each row's look and
 * click action by label text. All shared state lives in one ClassVariable object: context,
 * preferences, list, adapter and two push-status strings. The push row's value comes from a server
 * request at init. Toggling it only changes pushStatus locally, and pushIfChanged must be called
 * later to send the new value when it differs from the last server value.
 */
package com.talrevex.chipquarterback.object.setting;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.activity.ActivityChangePwd;
import com.talrevex.chipquarterback.activity.ActivityMemberCenter;
import com.talrevex.chipquarterback.activity.ActivityTutorial;
import com.talrevex.chipquarterback.domain.result.ItemResultPush;
import com.talrevex.chipquarterback.object.login.LoginView;
import com.talrevex.chipquarterback.utils.FridgeUtil;
import com.talrevex.chipquarterback.utils.http.AnalyzeJson;
import com.talrevex.chipquarterback.utils.http.ApiHttpClient;
import com.talrevex.chipquarterback.utils.http.HttpApiUtil;
import com.talrevex.chipquarterback.utils.kf.ApiUtil;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.chipquarterback.utils.kf.NativeUtil;
import com.talrevex.chipquarterback.utils.kf.SecurityUtil;
import com.project.util.AlertDialog;
import com.project.util.Utils;
import com.project.util.http.RequestParams;
import com.project.util.resolution.SetResolution;
import com.zcw.togglebutton.ToggleButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InitSettingView
{
    /**
     * Holds every piece of shared state. It is created in init, and all listeners below
     * dereference it, so they must not run before init.
     */
    ClassVariable classVariable;
    /**
     * Used only to create classVariable.recyclerView and add it to the SettingView.
     */
    private LayoutSettingView layoutView;

    /**
     * Handles the reply to updatePushSwitch. It only passes the response to AnalyzeJson under the
     * push-switch txid and does not change savedPushStatus.
     */
    private HttpApiUtil.OnHttpApiFinishListener pushSwitchListener = new HttpApiUtil.OnHttpApiFinishListener()
    {
        @Override
        public void onResponse(String response, ApiHttpClient httpClient)
        {
            AnalyzeJson analyzeJson = new AnalyzeJson(classVariable.context, httpClient);
            String api_push_switch = classVariable.context.getString(R.string.api_push_switch);
            analyzeJson.parseCheckMember(response, api_push_switch);
        }
    };

    /**
     * Handles the reply to fetchPushStatus. On success both savedPushStatus and pushStatus take
     * the server value, so pushIfChanged sees no difference until the user flips the switch. The
     * list is then re-bound so the push row shows that value.
     */
    private HttpApiUtil.OnHttpApiFinishListener pushStatusListener = new HttpApiUtil.OnHttpApiFinishListener()
    {
        @Override
        public void onResponse(String response, ApiHttpClient httpClient)
        {
            AnalyzeJson analyzeJson = new AnalyzeJson(classVariable.context, httpClient);
            String api_push_status = classVariable.context.getString(R.string.api_push_status);
            if (analyzeJson.updatePushStatus(response, api_push_status))
            {
                classVariable.savedPushStatus = analyzeJson.getResponseValue("push_status");
                classVariable.pushStatus = analyzeJson.getResponseValue("push_status");
                // init sets the adapter before sending the request, so normally
                // notifyDataSetChanged runs; the null branch attaches a new adapter otherwise.
                if (classVariable.adapter == null)
                {
                    classVariable.adapter = new AdapterSetting();
                    classVariable.recyclerView.setAdapter(classVariable.adapter);
                }
                else
                {
                    classVariable.adapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Only records the choice as "1" or "0"; nothing is sent until pushIfChanged runs. Example:
     * the server value is "1" and the user turns it off, so pushStatus becomes "0" while
     * savedPushStatus stays "1".
     */
    private ToggleButton.OnToggleChanged pushToggleListener = new ToggleButton.OnToggleChanged()
    {
        @Override
        public void onToggle(boolean b)
        {
            classVariable.pushStatus = b ? "1" : "0";
        }
    };

    /**
     * Turning ordering off saves false at once. Turning it on first asks for confirmation, and
     * both the off path and the confirm button call navigateAfterLogin with 0.
     */
    private ToggleButton.OnToggleChanged orderToggleListener = new ToggleButton.OnToggleChanged()
    {
        @Override
        public void onToggle(final boolean on)
        {
            if (!on)
            {
                classVariable.preferences.edit().putBoolean("order_type", on).apply();
                classVariable.adapter.notifyDataSetChanged();
                LoginView.navigateAfterLogin(classVariable.context, 0);
            }
            else
            {
                AlertDialog alertDialog = new AlertDialog();
                alertDialog.showErrorAlertWithIcon(classVariable.context, classVariable.context.getString(R.string.alert_button_ok), new AlertDialog.OnAlertClickListener()
                {
                    @Override
                    public void onAlertClick(Dialog dialog)
                    {
                        LoginView.navigateAfterLogin(classVariable.context, 0);
                        classVariable.preferences.edit().putBoolean("order_type", on).apply();
                        dialog.cancel();
                    }
                }, classVariable.context.getString(R.string.alert_button_cancel), new AlertDialog.OnAlertClickListener()
                {
                    @Override
                    public void onAlertClick(Dialog dialog)
                    {
                        // Re-binding after writing false moves the switch back to off, since
                        // onBindViewHolder sets the switch from the stored order_type.
                        classVariable.preferences.edit().putBoolean("order_type", false).apply();
                        classVariable.adapter.notifyDataSetChanged();
                        dialog.cancel();
                    }
                }, classVariable.context.getString(R.string.order_start_note));
            }

        }
    };

    /**
     * Writes "True" or "False" as strings under the "figner_print_enable" key, which
     * onBindViewHolder compares with "True". Without a member or dplayer login it shows an alert
     * and writes nothing, so the stored value stays as it was.
     */
    private ToggleButton.OnToggleChanged fingerprintToggleListener = new ToggleButton.OnToggleChanged()
    {
        @Override
        public void onToggle(final boolean on)
        {
            if (!classVariable.preferences.getBoolean("is_member_login", false) && !classVariable.preferences.getBoolean("is_dplayer_login", false)) {
                    AlertDialog alertDialog = new AlertDialog();
                    alertDialog.showErrorAlertWithIcon(classVariable.context, classVariable.context.getString(R.string.alert_button_ok), null, null, null, "非會員登入帳號 !");
            }
            else
            {
                classVariable.preferences.edit().putString("figner_print_enable", on ? "True" : "False").apply();
            }

        }
    };

    /**
     * Order matters. Preferences and items must exist before layout and filtering, and the
     * RecyclerView must exist before setAdapter. Filtering runs before the adapter is made, so its
     * first count excludes hidden rows, and setItemClickListener needs the adapter. The push
     * status is fetched only when the member token is non-empty.
     */
    void init(Context context, final SettingView view)
    {
        classVariable = new ClassVariable();
        classVariable.context = context;
        classVariable.settingView = view;
        // Copied into a new ArrayList because Arrays.asList returns a fixed-size list, and the
        // clear in removeItem would throw on it.
        classVariable.items = new ArrayList<>(Arrays.asList(classVariable.context.getResources().getStringArray(R.array.setting_item)));
        classVariable.preferences = classVariable.context.getSharedPreferences(SetResolution.PREFS_NAME, Context.MODE_PRIVATE);

        layoutView = new LayoutSettingView();
        layoutView.layout(classVariable);
        filterHiddenItems();
        classVariable.adapter = new AdapterSetting();
        classVariable.recyclerView.setAdapter(classVariable.adapter);

        setItemClickListener();

        String member_token = AppUtil.getMemberToken(classVariable.context);
        if (!"".equals(member_token))
        {
            fetchPushStatus(member_token);
        }
    }

    /**
     * Runs on the label list before the adapter is built. Each removal goes through removeItem, so
     * a label missing from the array is simply ignored.
     */
    private void filterHiddenItems()
    {
        //device 類型會員隱藏購買項目
        if ("device".equals(classVariable.preferences.getString("member_type", "")))
        {
            removeItem("購買項目");
        }

        //非會員隱藏 修改密碼、指紋登入；無指紋硬體隱藏 指紋登入
        if (!classVariable.preferences.getBoolean("is_member_login", false) && !classVariable.preferences.getBoolean("is_dplayer_login", false))
        {
            removeItem("修改密碼");
            removeItem("指紋登入");
        }
        else
        {
            // FingerprintManagerCompat is queried only from API 23 (M) up. Older devices and any
            // exception from the query are both treated as having no hardware.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                try
                {
                    FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(classVariable.context);
                    if (!fingerprintManager.isHardwareDetected())
                    {
                        removeItem("指紋登入");
                    }
                }
                catch (Exception e)
                {
                    removeItem("指紋登入");
                }
            }
            else
            {
                removeItem("指紋登入");
            }
        }
    }

    /**
     * Dispatches on the label at the clicked position rather than on the index, so rows removed at
     * init and the resulting position shifts don't change behaviour. Labels with no case, such as
     * the toggle rows, do nothing on click.
     */
    private void setItemClickListener()
    {
        classVariable.adapter.setListener(new AdapterSettingListener()
        {
            @Override
            public void onItemClick(final int position)
            {
                switch (classVariable.items.get(position))
                {
                    case "會員中心":
                        Intent intent = new Intent(classVariable.context, ActivityMemberCenter.class);
                        classVariable.context.startActivity(intent);
                        break;

                    case "修改密碼":
                        // Checks the login flags again at click time rather than relying on the
                        // row having been filtered out at init.
                        if (!classVariable.preferences.getBoolean("is_member_login", false) && !classVariable.preferences.getBoolean("is_dplayer_login", false))
                        {
                            AlertDialog alertDialog = new AlertDialog();
                            alertDialog.showErrorAlertWithIcon(classVariable.context, classVariable.context.getString(R.string.alert_button_ok), null, null, null, "非會員登入帳號 !");
                        }
                        else
                        {
                            Intent intent1 = new Intent(classVariable.context, ActivityChangePwd.class);
                            classVariable.context.startActivity(intent1);
                        }
                        break;

                    case "最新版檢查":
                        // Records a click event through FridgeUtil before the version request is
                        // sent.
                        new FridgeUtil(classVariable.context).sendEvent("click", "", "最新版檢查", "");

                        ApiUtil.forceUpdateApp(classVariable.context, new HttpApiUtil.OnHttpApiFinishListener()
                        {
                            @Override
                            public void onResponse(String response, ApiHttpClient httpClient)
                            {
                                AnalyzeJson analyzeJson = new AnalyzeJson(classVariable.context, httpClient);
                                String api_forcibly_update_app = classVariable.context.getString(R.string.api_forcibly_update_app);

                                // A true result leads to the update prompt. The verifyVersion
                                // value is stored as "use_service" with commit, which writes
                                // synchronously, and the dialog's button opens the store listing.
                                // Any other result shows the already-latest notice.
                                if (analyzeJson.parseVerifyVersion(response, api_forcibly_update_app))
                                {
                                    classVariable.preferences.edit().putString("use_service", analyzeJson.getResponseValue("verifyVersion")).commit();
                                    AlertDialog alertDialog = new AlertDialog();
                                    alertDialog.showErrorAlertWithIcon(classVariable.context, classVariable.context.getString(R.string.alert_button_ok), new AlertDialog.OnAlertClickListener()
                                    {
                                        @Override
                                        public void onAlertClick(Dialog dialog)
                                        {
                                            // Targets the store app package first. If starting
                                            // that intent throws, for example because that app is
                                            // absent, the same URL is opened without a package so
                                            // any handler can take it.
                                            try
                                            {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.talrevex.chipquarterback"));
                                                intent.setPackage("com.android.vending");
                                                classVariable.context.startActivity(intent);
                                            }
                                            catch (Exception e)
                                            {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.talrevex.chipquarterback"));
                                                classVariable.context.startActivity(intent);
                                            }
                                        }
                                    }, null, null, classVariable.context.getString(R.string.alert_button_update));
                                }
                                else
                                {
                                    AlertDialog alertDialog = new AlertDialog();
                                    alertDialog.showErrorAlertWithIcon(classVariable.context, classVariable.context.getString(R.string.alert_button_ok), new AlertDialog.OnAlertClickListener()
                                    {
                                        @Override
                                        public void onAlertClick(Dialog dialog)
                                        {
                                            dialog.cancel();
                                        }
                                    }, null, null, "已是最新版本");
                                }
                            }
                        });

                        break;

                    case "使用說明":
                        new FridgeUtil(classVariable.context).sendEvent("page", "settingUse", "使用說明頁", "");

                        Intent intent2 = new Intent(classVariable.context, ActivityTutorial.class);
                        classVariable.context.startActivity(intent2);
                        break;

                    case "聯絡我們":
                        new FridgeUtil(classVariable.context).sendEvent("click", "settingService", "聯絡我們", "");

                        NativeUtil.sendEmail(classVariable.context, "", "");
                        break;

                    // Runs five dialogs in sequence, and each confirm cancels the current dialog
                    // and opens the next. The third is an edit dialog whose text is carried to the
                    // last step and inserted into R.string.unsubsscribe with String.format before
                    // an email is composed. Cancel buttons get null listeners here, so declining
                    // at any step never reaches the email.
                    case "取消訂閱":
                        AlertDialog alertDialog = new AlertDialog();
                        alertDialog.showErrorAlert(classVariable.context, classVariable.context.getString(R.string.alert_check1_ok), new AlertDialog.OnAlertClickListener()
                        {
                            @Override
                            public void onAlertClick(Dialog dialog)
                            {
                                dialog.cancel();
                                AlertDialog alertDialog = new AlertDialog();
                                alertDialog.showErrorAlert(classVariable.context, classVariable.context.getString(R.string.alert_check2_ok), new AlertDialog.OnAlertClickListener()
                                {
                                    @Override
                                    public void onAlertClick(Dialog dialog)
                                    {
                                        dialog.cancel();
                                        AlertDialog alertDialog = new AlertDialog();
                                        alertDialog.showEditAlert(classVariable.context, classVariable.context.getString(R.string.alert_check3_ok), new AlertDialog.OnEditAlertClickListener() {
                                         @Override
                                         public void onEditAlertClick(Dialog dialog, String text)
                                         {
                                             dialog.cancel();
                                             AlertDialog alertDialog = new AlertDialog();
                                             alertDialog.showErrorAlert(classVariable.context, classVariable.context.getString(R.string.alert_check2_ok), new AlertDialog.OnAlertClickListener()
                                             {
                                                 @Override
                                                 public void onAlertClick(Dialog dialog)
                                                 {
                                                     dialog.cancel();
                                                     AlertDialog alertDialog = new AlertDialog();
                                                     alertDialog.showErrorAlert(classVariable.context, classVariable.context.getString(R.string.alert_check2_ok), new AlertDialog.OnAlertClickListener()
                                                     {
                                                         @Override
                                                         public void onAlertClick(Dialog dialog)
                                                         {
                                                             dialog.cancel();
                                                             String sendText = classVariable.context.getString(R.string.unsubsscribe);
                                                             // text is the value typed into the third dialog,
                                                             // captured by the nested listeners.
                                                             NativeUtil.sendEmail(classVariable.context, "[籌碼四分衛] 取消訂閱", String.format(sendText, text));
                                                         }
                                                     }, classVariable.context.getString(R.string.alert_check2_cancel), null, classVariable.context.getString(R.string.unsubcheck5));
                                                 }
                                             }, classVariable.context.getString(R.string.alert_check2_cancel), null, classVariable.context.getString(R.string.unsubcheck4));
                                         }
                                     }, classVariable.context.getString(R.string.alert_check3_cancel), null, "取消訂閱", classVariable.context.getString(R.string.unsubcheck3), "");
                                    }
                                }, classVariable.context.getString(R.string.alert_check2_cancel), null, classVariable.context.getString(R.string.unsubcheck2));
                            }
                        }, classVariable.context.getString(R.string.alert_check1_cancel), null, classVariable.context.getString(R.string.unsubcheck1));
                        break;

                    case "購買項目":
                        AppUtil.checkAppVersion(classVariable.context);
                        break;

                    case "登出":
                        String eventLabel_logout = "logout";
                        new FridgeUtil(classVariable.context).sendEvent("click", eventLabel_logout, "登出", "");


                        // The logout call runs only after the user confirms, but the event above
                        // is sent on the first tap whether or not they confirm.
                        AlertDialog alertDialog1 = new AlertDialog();
                        alertDialog1.showErrorAlertWithIcon(classVariable.context, classVariable.context.getString(R.string.alert_button_ok), new AlertDialog.OnAlertClickListener()
                        {
                            @Override
                            public void onAlertClick(Dialog dialog)
                            {
                                AppUtil.logout(classVariable.context);
                            }
                        }, classVariable.context.getString(R.string.alert_button_cancel), null, classVariable.context.getString(R.string.alert_logout));
                        break;
                }
            }
        });
    }

    /**
     * Sends the push setting only when pushStatus is non-empty, differs from savedPushStatus and a
     * member token exists. Example: saved "1" and current "0" sends "0". A pushStatus of "",
     * meaning no reply and no toggle yet, sends nothing.
     */
    public void pushIfChanged()
    {
        if (null != classVariable.pushStatus && !"".equals(classVariable.pushStatus))
        {
            if (!classVariable.pushStatus.equals(classVariable.savedPushStatus))
            {
                String member_token = AppUtil.getMemberToken(classVariable.context);
                if (!"".equals(member_token))
                {
                    updatePushSwitch(member_token, classVariable.pushStatus);
                }
            }
        }
    }

    /**
     * Reads classVariable.items directly on every count and bind, so any change to that list shows
     * only after a notify call.
     */
    class AdapterSetting extends RecyclerView.Adapter<AdapterSetting.ViewHolder>
    {
        private AdapterSettingListener listener;

        void setListener(AdapterSettingListener listener)
        {
            this.listener = listener;
        }

        /**
         * The position doubles as the id, so an id names a row slot, not a label.
         */
        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public int getItemCount()
        {
            return classVariable.items.size();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            // Padding is 15 times the stored SetResolution.SCALE on every side, and with no stored
            // scale the default 0 gives no padding. Example: scale 2.0 gives 30 px.
            View view = View.inflate(classVariable.context, R.layout.adapter_setting_item, null);
            float unit = classVariable.preferences.getFloat(SetResolution.SCALE, 0);
            view.setPadding((int) (unit * 15), (int) (unit * 15), (int) (unit * 15), (int) (unit * 15));
            final ViewHolder holder = new ViewHolder(view);
            // The click reads getAdapterPosition at tap time, so the index matches the current
            // list rather than the list as it was at creation.
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (listener != null)
                    {
                        listener.onItemClick(holder.getAdapterPosition());
                    }
                }
            });
            return holder;
        }

        /**
         * Every branch sets the visibility of the arrow, switch and value views, because holders
         * are reused and a row would otherwise keep the previous row's layout. Text and view sizes
         * are reset on each bind for the same reason.
         */
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position)
        {
            holder.titleText.setText(classVariable.items.get(position));
            holder.iconView.setBackgroundResource(R.mipmap.icon_arrow_close);
            holder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            holder.versionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            holder.iconView.getLayoutParams().width = Utils.dpToPx(20, classVariable.context);
            holder.iconView.getLayoutParams().height = Utils.dpToPx(20, classVariable.context);
            // The switch is 24 by 40 times the scale: at scale 2.0 that is 48 by 80 px, and 0 by 0
            // if no scale is stored.
            holder.toggle.getLayoutParams().height = (int) (classVariable.preferences.getFloat(SetResolution.SCALE, 0) * 24);
            holder.toggle.getLayoutParams().width = (int) (classVariable.preferences.getFloat(SetResolution.SCALE, 0) * 40);

            if ("下單功能".equals(classVariable.items.get(position)))
            {
                holder.iconView.setVisibility(View.GONE);
                holder.toggle.setVisibility(View.VISIBLE);
                holder.versionText.setVisibility(View.GONE);
                // The switch state comes from the stored "order_type" on each bind, which is how
                // the cancel path in orderToggleListener resets it.
                if (classVariable.preferences.getBoolean("order_type", false))
                {
                    holder.toggle.setToggleOn(true);
                }
                else
                {
                    holder.toggle.setToggleOff(true);
                }

                holder.toggle.setOnToggleChanged(orderToggleListener);
            }
            else if ("推播通知".equals(classVariable.items.get(position)))
            {
                holder.iconView.setVisibility(View.GONE);
                holder.toggle.setVisibility(View.VISIBLE);
                holder.versionText.setVisibility(View.GONE);
                // pushStatus is "" until the server reply arrives, so the row shows off until
                // then.
                if (classVariable.pushStatus.equals("1"))
                {
                    holder.toggle.setToggleOn(true);
                }
                else
                {
                    holder.toggle.setToggleOff(true);
                }
                holder.toggle.setOnToggleChanged(pushToggleListener);
            }
            else if ("版本".equals(classVariable.items.get(position)))
            {
                holder.iconView.setVisibility(View.GONE);
                holder.toggle.setVisibility(View.GONE);
                holder.versionText.setVisibility(View.VISIBLE);
                // Removes the fixed title text and any newline from app_name, so only the
                // remainder is appended after the version number. If app_name is just that title,
                // nothing follows the number.
                String buildInfo = classVariable.context.getString(R.string.app_name).replace("籌碼四分衛","").replace("\n", "");
                holder.versionText.setText("1.17.1.1 " + buildInfo);
            }
            else if ("指紋登入".equals(classVariable.items.get(position)))
            {
                holder.iconView.setVisibility(View.GONE);
                holder.toggle.setVisibility(View.VISIBLE);
                holder.versionText.setVisibility(View.GONE);
                holder.toggle.setOnToggleChanged(fingerprintToggleListener);
                if (classVariable.preferences.getString("figner_print_enable", "False").equals("True"))
                {
                    holder.toggle.setToggleOn(false);
                }
                else
                {
                    holder.toggle.setToggleOff(false);
                }
            }
            else if ("訂閱狀態".equals(classVariable.items.get(position)))
            {
                holder.iconView.setVisibility(View.GONE);
                holder.toggle.setVisibility(View.GONE);
                holder.versionText.setVisibility(View.VISIBLE);
                // Only "1" counts as subscribed; a missing or different member_status shows the
                // guest text.
                if ("1".equals(classVariable.preferences.getString("member_status", "")))
                {
                    holder.versionText.setText("訂閱中");
                }
                else
                {
                    holder.versionText.setText("訪客");
                }
            }
            else if ("登出".equals(classVariable.items.get(position)) || "聯絡我們".equals(classVariable.items.get(position)) || "取消訂閱".equals(classVariable.items.get(position)) || "最新版檢查".equals(classVariable.items.get(position)))
            {
                holder.iconView.setVisibility(View.GONE);
                holder.toggle.setVisibility(View.GONE);
                holder.versionText.setVisibility(View.GONE);
            }
            else
            {
                holder.iconView.setVisibility(View.VISIBLE);
                holder.toggle.setVisibility(View.GONE);
                holder.versionText.setVisibility(View.GONE);
            }
        }

        class ViewHolder extends RecyclerView.ViewHolder
        {
            TextView titleText, versionText;
            ImageView iconView;
            ToggleButton toggle;

            ViewHolder(@NonNull View itemView)
            {
                super(itemView);
                titleText = itemView.findViewById(R.id.adapter_setting_text);
                iconView = itemView.findViewById(R.id.adapter_setting_icon);
                toggle = itemView.findViewById(R.id.adapter_setting_toggle);
                versionText = itemView.findViewById(R.id.adapter_setting_version);
            }
        }
    }

    /**
     * Receives the adapter position of a tapped row, which indexes classVariable.items.
     */
    public interface AdapterSettingListener
    {
        void onItemClick(int position);
    }

    /**
     * One instance is shared by InitSettingView, LayoutSettingView and the adapter, and
     * recyclerView is filled in by LayoutSettingView.layout. savedPushStatus holds the last server
     * value and pushStatus the current switch value. Both start as "", which the code treats as
     * unknown.
     */
    class ClassVariable
    {
        Context context;
        SettingView settingView;
        SharedPreferences preferences;
        RecyclerView recyclerView;
        List<String> items;
        AdapterSetting adapter;
        String savedPushStatus = "";
        String pushStatus = "";
    }

    /**
     * Rebuilds the same list object from a copy with the label removed. List.remove drops only the
     * first match and leaves the list unchanged when the label is absent. Example: removing a
     * label from [A, label, B] leaves [A, B].
     */
    private void removeItem(String item)
    {
        List<String> arr = new ArrayList();
        arr.addAll(classVariable.items);
        arr.remove(item);
        classVariable.items.clear();
        classVariable.items.addAll(arr);
    }

    /**
     * Requests the stored push setting for this member and device, and the reply goes to
     * pushStatusListener. The push-status txid serves as the "txid" parameter and as the second
     * argument to both SecurityUtil.encrypt and appendAndHash.
     */
    private void fetchPushStatus(String member_token)
    {
        HttpApiUtil httpApiUtil = new HttpApiUtil(classVariable.context);
        String api_push_status = classVariable.context.getString(R.string.api_push_status);
        SecurityUtil securityUtil = new SecurityUtil();
        ItemResultPush itemResult = new ItemResultPush();
        // Fields pass through one SecurityUtil in a fixed order, then a literal, then
        // appendAndHash with the txid. updatePushSwitch uses the same sequence with push_status
        // inserted after the member token, so the two differ only by that field.
        itemResult.memberToken = securityUtil.append(member_token);
        itemResult.deviceToken = securityUtil.append(AppUtil.getFcmToken());
        itemResult.deviceUUID = securityUtil.append(Utils.getDeviceUuid(classVariable.context));
        securityUtil.append("A");
        itemResult.checksum = securityUtil.appendAndHash(api_push_status);

        RequestParams params = new RequestParams();
        params.add("data", SecurityUtil.encrypt(new Gson().toJson(itemResult), api_push_status));
        params.add("txid", api_push_status);

        httpApiUtil.setFinishListener(pushStatusListener);
        httpApiUtil.sendRequest(classVariable.context.getString(R.string.server_domain), params, true, false);
    }

    /**
     * Sends the new push setting for this member and device. The reply goes to pushSwitchListener,
     * which does not update savedPushStatus.
     */
    private void updatePushSwitch(String member_token, String push_status)
    {
        HttpApiUtil httpApiUtil = new HttpApiUtil(classVariable.context);
        String api_push_switch = classVariable.context.getString(R.string.api_push_switch);
        SecurityUtil securityUtil = new SecurityUtil();
        ItemResultPush itemResult = new ItemResultPush();
        itemResult.memberToken = securityUtil.append(member_token);
        itemResult.push_status = securityUtil.append(push_status);
        itemResult.deviceToken = securityUtil.append(AppUtil.getFcmToken());
        itemResult.deviceUUID = securityUtil.append(Utils.getDeviceUuid(classVariable.context));
        securityUtil.append("A");
        itemResult.checksum = securityUtil.appendAndHash(api_push_switch);

        RequestParams params = new RequestParams();
        params.add("data", SecurityUtil.encrypt(new Gson().toJson(itemResult), api_push_switch));
        params.add("txid", api_push_switch);

        httpApiUtil.setFinishListener(pushSwitchListener);
        httpApiUtil.sendRequest(classVariable.context.getString(R.string.server_domain), params, true, false);
    }

}
