/*
 * Tests of the floating recorder panel. Each case starts the panel with overlay drawing allowed.
 * It keeps the panel's root view (window 0) and its LayoutParams, whose x the drag handling moves.
 * Buttons are found and clicked by their text, and the main looper is idled after each click.
 * Started and stopped services and activities are read from Robolectric's queues, and the services
 * they name (doodle, settings) are built by hand. Recording state is set through the static
 * RecordingStateBus, so it is cleared after every case.
 */
package com.brilelio.jjlp.floating;

import static com.brilelio.jjlp.TestViews.findByText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.brilelio.jjlp.MainActivity;
import com.brilelio.jjlp.R;
import com.brilelio.jjlp.SplashActivity;
import com.brilelio.jjlp.record.ProjectionRequestActivity;
import com.brilelio.jjlp.record.RecordOrientation;
import com.brilelio.jjlp.record.RecordPrefs;
import com.brilelio.jjlp.record.RecordingStateBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecorderPanelServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<RecorderPanelService> panel;
    private View root;
    /**
     * Cases read lp.x after drags, so they rely on the service updating this same params object.
     */
    private WindowManager.LayoutParams lp;

    @Before
    public void open() {
        ShadowSettings.setCanDrawOverlays(true);
        panel = Robolectric.buildService(RecorderPanelService.class).create().startCommand(0, 1);
        root = windows().get(0);
        lp = (WindowManager.LayoutParams) root.getLayoutParams();
        // Runs work posted during startup before any case inspects the views.
        idle();
    }

    @After
    public void close() {
        // Cleared before destroy, so one case's recording flag does not reach the next case.
        RecordingStateBus.setRecording(false);
        idle();
        panel.destroy();
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(
                app.getSystemService(WindowManager.class))).getViews();
    }

    private void click(String text) {
        findByText(root, text).performClick();
        // Idling after the click runs anything the click posted before the caller asserts.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String startedService() {
        // Each call takes the next entry off Robolectric's queue, so calls must follow the order
        // in which services were started.
        return shadowOf(app).getNextStartedService().getComponent().getClassName();
    }

    private String stoppedService() {
        return shadowOf(app).getNextStoppedService().getComponent().getClassName();
    }

    private int visibility(int id) {
        return root.findViewById(id).getVisibility();
    }

    /** Native graphics measure the tip's real width, so it wraps as on a device. */
    @Test
    @Config(qualifiers = "w360dp-h720dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fullPanelButtonsReachTheirTargets() {
        // At w360dp-h720dp-xhdpi the screen is 720×1440 px; btn_resize switches to the full panel.
        root.findViewById(R.id.btn_resize).performClick();
        idle();
        assertEquals(View.VISIBLE, visibility(R.id.full_panel));
        // The window is tall enough for the last row.
        View closeButton = findByText(root, "关闭");
        // The close button is as tall as its parent, so the last row is not clipped.
        assertEquals(closeButton.getHeight(), ((View) closeButton.getParent()).getHeight());

        click("涂鸦");
        // The doodle service is only recorded as started, so it is built on the next line.
        assertEquals(DoodleOverlayService.class.getName(), startedService());
        ServiceController<DoodleOverlayService> doodle =
                Robolectric.buildService(DoodleOverlayService.class).create().startCommand(0, 1);
        // The panel is re-added above the drawing layer, so its buttons stay reachable.
        assertEquals(root, windows().get(1));
        click("关涂鸦");
        assertFalse(DoodleOverlayService.visible);
        // A second press on the same button stops the service instead of starting it.
        assertEquals(DoodleOverlayService.class.getName(), stoppedService());
        doodle.destroy();
        // Only the panel remains once the doodle window is destroyed.
        assertEquals(1, windows().size());
        // Closed by its own 退出涂鸦, the doodle also turns the panel's button back.
        click("涂鸦");
        doodle = Robolectric.buildService(DoodleOverlayService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The panel now sits at index 1, so window 0 is the doodle layer holding 退出涂鸦.
        findByText(windows().get(0), "退出涂鸦").performClick();
        doodle.destroy();
        // The button label is back to 涂鸦.
        assertNotNull(findByText(root, "涂鸦"));

        click("设置");
        assertEquals(SettingsOverlayService.class.getName(), startedService());
        ServiceController<SettingsOverlayService> settings =
                Robolectric.buildService(SettingsOverlayService.class).create().startCommand(0, 1);
        assertEquals(2, windows().size());
        // The 设置 label does not change, so the same text closes the overlay.
        click("设置");
        assertEquals(SettingsOverlayService.class.getName(), stoppedService());
        settings.destroy();
        assertEquals(1, windows().size());

        click("变声");
        assertTrue(VoicePickerOverlay.isShowing());
        // VoicePickerOverlay is driven through static methods, so it is hidden again here before
        // the case goes on.
        VoicePickerOverlay.hide();

        click("回放");
        Intent playback = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), playback.getComponent().getClassName());
        // Playback opens MainActivity on its playback tab via the show_tab extra.
        assertEquals("playback", playback.getStringExtra("show_tab"));
        click("回到App");
        // 回到App starts SplashActivity, not MainActivity.
        assertEquals(SplashActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        click("收起");
        assertEquals(View.VISIBLE, visibility(R.id.tail_panel));
        assertEquals(View.GONE, visibility(R.id.mini_panel));
        // From the panel's starting position the collapsed tail docks at the left edge, x = 0.
        assertEquals(0, lp.x);
        // Tapping the tail brings back the full panel, the one shown before collapsing.
        root.findViewById(R.id.tail_panel).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.full_panel));

        click("关闭");
        // With no recording running, 关闭 makes the service stop itself.
        assertTrue(shadowOf(panel.get()).isStoppedBySelf());
    }

    @Test
    public void modeSwitchRefusedWhileRecording() {
        RecordingStateBus.setRecording(true);
        // Idled so that the panel sees the new recording state before the button is pressed.
        idle();
        root.findViewById(R.id.btn_mode_switch).performClick();
        assertEquals("录制中无法切换模块，请先停止录制", ShadowToast.getTextOfLatestToast());
        // A mode request from outside the panel is refused too, with the shorter toast.
        RecorderPanelService.showWithMode(app, true);
        assertEquals("录制中无法切换模块", ShadowToast.getTextOfLatestToast());
        click("关闭");
        // While recording, 关闭 leaves the service running, and the panel shows a 停止 button instead.
        assertFalse(shadowOf(panel.get()).isStoppedBySelf());
        assertNotNull(findByText(root, "停止"));

        RecordingStateBus.setRecording(false);
        idle();
        // Once recording stops, the mode switch works and 截图 becomes reachable.
        root.findViewById(R.id.btn_mode_switch).performClick();
        click("截图");
        assertEquals(ProjectionRequestActivity.PURPOSE_SCREENSHOT, shadowOf(app)
                .getNextStartedActivity().getStringExtra(ProjectionRequestActivity.EXTRA_PURPOSE));
        // The panel's root is made INVISIBLE rather than removed when a screenshot is requested.
        assertEquals(View.INVISIBLE, root.getVisibility());
    }

    @Test
    public void settingsOverlayWritesRecordPrefs() {
        // A preset fixed ratio makes the 录制方向 row refuse changes with FIXED_ASPECT_HINT.
        RecordPrefs.setAspectRatioId(app, "16_9");
        click("设置");
        ServiceController<SettingsOverlayService> settings =
                Robolectric.buildService(SettingsOverlayService.class).create().startCommand(0, 1);
        // The settings overlay is the second window, after the panel.
        View overlay = windows().get(1);
        ((View) findByText(overlay, "画质").getParent()).performClick();
        findByText(overlay, "高清 1080P").performClick();
        // Picking the option writes the quality preference at once, with no separate save.
        assertEquals(RecordPrefs.QUALITY_HD, RecordPrefs.getVideoQuality(app));
        ((View) findByText(overlay, "快门提示音").getParent()).performClick();
        // After one tap the shutter sound reads disabled.
        assertFalse(RecordPrefs.isShutterSoundEnabled(app));
        // A fixed ratio decides the orientation, and shake-stop needs an accelerometer.
        ((View) findByText(overlay, "录制方向").getParent()).performClick();
        assertEquals(RecordOrientation.FIXED_ASPECT_HINT, ShadowToast.getTextOfLatestToast());
        ((View) findByText(overlay, "摇一摇停止").getParent()).performClick();
        assertFalse(RecordPrefs.isShakeStopEnabled(app));
        findByText(overlay, "关闭").performClick();
        // The overlay stops itself on 关闭; destroy is called explicitly because stopSelf is only
        // recorded.
        assertTrue(shadowOf(settings.get()).isStoppedBySelf());
        settings.destroy();
    }

    private void touch(int action, float x) {
        // Touches default to y = 100 inside the panel.
        touch(action, x, 100);
    }

    private void touch(int action, float x, float y) {
        // Coordinates are relative to root; down time 0 and meta state 0 are enough for the
        // panel's handling.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void dragStartsPastThresholdClampsAndTailDocksToNearestEdge() {
        int screenWidth = app.getResources().getDisplayMetrics().widthPixels;
        int startX = lp.x;
        touch(MotionEvent.ACTION_DOWN, 100);
        // A 12 px move is below the drag threshold and leaves x unchanged.
        touch(MotionEvent.ACTION_MOVE, 112);
        assertEquals(startX, lp.x);
        touch(MotionEvent.ACTION_MOVE, 113);
        // At 13 px the drag starts and moves by the whole 13 from the down point, not just the
        // part past the threshold.
        assertEquals(startX + 13, lp.x);
        touch(MotionEvent.ACTION_MOVE, 5000);
        // A move far off-screen is clamped so the panel's right edge meets the screen's.
        assertEquals(screenWidth - root.getWidth(), lp.x);
        touch(MotionEvent.ACTION_UP, 5000);
        // Releasing stores the clamped x under panel_x, with -1 read back if nothing was saved.
        int saved = RecordPrefs.get(app).getInt("panel_x", -1);
        assertEquals(lp.x, saved);

        // Collapsing at the right edge docks the tail there; dropped left of centre it docks left.
        click("收起");
        // Collapsing at the right edge places the tail, lp.width wide, flush right.
        assertEquals(screenWidth - lp.width, lp.x);
        // The move is 20 - lp.x, so the tail would land at x = 20, left of centre; releasing there
        // docks it at 0.
        float leftOfCentre = 300 - lp.x + 20;
        touch(MotionEvent.ACTION_DOWN, 300);
        touch(MotionEvent.ACTION_MOVE, leftOfCentre);
        touch(MotionEvent.ACTION_UP, leftOfCentre);
        assertEquals(0, lp.x);
        // Docking the tail leaves the saved panel_x untouched.
        assertEquals(saved, RecordPrefs.get(app).getInt("panel_x", -1));
    }

    @Test
    public void dragStartedOnAButtonCancelsItsPress() {
        View record = findByText(root, "录制");
        // Down at (100, 30) lands on the 录制 button, which shows as pressed.
        touch(MotionEvent.ACTION_DOWN, 100, 30);
        assertTrue(record.isPressed());
        touch(MotionEvent.ACTION_MOVE, 113, 30);
        // A 13 px move starts a drag, which cancels the button's pressed state.
        assertFalse(record.isPressed());
        touch(MotionEvent.ACTION_UP, 113, 30);
    }
}
