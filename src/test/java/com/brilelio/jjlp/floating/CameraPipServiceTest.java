/*
 * Tests of the floating camera window service. The first case drives it from
 * RecorderPanelService's camera button: each press queues a start intent, which the test turns
 * into the service by hand, and the window count and the button label are checked after opening
 * and after closing. The other case swaps in SlowOpenCameraManager, which holds the camera open on
 * its thread. It destroys the service in that gap, and then checks that the device that finally
 * opens is closed. The pip field is shared with the @After hook so that a window left open is torn
 * down.
 */
package com.brilelio.jjlp.floating;

import static com.brilelio.jjlp.TestViews.findByText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.brilelio.jjlp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * The host has no camera and TextureView never gets a surface, so the camera itself stays shut,
 * unless a case adds a camera and hands the preview a surface as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPipServiceTest {

    /**
     * Set only by openWithCamera; the first case keeps its controller in a local of the same name,
     * so this stays null there.
     */
    private ServiceController<CameraPipService> pip;

    @After
    public void closeWindow() {
        // CameraPipService.visible is static, so a window left showing would carry into later
        // cases; destroy runs only while it still shows.
        if (pip != null && CameraPipService.visible) pip.destroy();
    }

    @Test
    public void panelCameraButtonOpensAndClosesTheCameraWindow() {
        Application app = RuntimeEnvironment.getApplication();
        // Makes Settings.canDrawOverlays report true, so the overlay windows can be added.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Flags 0 and start id 1; the panel's window is the only one before the camera opens,
        // which is why index 0 below is the panel.
        ServiceController<RecorderPanelService> panel =
                Robolectric.buildService(RecorderPanelService.class).create().startCommand(0, 1);
        ShadowWindowManagerImpl windows =
                (ShadowWindowManagerImpl) shadowOf(app.getSystemService(WindowManager.class));
        View root = windows.getViews().get(0);
        TextView camera = findByText(root, "摄像头");

        // Opening the camera leaves the panel as it is.
        camera.performClick();
        // tail_panel stays GONE, so the panel is still expanded after the first press.
        assertEquals(View.GONE, root.findViewById(R.id.tail_panel).getVisibility());
        // Robolectric records started services without running them, so the intent the press
        // queued is used to build the service here.
        ServiceController<CameraPipService> pip = Robolectric.buildService(
                CameraPipService.class, shadowOf(app).getNextStartedService()).create()
                .startCommand(0, 1);
        assertTrue(CameraPipService.visible);
        // Two windows now: the panel's and the camera's.
        assertEquals(2, windows.getViews().size());
        assertEquals("关摄像头", camera.getText());

        // A second press closes it and collapses the panel to its tail.
        camera.performClick();
        // The tail is now showing, so the second press collapsed the panel.
        assertEquals(View.VISIBLE, root.findViewById(R.id.tail_panel).getVisibility());
        // The second queued intent is delivered as start id 2. The service answers it with
        // stopSelf, which Robolectric only records, so destroy is called explicitly.
        pip.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(pip.get()).isStoppedBySelf());
        pip.destroy();
        assertFalse(CameraPipService.visible);
        // Back to the panel's window alone once the camera window is removed.
        assertEquals(1, windows.getViews().size());
        assertEquals("摄像头", camera.getText());
        panel.destroy();
    }

    /** Opens the window with one front camera and gives its preview a surface. */
    private void openWithCamera() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Empty characteristics apart from the front lens facing; the camera is registered under
        // id "0".
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", front);
        pip = Robolectric.buildService(CameraPipService.class).create().startCommand(0, 1);
        ViewGroup window = (ViewGroup) ((ShadowWindowManagerImpl) shadowOf(
                app.getSystemService(WindowManager.class))).getViews().get(0);
        // The preview is taken as the first child of the window's first child, so this depends on
        // that layout nesting.
        TextureView preview = (TextureView) ((ViewGroup) window.getChildAt(0)).getChildAt(0);
        // Texture name 0 is only a handle here; no GL context is involved under Robolectric.
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        // The surface listener is called by hand because TextureView never reports a surface on
        // the host.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 100, 100);
    }

    /** Holds the camera thread inside the open until the case lets it go on. */
    @Implements(CameraManager.class)
    public static class SlowOpenCameraManager extends ShadowCameraManager {
        /**
         * opening is released when the camera thread enters the open; goOn is released by the
         * test. Each has a count of one, so each works once.
         */
        static final CountDownLatch opening = new CountDownLatch(1);
        static final CountDownLatch goOn = new CountDownLatch(1);
        /**
         * volatile because both fields are written on the camera thread and read on the test
         * thread.
         */
        static volatile Thread cameraThread;
        static volatile CameraDevice device;

        @Implementation
        @Override
        protected CameraDevice openCameraDeviceUserAsync(String id, CameraDevice.StateCallback callback,
                Executor executor, int uid, int oomScoreOffset, int rotationOverride) {
            // Recorded so the test can join this thread after releasing it.
            cameraThread = Thread.currentThread();
            opening.countDown();
            try {
                // Waits at most five seconds; await's result is ignored, so after a timeout the
                // open goes ahead anyway.
                goOn.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // The stock shadow opens the device and reports it through the given callback and
            // executor.
            device = super.openCameraDeviceUserAsync(id, callback, executor, uid, oomScoreOffset,
                    rotationOverride);
            return device;
        }
    }

    @Test
    @Config(shadows = SlowOpenCameraManager.class)
    public void closingTheWindowWhileTheCameraOpensClosesTheCamera() throws Exception {
        openWithCamera();
        // Confirms the open is in progress before the window is closed, so the race is forced
        // rather than left to timing.
        assertTrue(SlowOpenCameraManager.opening.await(5, TimeUnit.SECONDS));
        // Destroyed while the camera thread is still blocked inside the open.
        pip.destroy();
        SlowOpenCameraManager.goOn.countDown();
        // Joining lets the open and whatever follows it on that thread finish before the device is
        // inspected.
        SlowOpenCameraManager.cameraThread.join(5000);
        // createCaptureRequest throwing IllegalStateException shows the device was closed after
        // its late open.
        assertThrows(IllegalStateException.class, () ->
                SlowOpenCameraManager.device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
    }
}
