/*
 * Runs the screenshot flow from the floating panel. The first 截图 tap hides the panel and asks for
 * consent, the grant starts ScreenshotService, and the panel comes back after each shot, whether
 * it failed or worked. Because the emulated display never draws, a frame is drawn by hand into the
 * service's ImageReader. The test then checks that the second tap skips consent, saves a PNG under
 * Pictures and plays the shutter sound, and that switching back to record mode stops the service,
 * after which requestCapture returns false.
 */
package com.brilelio.jjlp.record;

import static com.brilelio.jjlp.TestViews.findByText;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ImageReader;
import android.media.MediaActionSound;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.brilelio.jjlp.R;
import com.brilelio.jjlp.floating.RecorderPanelService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Native graphics: only there do ImageReader frames have pixel planes. */
@RunWith(org.robolectric.RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void panelShotsReuseOneSessionSaveToAppFolderAndShowPanelAgain() throws Exception {
        // Lets the panel add its overlay window.
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<RecorderPanelService> panel =
                Robolectric.buildService(RecorderPanelService.class).create().startCommand(0, 1);
        RecorderPanelService.showWithMode(app, true);
        View root = ((ShadowWindowManagerImpl) shadowOf(app.getSystemService(WindowManager.class)))
                .getViews().get(0);
        View shoot = findByText(root, "截图");

        // First shot: the panel hides and the system consent is asked for.
        shoot.performClick();
        assertFalse(RecorderPanelService.isPanelVisible());
        ActivityController<ProjectionRequestActivity> consent = Robolectric.buildActivity(
                ProjectionRequestActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(consent.get()).receiveResult(
                shadowOf(consent.get()).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK,
                new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION,
                        (IBinder) new Binder()));
        // Clears started activities so the later assertNull shows that the second shot asked for
        // no consent.
        shadowOf(app).clearNextStartedActivities();
        ServiceController<ScreenshotService> shot = Robolectric.buildService(
                ScreenshotService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // The emulated display never draws, so this shot fails, and the panel still comes back.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(RecorderPanelService.isPanelVisible());
        // The failed shot inserted nothing into MediaStore.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());

        // Second shot in the same session: no consent, a frame is taken and saved.
        ImageReader reader = ReflectionHelpers.getField(shot.get(), "reader");
        Surface surface = reader.getSurface();
        Canvas canvas = surface.lockCanvas(null);
        canvas.drawColor(Color.RED);
        surface.unlockCanvasAndPost(canvas);
        // Waits until the service has taken the drawn frame from the reader.
        await(() -> ReflectionHelpers.getField(shot.get(), "latest") != null);
        shoot.performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        await(RecorderPanelService::isPanelVisible);
        ContentValues saved = shadowOf(app.getContentResolver()).getInsertStatements().get(0)
                .getContentValues();
        // The file name is a prefix, _截图_, eight digits, _, six digits and .png; the captured
        // prefix must also name the subfolder under Pictures.
        Matcher name = Pattern.compile("(.+)_截图_\\d{8}_\\d{6}\\.png")
                .matcher(saved.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertTrue(name.matches());
        assertEquals(Environment.DIRECTORY_PICTURES + "/" + name.group(1),
                saved.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        // One shutter click across both shots: the failed first shot played none.
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));

        // Back to record mode ends the session.
        root.findViewById(R.id.btn_mode_switch).performClick();
        // The mode switch stops the screenshot service.
        assertNotNull(shadowOf(app).getNextStoppedService());
        shot.destroy();
        // Once the service is destroyed, a capture request is refused.
        assertFalse(ScreenshotService.requestCapture(app));
        panel.destroy();
    }

    /** Frames and the PNG write arrive on other threads; results land on the main looper. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about 5 s; a timeout returns without failing and leaves the
        // following assertions to catch it.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }
}
