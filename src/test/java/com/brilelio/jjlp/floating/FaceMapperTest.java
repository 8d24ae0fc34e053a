package com.brilelio.jjlp.floating;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FaceMapperTest {

    /**
     * A 400-px face centred a quarter into an active array of 4000×3000 at (8, 4); face
     * coordinates count from the array's top-left, whatever its origin.
     */
    @Test
    public void mapsFaceBoxForEachOrientationAndFacing() {
        // {orientation, front, expected centreX, expected centreY}
        float[][] cases = {
                {0, 0, .25f, .25f}, {0, 1, .75f, .25f},
                {90, 0, .75f, .25f}, {90, 1, .25f, .25f},
                {180, 0, .75f, .75f}, {180, 1, .25f, .75f},
                {270, 0, .25f, .75f}, {270, 1, .75f, .75f},
        };
        for (float[] c : cases) {
            int orientation = (int) c[0];
            FaceMapper.Face f = new FaceMapper(8, 4, 4000, 3000, orientation, c[1] == 1)
                    .map(800, 550, 1200, 950, null, null);
            String at = orientation + (c[1] == 1 ? " front" : " back");
            assertEquals(at, c[2], f.centerX, 1e-4);
            assertEquals(at, c[3], f.centerY, 1e-4);
            // On screen the frame is 3000 wide after a quarter turn, 4000 otherwise.
            assertEquals(at, orientation % 180 == 0 ? .1f : 400 / 3000f, f.sizeRatio, 1e-4);
            assertEquals(at, 0f, f.rollDegrees, 0f);
        }
    }

    @Test
    public void rollFollowsEyeLineOnScreen() {
        int[] a = {1000, 600};
        int[] b = {1100, 700};
        // Back camera at 90°: the on-screen right eye sits higher, so the head tilts anticlockwise.
        assertEquals(-45f, new FaceMapper(0, 0, 4000, 3000, 90, false)
                .map(900, 500, 1200, 800, a, b).rollDegrees, 1e-3);
        // Mirroring flips it; which eye the camera calls left does not matter.
        FaceMapper front = new FaceMapper(0, 0, 4000, 3000, 90, true);
        assertEquals(45f, front.map(900, 500, 1200, 800, a, b).rollDegrees, 1e-3);
        assertEquals(45f, front.map(900, 500, 1200, 800, b, a).rollDegrees, 1e-3);
        assertEquals(0f, front.map(900, 500, 1200, 800, a, null).rollDegrees, 0f);
    }
}
