package com.brilelio.jjlp.record;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ScreenCaptureTest {

    @Test
    public void sizeTakesOrientationFromTheSettingOrTheFixedRatio() {
        AspectRatio screen = AspectRatio.byId(AspectRatio.ID_SCREEN);
        RecordOrientation follow = RecordOrientation.byId(RecordOrientation.ID_FOLLOW);
        RecordOrientation landscape = RecordOrientation.byId(RecordOrientation.ID_LANDSCAPE);
        assertArrayEquals(new int[]{720, 1600},
                ScreenCapture.videoSize(720, screen, follow, 1080, 2400));
        // Portrait content in a landscape frame; the long side is aligned to 16 (1560 -> 1568).
        assertArrayEquals(new int[]{1568, 720},
                ScreenCapture.videoSize(720, screen, landscape, 1080, 2340));
        // A fixed ratio carries its own direction, whatever the orientation setting says.
        assertArrayEquals(new int[]{1920, 1080},
                ScreenCapture.videoSize(1080, AspectRatio.byId("16_9"), follow, 1080, 2400));
        assertArrayEquals(new int[]{720, 960},
                ScreenCapture.videoSize(720, AspectRatio.byId("3_4"), landscape, 2400, 1080));
        // A square stays square, though 1080 is no multiple of 16.
        assertArrayEquals(new int[]{1080, 1080},
                ScreenCapture.videoSize(1080, AspectRatio.byId("1_1"), follow, 1080, 2400));
    }
}
