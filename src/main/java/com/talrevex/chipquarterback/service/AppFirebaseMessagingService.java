/*
 * Turns incoming Firebase Cloud Messaging messages into either an in-app dialog or a system
 * notification, and sends a tap to the screen that matches the push type. onMessageReceived picks
 * the title and body, and showNotification parses the body as ItemPush JSON to get the display
 * text and a numeric type. showNotification first tries showInAppDialog and builds a notification
 * only when that returns false; tapping the notification broadcasts to HandlerReceiver. The
 * dialog's OK button and HandlerReceiver both end in openPushTarget, which reads the current task
 * to choose ActivityHomePage, ActivityVideo or ActivityLoading.
 */
package com.talrevex.chipquarterback.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.activity.ActivityHomePage;
import com.talrevex.chipquarterback.activity.ActivityLoading;
import com.talrevex.chipquarterback.activity.ActivityVideo;
import com.talrevex.chipquarterback.domain.ItemPush;
import com.project.util.AlertDialog;
import com.project.util.resolution.SetResolution;

import java.util.List;

public class AppFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * The builder on Android 8.0 and later and the channel created in showNotification both use
     * this id, so the two stay matched.
     */
    private String channelId = "default";


    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * 當收到 Firebase Cloud Messaging 訊息時自動會呼叫下列 method
     * @param remoteMessage FCM 訊息
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A message with both a data payload and a notification payload is shown once, from its
        // data payload.
        if (remoteMessage.getData().size() > 0) {
            String title = remoteMessage.getData().get("title");
            String message = remoteMessage.getData().get("message");
            // A null or empty "title" falls back to the app_name string; the "message" value is
            // passed on as is, even when it is null.
            if (title != null && !"".equals(title)) {
                showNotification(remoteMessage.getFrom(), title, message);
            } else {
                showNotification(remoteMessage.getFrom(), getString(R.string.app_name), message);
            }
        } else if (remoteMessage.getNotification() != null) {
            // Reached only when there is no data payload, so the notification's own title and body
            // are used.
            showNotification(remoteMessage.getFrom(), remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }
    }


    /**
     * 顯示推播通知
     * @param from 訊息來源 (未使用)
     * @param title 推播標題
     * @param body 推播內容
     */
    private void showNotification(String from, String title, String body) {
        String content = "";
        int pushType;
        try {
            // If the body parses, its content replaces the shown text and its type becomes
            // pushType; for example, a type of 2 routes as 2. Content is assigned before the type
            // is converted, so a type that fails to convert still keeps the parsed content but
            // falls back to pushType 1. A null body, or a parse that throws, leaves content empty
            // and pushType at 1.
            ItemPush itemPush = new Gson().fromJson(body, ItemPush.class);
            if (itemPush != null) {
                content = itemPush.content;
                pushType = Integer.valueOf(itemPush.type);
            } else {
                content = "";
                pushType = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            pushType = 1;
        }
        // Only non-empty content overrides the body, so after a failed parse the original message
        // text is what gets shown.
        if (content != null && !"".equals(content)) {
            body = content;
        }

        // When the dialog path accepts the message, no system notification is posted at all.
        if (showInAppDialog(pushType, body)) return;

        // 點擊推播通知後之處理
        Intent notificationIntent = new Intent("com.maybe.length.required.5");
        // pushType is also the PendingIntent request code below, so each type gets its own
        // PendingIntent and a later push of the same type reuses that slot.
        notificationIntent.putExtra("push_type", pushType);
        // The receiver is addressed by its binary class name with '$', so this string must follow
        // any rename or move of HandlerReceiver.
        notificationIntent.setComponent(new ComponentName(this,
                "com.talrevex.chipquarterback.service.AppFirebaseMessagingService$HandlerReceiver"));
        // PendingIntent.FLAG_UPDATE_CURRENT 讓既有 PendingIntent 的 extra data 被更新
        PendingIntent contentIntent = PendingIntent.getBroadcast(this, 
                pushType, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The app icon is decoded again for every notification and used as the large icon.
        Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.app_icon);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Notification notification = null;
        // On Android 8.0 and later, sound and importance come from the channel, so only the older
        // builder sets the default sound and a priority of its own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(this, channelId)
                    .setColor(Color.parseColor("#8C659C"))
                    .setSmallIcon(R.drawable.ico_push_notif)
                    .setContentTitle(title).setContentText(body)
                    .setAutoCancel(true)
                    .setLargeIcon(iconBitmap)
                    .setContentIntent(contentIntent).build();
        } else {
            notification = new NotificationCompat.Builder(this)
                    .setColor(Color.parseColor("#8C659C"))
                    .setSmallIcon(R.drawable.ico_push_notif)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setLargeIcon(iconBitmap)
                    .setSound(defaultSoundUri)
                    .setPriority(4)
                    .setContentIntent(contentIntent).build();
        }

        if (notification != null) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // 注意：在 Android 8.0 或更高版本中，必須將通知發布到對應的頻道上
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists does not change its importance, so
                // calling this before every notify leaves the first settings in place.
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel(channelId, "推播通知", importance);
                notificationChannel.setDescription("Channel description");
                notificationManager.createNotificationChannel(notificationChannel);
            }
            // The id is the current time cut to an int, so each notification normally gets a new
            // id and stays beside earlier ones instead of replacing them.
            notificationManager.notify((int) System.currentTimeMillis(), notification);
        }
    }


    /**
     * 顯示通知內容的視窗
     * @param pushType 推播類型
     * @param message 推播內容
     * @return 是否有顯示
     */
    public boolean showInAppDialog(final int pushType, String message) {
        // With no current activity reported by AppApplication, returns false so the caller posts a
        // system notification instead.
        final Activity activity = AppApplication.getCurrentActivity();
        if (activity == null) return false;

        try {
            // 檢查是否有登入會員
            SharedPreferences preferences = activity.getSharedPreferences(
                    SetResolution.PREF_NAME, Context.MODE_PRIVATE);
            // Members who are not logged in, or whose flag was never stored, get false and
            // therefore a system notification.
            boolean isMemberLogin = preferences.getBoolean("is_member_login", false);
            if (!isMemberLogin) return false;

            // Push to main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // 開啟通知內容
                    AlertDialog alertDialog = new AlertDialog();
                    // The OK button cancels the dialog and opens the push target; the cancel
                    // button has no listener and only dismisses it.
                    alertDialog.showErrorAlertWithIcon(activity, activity.getString(R.string.alert_button_ok),
                            new AlertDialog.OnAlertClickListener() {
                                @Override
                                public void onAlertClick(Dialog dialog) {
                                    dialog.cancel();
                                    openPushTarget(activity, pushType);
                                }
                            }, activity.getString(R.string.alert_button_cancel), null, message);
                }
            });

        } catch (Exception e) {
            return false;
        }
        // True means the dialog was queued on the main thread, not that it has already appeared.
        return true;
    }


    /**
     * 開啟所點選的 push 其目標 Activity
     * @param context 應用程式的 Context
     * @param pushType push 目標類型
     */
    public static void openPushTarget(Context context, int pushType) {
        Intent intent;
        try {
            // Inspects only the frontmost task: its base activity tells whether the home page
            // started the task, and its top activity tells which screen is showing. On newer
            // Android, getRunningTasks reports only the app's own tasks.
            ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
            // An empty task list throws here, and the catch below then treats the tap like a cold
            // start.
            ComponentName mainActivity = runningTaskInfos.get(0).baseActivity;
            ComponentName topActivity = runningTaskInfos.get(0).topActivity;

            // 判斷主 Activity 是否已開啟
            if (mainActivity.getClassName().contains(ActivityHomePage.class.getSimpleName())) {
                // 主 Activity 已開啟, 開啟頁面 || 關閉重啟主頁面
                if (pushType > 0 && pushType < 4) {
                    // Both branches build the same intent, so types 1 to 3 always reach
                    // ActivityHomePage with their type, whichever screen is on top.
                    if (topActivity.getClassName().contains(ActivityHomePage.class.getSimpleName())) {
                        // 主頁面在最上層
                        intent = new Intent(context, ActivityHomePage.class);
                        intent.putExtra("push_type", pushType);
                    } else {
                        // 主頁面不在最上層
                        intent = new Intent(context, ActivityHomePage.class);
                        intent.putExtra("push_type", pushType);
                    }

                } else if (pushType == 4) {
                    // Type 4 opens ActivityVideo and carries no push_type extra.
                    intent = new Intent(context, ActivityVideo.class);

                } else {
                    // 其他推播類型
                    intent = new Intent(context, ActivityHomePage.class);
                    // Any other type, including 0 from a missing extra, is sent to the home page
                    // as type 1.
                    intent.putExtra("push_type", 1);
                }

            } else {
                // 主 Activity 未開啟, 開啟 ActivityLoading
                intent = new Intent(context, ActivityLoading.class);
                // setFlags replaces any flags; NEW_TASK is added further down, and CLEAR_TASK only
                // takes effect together with it, so the existing task is cleared before
                // ActivityLoading starts.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("push_type", pushType);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while reading tasks falls back to the same cold-start path through
            // ActivityLoading.
            intent = new Intent(context, ActivityLoading.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("push_type", pushType);
        }
        // NEW_TASK is needed because the context here may be a receiver or service rather than an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    /**
     * 點擊推播後的處理
     */
    public static class HandlerReceiver extends BroadcastReceiver {
        /**
         * A missing push_type extra reads as 0, which openPushTarget handles as an unknown type.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Retrieve push type
            int pushType = intent.getIntExtra("push_type", 0);

            // 開啟所點選的 push 其目標 Activity
            openPushTarget(context, pushType);
        }
    }
}
