package com.talrevex.chipquarterback.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.project.util.Utils;
import com.project.util.http.RequestParams;
import com.project.util.resolution.SetResolution;
import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.result.ItemResultRegister;
import com.talrevex.chipquarterback.utils.http.HttpApiUtil;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.chipquarterback.utils.kf.SecurityUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.server.StandInServer;

/**
 * J25: the industry list shows the stocks of its industry; J24: the chips observation list fills
 * from the pool filter topic.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talrevex.chipquarterback.AppApplication")
public class IndustryAndObservedTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer(18080).start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            if (done.getAsBoolean()) return;
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Registers a new member on the stand-in through the app's own request path and keeps its token as the app does. */
    public static void signIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String txid = context.getString(R.string.api_register);
        SecurityUtil s = new SecurityUtil();
        ItemResultRegister item = new ItemResultRegister();
        item.account = s.append("m" + System.nanoTime());
        item.mobile = s.append("0912345678");
        item.pwd1 = s.append("abcd1234");
        item.pwd2 = s.append("abcd1234");
        item.deviceToken = s.append(AppUtil.getFcmToken());
        item.deviceUUID = s.append(Utils.getDeviceUuid(context));
        s.append("A");
        item.checksum = s.appendAndHash(txid);
        RequestParams params = new RequestParams();
        params.put("data", SecurityUtil.encrypt(new Gson().toJson(item), txid));
        params.put("txid", txid);
        AtomicReference<String> answer = new AtomicReference<>();
        HttpApiUtil http = new HttpApiUtil(context);
        http.setFinishListener((response, client) -> answer.set(response));
        http.sendRequest(context.getString(R.string.server_domain), params, false, false);
        waitUntil(() -> answer.get() != null);
        Matcher m = Pattern.compile("memberToken\\\\*\":\\\\*\"([0-9a-f]+)").matcher(answer.get());
        assertTrue(answer.get(), m.find());
        context.getSharedPreferences(SetResolution.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("member_token", m.group(1)).commit();
    }

    @Test
    public void industryListShowsTheStocksOfItsIndustry() throws Exception {
        signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityIndustryList.class)
                .putExtra("industryStr", "塑膠").putExtra("industryId", "03");
        ActivityIndustryList activity = Robolectric.buildActivity(ActivityIndustryList.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.industry_list);

        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertTrue(texts(list).contains("台峰塑膠"));
        assertTrue(texts(list).contains("南岳化纖"));
    }

    static String texts(android.view.View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                sb.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    @Test
    public void chipsObservedListFillsFromThePoolFilter() throws Exception {
        AtomicBoolean loaded = new AtomicBoolean();
        AppApplication.stocksLoader.loadStocks(RuntimeEnvironment.getApplication(), () -> loaded.set(true));
        waitUntil(loaded::get);
        ActivityChipsObserved activity = Robolectric.buildActivity(ActivityChipsObserved.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.observed_list);

        waitUntil(() -> list.getAdapter().getItemCount() > 0);
    }
}
