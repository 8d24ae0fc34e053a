package com.brilelio.jjlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.brilelio.jjlp.ads.AdSdkManager;
import com.brilelio.jjlp.record.RecordingStateBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void adsSuppressedWithReasonsInOrder() throws Exception {
        AnalyticsConsentManager.grantConsentAndInitialize(app);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The YOUR_* ids leave ads off: straight to MainActivity, the ad SDK untouched.
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AdSdkManager.getInstance().isInited());

        Method reason = SplashActivity.class.getDeclaredMethod("suppressReason");
        reason.setAccessible(true);
        RecordingStateBus.setRecording(true);
        try {
            assertEquals("not_configured", reason.invoke(splash));
            // A stored ad-free flag (nothing in the app writes it) is reported first.
            app.getSharedPreferences("ad_free_state", Context.MODE_PRIVATE).edit()
                    .putBoolean("ad_free", true).commit();
            assertEquals("adfree", reason.invoke(splash));
        } finally {
            RecordingStateBus.setRecording(false);
        }
    }
}
