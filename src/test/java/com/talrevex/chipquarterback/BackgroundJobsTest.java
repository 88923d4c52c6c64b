package com.talrevex.chipquarterback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FcmBroadcastProcessor;
import com.project.util.resolution.SetResolution;
import com.talrevex.chipquarterback.activity.ActivityHomePage;
import com.talrevex.chipquarterback.activity.ActivityPurchasing;
import com.talrevex.chipquarterback.activity.ActivityVideo;
import com.talrevex.chipquarterback.utils.FridgeUtil;
import com.talrevex.chipquarterback.utils.FutureUtil;
import com.talrevex.chipquarterback.utils.kf.AppUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Collections;

/**
 * The background jobs that run from the app's start, and the purchase route, against
 * the stand-in server on the port the host strings name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talrevex.chipquarterback.AppApplication")
public class BackgroundJobsTest extends Screens {
    /** A new process starts with no screens. */
    @Before
    public void noScreensYet() {
        AppApplication.activities.clear();
    }

    /** The first screen a user sees; the application's lifecycle callbacks count it. */
    private static Activity firstScreen() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void futuresListLoadsWithTheOwlTokenOnceAScreenShows() throws Exception {
        FutureUtil.futures.clear();
        Activity screen = firstScreen();
        AppApplication.owlAuthLoader.authorize(screen, token -> { });

        SharedPreferences prefs = screen.getSharedPreferences(SetResolution.PREFS_NAME, Context.MODE_PRIVATE);
        // The list is shared: a request of an earlier test may still fill it, so the wait is for this screen's token too.
        waitUntil(() -> !FutureUtil.futures.isEmpty() && !prefs.getString("owl_auth_data", "").isEmpty());
        assertTrue(prefs.getLong("owl_auth_time", 0) > System.currentTimeMillis());
    }

    @Test
    public void homePageLoadsTheStopListsOfTheDay() throws Exception {
        ActivityController<ActivityHomePage> page = Robolectric.buildActivity(ActivityHomePage.class).setup();
        SharedPreferences prefs = page.get().getSharedPreferences(SetResolution.PREFS_NAME, Context.MODE_PRIVATE);

        waitUntil(() -> prefs.contains("stopStockList") && prefs.contains("stopStoreStockList"));
        assertTrue(prefs.getString("stopStockList", "").contains("Data"));
        assertTrue(prefs.getLong("stopStockList_time", 0) > 0);
        // The user leaves the page while its sockets may still be opening: their late callbacks then meet no window.
        page.pause().stop().destroy();
    }

    @Test
    public void stockMasterListFillsTheSharedMap() throws Exception {
        AppApplication.stockDataList.clear();
        AppApplication.itemStockDataMap.clear();
        boolean[] loaded = {false};
        AppApplication.stocksLoader.loadStocks(firstScreen(), () -> loaded[0] = true);

        waitUntil(() -> loaded[0]);
        assertTrue(AppApplication.itemStockDataMap.containsKey("2330"));
    }

    @Test
    public void buySellPollingFillsTheWatchedSymbols() throws Exception {
        firstScreen();
        AppApplication.sellBuyTask.setSymbols(Collections.singletonList("2330"));

        waitUntil(() -> AppApplication.sellBuyTask.getSellBuy("2330") != null);
        assertEquals("2330", AppApplication.sellBuyTask.getSellBuy("2330").symbol);
        AppApplication.sellBuyTask.stop();
    }

    /** The version check goes through the checksummed envelope; the server's version picks in-app purchase. */
    @Test
    public void purchaseRouteFollowsTheVersionTheServerVerifies() throws Exception {
        Activity screen = firstScreen();
        AppUtil.checkAppVersion(screen);

        Intent[] opened = {null};
        waitUntil(() -> (opened[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(ActivityPurchasing.class.getName(), opened[0].getComponent().getClassName());
        assertEquals("1.17.1.1", screen.getSharedPreferences(SetResolution.PREFS_NAME, Context.MODE_PRIVATE).getString("use_service", ""));
    }

    @Test
    public void analyticsEventReachesTheCollector() throws Exception {
        int before = server.events().size();
        new FridgeUtil(firstScreen()).sendEvent("click", "登出", "logout", "");

        waitUntil(() -> server.events().size() > before);
        assertEquals("登出", server.events().get(before).get("ec"));
        assertEquals("standin", server.events().get(before).get("dl"));
    }

    /**
     * A push message as Firebase delivers it: the message goes to the service that the manifest names for MESSAGING_EVENT,
     * which the system then starts; with the home page in the background, the tap on its notification opens the target.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void pushDeliveredThroughTheManifestPostsANotificationWhoseTapOpensItsTarget() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(ActivityHomePage.class).setup().pause().stop(); // the user leaves the home page
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo(); // the app's task, as Android reports it
        task.baseActivity = task.topActivity = new ComponentName(app, ActivityHomePage.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                .putExtra("title", "快訊").putExtra("message", "{\"content\":\"新影音上架\",\"type\":\"4\"}");
        new FcmBroadcastProcessor(app).process(message); // what Firebase's receiver does with a high-priority message
        Intent start = shadowOf(app).getNextStartedService(); // the system starts the service it names
        Robolectric.buildService((Class<? extends Service>) Class.forName(start.getComponent().getClassName()), start).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = waitFor(() -> shadowOf(manager).getAllNotifications().stream().findFirst().orElse(null));
        assertEquals("新影音上架", notification.extras.getString(Notification.EXTRA_TEXT));

        notification.contentIntent.send();
        Intent opened = waitFor(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(ActivityVideo.class.getName(), opened.getComponent().getClassName());
    }
}
