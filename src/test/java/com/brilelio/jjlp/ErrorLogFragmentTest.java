/*
 * Checks that the error log page lists stored entries, shares them as text through a chooser, and,
 * once clearing is confirmed, empties both storage and the screen. The entries are written through
 * an ErrorLogManager on the application before the page is built, so the page already finds them
 * when it is created.
 */
package com.brilelio.jjlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ErrorLogFragmentTest {

    @Test
    public void sharesTheLogsThenClearsThem() {
        // This manager works on the application context the page also uses, so entries written
        // here are the ones the page lists.
        ErrorLogManager logs = new ErrorLogManager(RuntimeEnvironment.getApplication());
        logs.logCrash("CRASH", "IllegalStateException: boom (线程 main)", "at Foo.bar(Foo.java:1)");
        logs.log("SERVICE", "录制服务已停止");
        Activity page = Robolectric.buildActivity(AppPageActivity.class, AppPageActivity
                .createIntent(RuntimeEnvironment.getApplication(), "error_log")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = page.findViewById(R.id.rv_error_logs);
        // One crash entry and one plain entry give exactly two rows.
        assertEquals(2, list.getAdapter().getItemCount());

        page.findViewById(R.id.btn_share_logs).performClick();
        // Sharing starts a chooser, and the actual send intent is wrapped inside it under
        // EXTRA_INTENT.
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // Each entry appears with its tag in "[TAG] " form; the stack line shows that crash detail
        // is included.
        assertTrue(text.contains("[SERVICE] ") && text.contains("录制服务已停止"));
        assertTrue(text.contains("[CRASH] ") && text.contains("at Foo.bar(Foo.java:1)"));

        // Clearing asks for confirmation first; the positive button confirms it, and the looper is
        // idled so any posted refresh runs.
        page.findViewById(R.id.btn_clear_logs).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logs.getAllLogs().isEmpty());
        assertEquals(View.VISIBLE, page.findViewById(R.id.empty_state).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        // With nothing left, sharing shows a toast instead of starting a chooser.
        page.findViewById(R.id.btn_share_logs).performClick();
        assertEquals("暂无日志可分享", ShadowToast.getTextOfLatestToast());
    }
}
