/*
 * Tests MainActivity's playback tab, which lists recordings and screenshots. setUp installs
 * TestMediaStore, so resolver calls from both the test and the app use its in-memory tables. Each
 * case first stores a row, either directly as a recording or through ImageStorage.save, and then
 * opens MainActivity on the playback tab. Rows are found by their shown name. Renames and deletes
 * go through the row's ⋮ popup menu and its dialogs. Results are checked in the store with name()
 * and on screen with listed(), which polls because the lists load on a worker thread.
 */
package com.brilelio.jjlp.playback;

import static com.brilelio.jjlp.TestViews.findByText;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brilelio.jjlp.AnalyticsConsentManager;
import com.brilelio.jjlp.MainActivity;
import com.brilelio.jjlp.R;
import com.brilelio.jjlp.TestMediaStore;
import com.brilelio.jjlp.record.ImageStorage;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The playback tab's two lists, reached as the app opens them (show_tab=playback). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackListsTest {

    /**
     * One display name serves both for inserting the recording and for finding its row.
     */
    private static final String CLIP = "极简录屏_20250101_120000.mp4";

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private View root;

    @Before
    public void setUp() {
        // Installed before any activity opens, so the app's first queries reach this store.
        TestMediaStore.install();
        AnalyticsConsentManager.grantConsentAndInitialize(app);
    }

    @Test
    public void tappingRecordingOpensPlayer() throws Exception {
        Uri clip = recording();
        // The activity is opened after the insert, so its first load already sees the row.
        open();
        row(CLIP).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        // Built from the captured intent, as Robolectric does not start activities itself.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, started).setup().get();
        assertEquals(CLIP, ((TextView) player.findViewById(R.id.tv_player_title)).getText().toString());
        // The player is handed the inserted item URI unchanged.
        assertEquals(clip.toString(),
                shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoURIString());
    }

    @Test
    public void renameRefusesBlankNameThenRenames() throws Exception {
        Uri clip = recording();
        open();
        // A name of only spaces is refused with a toast, and the stored name stays as it was.
        rename(CLIP, "  ");
        assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(CLIP, name(clip));
        rename(CLIP, "会议");
        // The extension is kept: 会议 is saved as 会议.mp4.
        assertEquals("会议.mp4", name(clip));
        assertTrue(listed("会议.mp4", true));
        // Waits until the old name's row has left the list.
        assertFalse(listed(CLIP, false));
    }

    @Test
    public void deleteRemovesRecording() throws Exception {
        Uri clip = recording();
        open();
        action(CLIP, "删除");
        confirm();
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
        // A null name means the row is gone from the store.
        assertNull(name(clip));
        assertFalse(listed(CLIP, false));
    }

    @Test
    public void screenshotsListViewsRenamesAndDeletes() throws Exception {
        String shot = ImageStorage.buildName("截图");
        Uri uri = ImageStorage.save(app, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), shot);
        open();
        ((TabLayout) activity.findViewById(R.id.tab_playback)).getTabAt(1).select();

        row(shot).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        // Screenshots open through ACTION_VIEW on their content URI rather than in the app's
        // player.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData());

        rename(shot, "票据");
        // The new name keeps the .png extension.
        assertEquals("票据.png", name(uri));
        assertTrue(listed("票据.png", true));

        action("票据.png", "删除");
        confirm();
        assertNull(name(uri));
        assertFalse(listed("票据.png", false));
    }

    /** A finished recording as the recorder leaves it: published under Movies/极简录屏. */
    private Uri recording() {
        // No is_pending is set, so the row is visible at once; the store adds date_added.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, CLIP);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/极简录屏");
        return app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    private void open() {
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra(MainActivity.EXTRA_SHOW_TAB, MainActivity.TAB_PLAYBACK)).setup().get();
        root = activity.getWindow().getDecorView();
    }

    /** The row's name as the MediaStore holds it, null once the row is gone. */
    private String name(Uri uri) {
        // Querying the item URI restricts the query to that row, and pending rows are hidden from
        // it.
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(
                    MediaStore.MediaColumns.DISPLAY_NAME)) : null;
        }
    }

    /** Lists load on a worker thread; waits until the name's row is shown (or gone). */
    private boolean listed(String name, boolean expected) throws InterruptedException {
        // Up to 100 rounds of a 20 ms sleep for the worker and 50 ms of looper time, about seven
        // seconds in all.
        for (int i = 0; i < 100 && (findByText(root, name) != null) != expected; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Returns the state actually seen, so a timeout shows up as a failed assertion in the
        // caller.
        return findByText(root, name) != null;
    }

    private View row(String name) throws InterruptedException {
        assertTrue(listed(name, true));
        View row = findByText(root, name);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        return row;
    }

    /** Picks an entry of the row's ⋮ menu. */
    private void action(String name, String title) throws InterruptedException {
        row(name).findViewById(R.id.btn_more).performClick();
        // The ⋮ menu is the latest popup window, and its content is a ListView.
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (title.equals(menu.getAdapter().getItem(i).toString())) {
                // Clicks every entry whose title matches, passing the position as the id.
                menu.performItemClick(null, i, i);
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    private void rename(String name, String newName) throws InterruptedException {
        action(name, "重命名");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) findByText(dialog.getWindow().getDecorView(),
                name.substring(0, name.length() - 4))).setText(newName);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idled so that the rename's posted work runs before the caller checks.
        shadowOf(getMainLooper()).idle();
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        // Runs what the confirmed action posted before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }
}
