/*
 * Tests the home page's record cards and its permission card. openHome grants analytics consent,
 * builds MainActivity and idles the looper. The first test makes overlay drawing allowed, taps the
 * screenshot card, runs the panel service from the intent the app started, and reads the panel's
 * status from the last window added to the window manager. The second test turns notifications
 * off, checks that the card requests the notification permission and opens the overlay settings
 * screen, then turns notifications on and refreshes.
 */
package com.brilelio.jjlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.brilelio.jjlp.floating.RecorderPanelService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity openHome() {
        AnalyticsConsentManager.grantConsentAndInitialize(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs work posted during setup, so the home page is in its settled state when the
        // tests read it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void recordTabOpensPanelInBothModes() {
        // The overlay permission is reported as granted before the card is tapped.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = openHome();
        activity.findViewById(R.id.card_screenshot).performClick();
        // The started service is not run by itself here; the controller creates it from the
        // recorded intent and delivers onStartCommand with flags 0 and start id 1.
        ServiceController<RecorderPanelService> panel = Robolectric.buildService(
                RecorderPanelService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(
                app.getSystemService(WindowManager.class))).getViews();
        // The activity's own window comes first; the panel is the last one added.
        TextView status = windows.get(windows.size() - 1).findViewById(R.id.tv_full_status);
        // The status text starting with the screenshot mode's label shows the panel opened in that
        // mode.
        assertTrue(status.getText().toString().startsWith("截图器"));
        // With the panel up, the record card switches it in place.
        activity.findViewById(R.id.card_recorder).performClick();
        // The same TextView is read again, so this checks that the open panel was updated rather
        // than replaced.
        assertTrue(status.getText().toString().startsWith("就绪"));
        // The service is destroyed so its teardown runs before the test ends.
        panel.destroy();
    }

    @Test
    public void permissionStepsRequestAndRefresh() {
        // With notifications disabled, the permission step card is expected to be visible.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        MainActivity activity = openHome();
        View card = activity.findViewById(R.id.card_permission_step);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("未开启", ((TextView) activity.findViewById(R.id.tv_notification_state)).getText());

        activity.findViewById(R.id.btn_notification_permission).performClick();
        // Only containment is checked, so other permissions may be requested in the same call.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
        activity.findViewById(R.id.btn_overlay_permission).performClick();
        // Overlay permission is asked for by opening a settings screen, not by a runtime request;
        // the intent is read from the application's shadow.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        // Only after the refresh tap is the card expected to hide and the ready state to show.
        activity.findViewById(R.id.btn_refresh_permissions).performClick();
        assertEquals(View.GONE, card.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_ready_state).getVisibility());
    }
}
