package com.talrevex.chipquarterback.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** J32: admin content; only an admin gets the delete buttons, and posts and deletes reach the server. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talrevex.chipquarterback.AppApplication")
public class AdminContentTest extends Screens {
    private static RecyclerView videoList(ActivityVideo videos, int rows) throws InterruptedException {
        RecyclerView list = videos.findViewById(R.id.video_recycler_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows ? list : null);
        layout(list);
        return list;
    }

    @Test
    public void adminDeletesAVideoThatMembersCannotTouch() throws Exception {
        register("boss@mail.example");
        ActivityVideo member = Robolectric.buildActivity(ActivityVideo.class).setup().get();
        View row = videoList(member, 3).findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.GONE, row.findViewById(R.id.adapter_video_btn_del).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.adapter_video_lock_layout).getVisibility());

        server.grantAdmin("boss@mail.example");
        ActivityVideo admin = Robolectric.buildActivity(ActivityVideo.class).setup().get();
        RecyclerView list = videoList(admin, 3);
        View delete = waitFor(() -> {
            layout(list);
            View d = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.adapter_video_btn_del);
            return d.getVisibility() == View.VISIBLE ? d : null;
        });
        delete.performClick();
        waitFor(() -> dialogText("是否確定刪除？"));
        confirm();
        assertEquals(2, videoList(admin, 2).getAdapter().getItemCount());
    }

    @Test
    public void adminPostChecksItsTitleThenReachesTheFeed() throws Exception {
        register("editor@mail.example");
        server.grantAdmin("editor@mail.example");
        ActivityPushEdit edit = Robolectric.buildActivity(ActivityPushEdit.class).setup().get();
        View screen = edit.getWindow().getDecorView();
        findText(screen, "完成").performClick();
        assertNotNull(dialogText("請填寫標題名稱"));
        ShadowDialog.getLatestDialog().dismiss();

        Thread.sleep(1600); // one tap per 1.5 s
        ((EditText) edit.findViewById(R.id.push_edit_edit_view_title)).setText("盤後快報");
        ((EditText) edit.findViewById(R.id.push_edit_edit_view)).setText("外資今日賣超電子股");
        findText(screen, "完成").performClick();
        waitFor(() -> edit.isFinishing() ? edit : null);

        ActivityHomePage home = Robolectric.buildActivity(ActivityHomePage.class, new Intent().putExtra("push_type", 1)).setup().get();
        View feed = home.getWindow().getDecorView();
        assertNotNull(waitFor(() -> {
            all(feed, RecyclerView.class).forEach(r -> layout(r));
            return findText(feed, "外資今日賣超電子股");
        }));
    }
}
