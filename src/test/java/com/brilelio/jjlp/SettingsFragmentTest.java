/*
 * Tests the choice sheets on the settings page. choose() opens a row's dialog, taps the row
 * holding the given option text and idles the looper; value() reads a row's displayed text. One
 * test checks that picking a quality closes the sheet, stores the quality in RecordPrefs and shows
 * a shorter label on the row. The other checks that picking the microphone stores the source,
 * requests RECORD_AUDIO, and shows a toast when the request is denied.
 */
package com.brilelio.jjlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brilelio.jjlp.record.RecordPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * JUnit creates a new instance for each test, so every test gets a freshly built settings
     * page.
     */
    private final Activity settings = Robolectric.buildActivity(AppPageActivity.class,
            AppPageActivity.createIntent(RuntimeEnvironment.getApplication(), "settings"))
            .setup().get();

    /** Opens the row's sheet and taps the option, as the user does. */
    private Dialog choose(int row, String option) {
        settings.findViewById(row).performClick();
        // The sheet is the latest dialog; the click goes to the parent of the matching text, the
        // row that holds it.
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((View) TestViews.findByText(sheet.getWindow().getDecorView(), option).getParent())
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return sheet;
    }

    private String value(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    @Test
    public void pickedQualityIsStoredAndShownOnItsRow() {
        // Picking an option must dismiss the sheet; the row label that follows is shorter than the
        // option text.
        assertFalse(choose(R.id.row_quality, "高帧率 · 720P 60帧").isShowing());
        assertEquals(RecordPrefs.QUALITY_SMOOTH, RecordPrefs.getVideoQuality(settings));
        assertEquals("高帧率 60帧", value(R.id.tv_quality_value));
    }

    @Test
    public void microphoneWithoutPermissionAsksAndTellsWhenDenied() {
        choose(R.id.row_audio, "麦克风");
        assertEquals(RecordPrefs.SOURCE_MIC, RecordPrefs.getAudioSource(settings));
        assertEquals("麦克风", value(R.id.tv_audio_value));
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        // The request code and permissions are taken from the recorded request, so the result
        // below answers that same request.
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // The user declines the system's prompt for the first time: it may be asked again.
        shadowOf(settings.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        // The result callback is called directly with a denial, as the system would after the user
        // declines.
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("未授予录音权限，录制将没有声音", ShadowToast.getTextOfLatestToast());
    }
}
