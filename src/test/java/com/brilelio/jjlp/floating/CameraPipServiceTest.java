package com.brilelio.jjlp.floating;

import static com.brilelio.jjlp.TestViews.findByText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.brilelio.jjlp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The host has no camera and TextureView never gets a surface, so the camera itself stays shut. */
@RunWith(RobolectricTestRunner.class)
public class CameraPipServiceTest {

    @Test
    public void panelCameraButtonOpensAndClosesTheCameraWindow() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ServiceController<RecorderPanelService> panel =
                Robolectric.buildService(RecorderPanelService.class).create().startCommand(0, 1);
        ShadowWindowManagerImpl windows =
                (ShadowWindowManagerImpl) shadowOf(app.getSystemService(WindowManager.class));
        View root = windows.getViews().get(0);
        TextView camera = findByText(root, "摄像头");

        // Opening the camera leaves the panel as it is.
        camera.performClick();
        assertEquals(View.GONE, root.findViewById(R.id.tail_panel).getVisibility());
        ServiceController<CameraPipService> pip = Robolectric.buildService(
                CameraPipService.class, shadowOf(app).getNextStartedService()).create()
                .startCommand(0, 1);
        assertTrue(CameraPipService.visible);
        assertEquals(2, windows.getViews().size());
        assertEquals("关摄像头", camera.getText());

        // A second press closes it and collapses the panel to its tail.
        camera.performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.tail_panel).getVisibility());
        pip.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(pip.get()).isStoppedBySelf());
        pip.destroy();
        assertFalse(CameraPipService.visible);
        assertEquals(1, windows.getViews().size());
        assertEquals("摄像头", camera.getText());
        panel.destroy();
    }
}
