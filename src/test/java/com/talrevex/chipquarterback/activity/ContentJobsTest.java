/*
 * Drives five content screens through Robolectric against the `server` that the Screens base
 * provides. The home page, opened from a push extra, lists broadcast posts: one is bought with
 * coins and then shared. The video list hands the chosen video to the HLS player, and a locked
 * video is bought before and after the member can afford it. The news flash and the YouTube screen
 * are also covered. Each test builds its activity and polls the screen through lambdas that return
 * null until the expected state shows. Started activities are read off the shadow as intents and
 * built by hand when the test goes on.
 */
package com.talrevex.chipquarterback.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Broadcast feed, unlock with coins, videos with the HLS player, news, YouTube. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talrevex.chipquarterback.AppApplication")
public class ContentJobsTest extends Screens {
    @Test
    public void broadcastFeedShowsThePostsWithPaidOnesLockedAndSharesAPostWithItsPicture() throws Exception {
        register("reader@mail.example");
        // Credits exactly the ten coins that the 10枚解鎖 post asks for.
        server.credit("reader@mail.example", 10);
        // The test relies on the push_type extra of 1 to land on the broadcast feed.
        ActivityHomePage home = Robolectric.buildActivity(ActivityHomePage.class, new Intent().putExtra("push_type", 1)).setup().get();
        View screen = home.getWindow().getDecorView();
        RecyclerView list = loadedList(screen);
        // Scrolling to these two texts checks that a free post and a post locked at 20 coins are
        // both in the feed.
        scrollTo(list, "加權指數量縮整理");
        scrollTo(list, "20枚解鎖");

        tap(findText(scrollTo(list, "10枚解鎖"), "10枚解鎖")); // the video post, whose picture is its thumbnail
        // The tap only asks to buy; the post opens after the purchase dialog is confirmed and the
        // feed re-renders with the unlocked title.
        waitFor(() -> dialogText("是否要購買此項目"));
        confirm();
        waitFor(() -> findText(screen, "今晚影音解盤"));
        View post = scrollTo(list, "今晚影音解盤");
        // The share button is looked up inside the post's own row, so the row must be bound and on
        // screen, which the scrollTo above ensures.
        tap(post.findViewById(R.id.adapter_push_view_share));
        // Sharing starts a chooser, and the real ACTION_SEND intent travels inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://www.google.com", send.getStringExtra(Intent.EXTRA_TEXT));
        // A non-null EXTRA_STREAM shows the post's picture is attached alongside the link text.
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void videosListTheReleasedOnesAndPlayTheChosenOneOverHls() throws Exception {
        // No coins are credited here, so the count and order below come from the released videos
        // alone.
        register("viewer@mail.example");
        ActivityVideo videos = Robolectric.buildActivity(ActivityVideo.class).setup().get();
        RecyclerView list = loadedList(videos.getWindow().getDecorView());
        assertEquals(3, list.getAdapter().getItemCount()); // the one not yet released is not listed
        View row = scrollTo(list, "盤前籌碼重點：半導體族群");
        // Position 2 checks the list order as well as the presence of the row.
        assertEquals(2, list.getChildAdapterPosition(row));
        tap(row.findViewById(R.id.adapter_video_img));

        // Robolectric records the player intent instead of starting it, so the player activity is
        // built from that intent here.
        Intent play = shadowOf(videos).getNextStartedActivity();
        ActivityVideoView player = Robolectric.buildActivity(ActivityVideoView.class, play).setup().get();
        PlayerView view = player.findViewById(R.id.VideoView);
        String url = view.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString();
        // The URL is passed as the assertion message so a failure shows which URI was loaded.
        assertTrue(url, url.endsWith("/media/v1.m3u8"));
        tap(player.findViewById(R.id.speed_btn)); // once the stream is ready, its spinner goes
        assertEquals(1.25f, view.getPlayer().getPlaybackParameters().speed, 0f);
    }

    @Test
    public void lockedVideoOpensOnlyOnceTheMemberHasTheCoins() throws Exception {
        register("unlock@mail.example");
        ActivityVideo videos = Robolectric.buildActivity(ActivityVideo.class).setup().get();
        RecyclerView list = loadedList(videos.getWindow().getDecorView());
        // Row 0 is the locked video; waitFor keeps polling while its view holder is still null
        // because the list has not bound it yet.
        TextView unlock = waitFor(() -> list.findViewHolderForAdapterPosition(0)).itemView.findViewById(R.id.view_lock_mask_btn);
        assertEquals("50枚解鎖", unlock.getText().toString());
        // With no coins yet, confirming the purchase must end in the 金幣不足 dialog, which is then
        // dismissed.
        tap(unlock);
        confirm();
        waitFor(() -> dialogText("金幣不足"));
        confirm();

        // Sixty coins cover the 50-coin price.
        server.credit("unlock@mail.example", 60);
        // Waits just past the 1.5 s between taps that the favourites tests also wait out, before
        // the same button is tapped again.
        Thread.sleep(1600);
        tap(unlock);
        confirm();
        // Returns the row only once its lock layout is GONE; null keeps the wait going.
        waitFor(() -> {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
            return row != null && row.itemView.findViewById(R.id.adapter_video_lock_layout).getVisibility() == View.GONE ? row : null;
        });
    }

    @Test
    public void newsFlashListsTheMessagesWithTheirSource() throws Exception {
        // No member is registered, so the news list loads without a login.
        ActivityNews news = Robolectric.buildActivity(ActivityNews.class).setup().get();
        View screen = news.getWindow().getDecorView();
        loadedList(screen);
        assertNotNull(findText(screen, "來源："));
    }

    @Test
    public void youtubePostOpensThePlayerOnItsVideo() throws Exception {
        // The id extra is empty; only video_id is checked, by waiting for it to show on the player
        // screen.
        Intent intent = new Intent().putExtra("id", "").putExtra("video_id", "standin0001");
        ActivityYoutube youtube = Robolectric.buildActivity(ActivityYoutube.class, intent).setup().get();
        assertNotNull(waitFor(() -> findText(youtube.getWindow().getDecorView(), "standin0001")));
    }
}
