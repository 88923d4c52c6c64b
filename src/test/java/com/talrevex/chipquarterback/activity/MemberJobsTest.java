/*
 * Covers three member flows through the screens and the test `server`. A password change is
 * refused while the two entries differ and stored once they match. A login without a plan is
 * routed through the portal to the plan page and then to the web purchase page. That page's POST
 * is caught by the PostingWebView shadow and replayed by hand, to check the typed account reaches
 * the server. Reporting a finished purchase and pressing back returns to login. The member centre,
 * opened from settings, shows the coin balance with its image span and one history row.
 */
package com.talrevex.chipquarterback.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.project.util.resolution.SetResolution;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** A member's password, the coins and the web purchase after an unpaid login, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talrevex.chipquarterback.AppApplication")
public class MemberJobsTest extends Screens {
    @Test
    public void changePasswordChecksBothEntriesThenStoresTheNewOne() throws Exception {
        register("pwd@mail.example");
        ActivityChangePwd change = Robolectric.buildActivity(ActivityChangePwd.class).setup().get();
        View screen = change.getWindow().getDecorView();
        // Index 0 and 1 pick the two password fields in view order; the mismatch needs different
        // text in each.
        type(find(screen, EditText.class, 0), "newpass1");
        type(find(screen, EditText.class, 1), "newpass2");
        tap(findText(screen, "確認修改"));
        // No wait is needed: the mismatch is reported before anything goes to the server, unlike
        // the completion dialog below.
        assertNotNull(dialogText("密碼不一致 !"));

        confirm();
        // Only the second field is retyped; the first still holds newpass1 from above.
        type(find(screen, EditText.class, 1), "newpass1");
        tap(findText(screen, "確認修改"));
        waitFor(() -> dialogText("密碼修改完成 !"));
        confirm();
        assertEquals(ActivityHomePage.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());
        // The new password is read back from the SetResolution.PREFS_NAME preferences, the store
        // the screen writes it to.
        assertEquals("newpass1", change.getSharedPreferences(SetResolution.PREFS_NAME, Context.MODE_PRIVATE).getString("member_password", ""));
    }

    /** The web view's POST, as the page's server would get it. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Static so the test can read the body without reaching the shadow instance; it holds the
         * last POST of any shadowed WebView and is not reset between tests.
         */
        static byte[] posted;

        /**
         * Replaces the real postUrl, so the page loads nothing and the body is only recorded.
         */
        @Implementation
        protected void postUrl(String url, byte[] data) {
            posted = data;
        }
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void unpaidLoginGoesThroughThePortalToThePlanPageWithTheTypedAccountAndAfterPayingBackToLogin() throws Exception {
        server.announceVersion("1.17.1.0"); // the server offers this app version the web purchase
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        View login = main.getWindow().getDecorView();
        type(find(login, EditText.class, 0), "demo@mail.example");
        type(find(login, EditText.class, 1), "abcd1234");
        tap(findText(login, "登入"));
        // The login succeeds far enough to report that the account has no plan, and confirming
        // sends it to the portal.
        waitFor(() -> dialogText("您尚未訂閱方案"));
        confirm();
        // The portal and each later screen are built from the intent the previous one started,
        // following the real navigation chain.
        ActivityPortalXFlash portal = Robolectric.buildActivity(ActivityPortalXFlash.class, shadowOf(main).getNextStartedActivity()).setup().get();
        tap(findText(portal.getWindow().getDecorView(), "APP購買"));
        ActivityXFlash plans = Robolectric.buildActivity(ActivityXFlash.class, shadowOf(portal).getNextStartedActivity()).setup().get();
        tap(findText(plans.getWindow().getDecorView(), "一般會員"));
        Intent web = shadowOf(plans).getNextStartedActivity();
        // Choosing 一般會員 sets sales_type "0", and the page URL comes from the xflash_url string
        // resource.
        assertEquals("0", web.getStringExtra("sales_type"));
        assertEquals(plans.getString(R.string.xflash_url), web.getStringExtra("url_string"));

        // Building the page makes it call postUrl, which fills PostingWebView.posted before the
        // replay below.
        ActivityXFlashWeb page = Robolectric.buildActivity(ActivityXFlashWeb.class, web).setup().get();
        // The captured body is sent as a real POST to the same URL, so the server's reply shows
        // which account the page would have submitted.
        HttpURLConnection order = (HttpURLConnection) new URL(web.getStringExtra("url_string")).openConnection();
        order.setDoOutput(true);
        order.getOutputStream().write(PostingWebView.posted);
        // The reply must name the account typed at login, proving the page forwarded it.
        assertTrue(new String(order.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("會員：demo@mail.example"));

        WebView view = all(page.getWindow().getDecorView(), WebView.class).get(0);
        // Feeding onPageStarted a URL ending in /purchaseFinish.do makes the page treat the
        // purchase as done.
        shadowOf(view).getWebViewClient().onPageStarted(view, web.getStringExtra("url_string") + "/purchaseFinish.do", null);
        // After a finished purchase the back key leads to the login screen instead of just closing
        // the page.
        page.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(ActivityMain.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void memberCentreFromSettingsShowsTheCoinBalanceWithItsImageAndTheHistory() throws Exception {
        // The credit of 60 is both the balance checked below and the single history entry.
        register("coins@mail.example");
        server.credit("coins@mail.example", 60);
        ActivityHomePage home = Robolectric.buildActivity(ActivityHomePage.class).setup().get();
        tapRow(openSettings(home), "會員中心");

        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityMemberCenter.class.getName(), open.getComponent().getClassName());
        ActivityMemberCenter centre = Robolectric.buildActivity(ActivityMemberCenter.class, open).setup().get();
        TextView sum = centre.findViewById(R.id.member_center_txt_gold_sum);
        // The balance loads asynchronously, so the wait is on the 60枚 text rather than on the
        // view.
        waitFor(() -> sum.getText().toString().contains("60枚") ? sum : null);
        assertTrue(sum.getText().toString().startsWith("coins@mail.example"));
        // The coin picture is an ImageSpan whose source string is a resource id.
        ImageSpan coin = ((Spanned) sum.getText()).getSpans(0, sum.length(), ImageSpan.class)[0];
        // The source is parsed back to an int and resolved to its entry name to prove the right
        // drawable was used.
        assertEquals("ico_member_coin", centre.getResources().getResourceEntryName(Integer.parseInt(coin.getSource())));
        assertNotNull(coin.getDrawable());

        RecyclerView history = centre.findViewById(R.id.member_center_recycler_view);
        waitFor(() -> history.getAdapter());
        // Lays the list out so its rows are bound and positioned for the text lookups and
        // coordinates below.
        layout(history);
        assertEquals(1, history.getAdapter().getItemCount());
        TextView title = findText(history, "儲值"), date = findText(history, ":");
        assertTrue(date.getLeft() + date.getTotalPaddingLeft() > title.getRight()); // the row (wrap_content) puts the date right after the title: a gap
    }
}
