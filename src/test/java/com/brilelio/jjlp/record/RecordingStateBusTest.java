/*
 * Checks that RecordingStateBus hands a state change to its listeners on the main looper even when
 * the change is made on another thread, while isRecording shows the new value at once. It also
 * checks that a listener removed after a change is posted, but before the looper runs it, never
 * hears that change.
 */
package com.brilelio.jjlp.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingStateBusTest {

    @Test
    public void deliversOnMainThreadAndNothingAfterUnregister() throws Exception {
        List<String> heard = new ArrayList<>();
        // Stores each value with whether the callback ran on the main looper, so "true@true" means
        // true delivered on the main thread.
        RecordingStateBus.Listener listener = recording ->
                heard.add(recording + "@" + (Looper.myLooper() == Looper.getMainLooper()));
        RecordingStateBus.register(listener);

        // The recording service may report from any thread.
        Thread service = new Thread(() -> RecordingStateBus.setRecording(true));
        service.start();
        service.join();
        assertTrue(RecordingStateBus.isRecording());
        // Robolectric holds posted work until the main looper is idled, so the listener has heard
        // nothing before this call.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("true@true"), heard);

        // Unregistered after the change was posted but before it ran.
        RecordingStateBus.setRecording(false);
        RecordingStateBus.unregister(listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(RecordingStateBus.isRecording());
        assertEquals(List.of("true@true"), heard);
    }
}
