/*
 * Checks that admin rights granted on the server change what the video and push screens offer. A
 * registered member first sees the locked video and no delete button. After the grant, a newly
 * built activity refetches the list and shows the admin controls. Deleting through the confirm
 * dialog drops one row, and the 預編 tab lists the unopened video. A post is refused without a
 * title, and once posted it appears in the home feed with an edit button that opens the editor
 * with the post.
 */
package com.talrevex.chipquarterback.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Admin content; only an admin gets the edit and delete buttons and the unopened videos, and posts and deletes reach the server. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talrevex.chipquarterback.AppApplication")
public class AdminContentTest extends Screens {
    /**
     * Waiting for an exact row count also waits until a delete has reached the list.
     */
    private static RecyclerView videoList(ActivityVideo videos, int rows) throws InterruptedException {
        RecyclerView list = videos.findViewById(R.id.video_recycler_view);
        return waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows ? list : null);
    }

    @Test
    public void adminDeletesAVideoThatMembersCannotTouchAndListsTheUnopenedOnes() throws Exception {
        register("boss@mail.example");
        ActivityVideo member = Robolectric.buildActivity(ActivityVideo.class).setup().get();
        View row = scrollTo(videoList(member, 3), "週末選股會");
        assertEquals(View.GONE, row.findViewById(R.id.adapter_video_btn_del).getVisibility());
        // Members see the lock over the video and get no delete button.
        assertEquals(View.VISIBLE, row.findViewById(R.id.adapter_video_lock_layout).getVisibility());

        server.grantAdmin("boss@mail.example");
        // A new activity is built because the existing one keeps the rights it loaded before the
        // grant.
        ActivityVideo admin = Robolectric.buildActivity(ActivityVideo.class).setup().get();
        View screen = admin.getWindow().getDecorView();
        RecyclerView list = videoList(admin, 3);
        // The delete button may be bound only after the admin's rights load, so the test retries
        // until it is visible.
        View delete = waitFor(() -> {
            View d = scrollTo(list, "週末選股會").findViewById(R.id.adapter_video_btn_del);
            return d.getVisibility() == View.VISIBLE ? d : null;
        });
        tap(delete);
        waitFor(() -> dialogText("是否確定刪除？"));
        confirm();
        // Two rows remain once the server has applied the delete and the list has reloaded.
        videoList(admin, 2);

        tap(findText(screen, "預編"));
        assertNotNull(scrollTo(videoList(admin, 1), "下週佈局預告"));
    }

    @Test
    public void adminPostChecksItsTitleThenReachesTheFeedForEditing() throws Exception {
        register("editor@mail.example");
        server.grantAdmin("editor@mail.example");
        ActivityPushEdit edit = Robolectric.buildActivity(ActivityPushEdit.class).setup().get();
        View screen = edit.getWindow().getDecorView();
        // Tapping done with an empty title must stop the post with the title prompt.
        tap(findText(screen, "完成"));
        assertNotNull(dialogText("請填寫標題名稱"));
        confirm();

        Thread.sleep(1600); // one tap per 1.5 s
        type(edit.findViewById(R.id.push_edit_edit_view_title), "盤後快報");
        type(edit.findViewById(R.id.push_edit_edit_view), "外資今日賣超電子股");
        tap(findText(screen, "完成"));
        // The editor finishes only after the post succeeds.
        waitFor(() -> edit.isFinishing() ? edit : null);

        // push_type 1 opens the home page on the feed, where the new post appears.
        ActivityHomePage home = Robolectric.buildActivity(ActivityHomePage.class, new Intent().putExtra("push_type", 1)).setup().get();
        View feed = home.getWindow().getDecorView();
        RecyclerView list = loadedList(feed);
        View post = waitFor(() -> { // a text-only post, once the admin's buttons are bound
            View r = scrollTo(list, "外資今日賣超電子股");
            return findText(r, "刪除").isShown() ? r : null;
        });
        tap(findText(post, "編輯"));
        // The edit button must open ActivityPushEdit, with the post carried in PUSH_INFO.
        Intent editor = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityPushEdit.class.getName(), editor.getComponent().getClassName());
        assertTrue(editor.getStringExtra("PUSH_INFO").contains("外資今日賣超電子股"));
    }
}
