/*
 * Robolectric tests checking that analytics starts only after the user accepts consent. setUp
 * clears the static state that outlives each test's application: it disables AnalyticsClient,
 * revokes consent and resets AndroidIdCache's private static fields by reflection. The splash test
 * walks the consent dialog, from no install id and no started activity to an ANDROID_ID read in
 * the background and MainActivity started. The second test checks that initialize starts analytics
 * once per grant and again after a revoke.
 */
package com.brilelio.jjlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.brilelio.jjlp.analytics.AnalyticsClient;
import com.brilelio.jjlp.common.AndroidIdCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsConsentManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Static state outlives each test's application; start every test without consent.
        AnalyticsClient.setEnabled(app, false);
        AnalyticsConsentManager.revokeConsent(app);
        // Reflection resets AndroidIdCache's private statics: "cached" to null and "readScheduled"
        // to false. Without this, an id cached or a read scheduled by an earlier test would break
        // the empty-id check in the splash test.
        for (String name : new String[]{"cached", "readScheduled"}) {
            Field field = AndroidIdCache.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("cached") ? null : false);
        }
    }

    @Test
    public void splashStartsNothingUntilAccepted() {
        // A known ANDROID_ID in Robolectric's secure settings gives the background read a value to
        // compare against.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Idling the main looper runs posted work, so the dialog is shown and any queued activity
        // start would already be recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AnalyticsClient.consentedInstallId());
        // An empty string means nothing has read ANDROID_ID yet.
        assertEquals("", AndroidIdCache.get(app));
        // No ad flow either: it would end in MainActivity.
        assertNull(shadowOf(splash).getNextStartedActivity());

        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_consent_accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AnalyticsConsentManager.hasConsent(app));
        assertNotNull(AnalyticsClient.consentedInstallId());
        // ANDROID_ID is read on a background thread once consent is given.
        long deadline = SystemClock.uptimeMillis() + 5000;
        while (AndroidIdCache.get(app).isEmpty() && SystemClock.uptimeMillis() < deadline) {
            Thread.yield();
        }
        assertEquals("a1b2c3", AndroidIdCache.get(app));
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void initializeRunsOncePerGrantAndAgainAfterRevoke() {
        // Consent has been revoked, so initialize starts nothing.
        AnalyticsConsentManager.initialize(app);
        assertNull(AnalyticsClient.consentedInstallId());

        AnalyticsConsentManager.grantConsentAndInitialize(app);
        assertNotNull(AnalyticsClient.consentedInstallId());
        // A repeated start in the same process starts nothing again.
        AnalyticsClient.setEnabled(app, false);
        AnalyticsConsentManager.initialize(app);
        assertNull(AnalyticsClient.consentedInstallId());

        // What the about page's revoke does; a new grant in the same process starts again.
        AnalyticsConsentManager.revokeConsent(app);
        assertFalse(AnalyticsConsentManager.hasConsent(app));
        AnalyticsConsentManager.grantConsentAndInitialize(app);
        assertNotNull(AnalyticsClient.consentedInstallId());
    }
}
