package com.brilelio.jjlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Looper;

import com.brilelio.jjlp.ads.AdSdkManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * AnalyticsClient stores events for the first Application it meets, so this class reads them in
 * a sandbox of its own (its instrumentedPackages differ from other tests').
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.brilelio.jjlp.analytics")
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
        assertEquals(List.of("not_configured"), suppressReasons(1));

        // A stored ad-free flag (nothing in the app writes it) is reported first.
        app.getSharedPreferences("ad_free_state", Context.MODE_PRIVATE).edit()
                .putBoolean("ad_free", true).commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(List.of("not_configured", "adfree"), suppressReasons(2));
    }

    /** The reasons of the ad_suppressed events the app stored, oldest first, once there are n. */
    private List<String> suppressReasons(int n) throws Exception {
        List<String> reasons = new ArrayList<>();
        String store = app.getDatabasePath("product_analytics.db").getPath();
        for (int i = 0; i < 200 && reasons.size() < n; i++) {
            Thread.sleep(10);
            reasons.clear();
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(store, null,
                    SQLiteDatabase.OPEN_READONLY);
                 Cursor c = db.rawQuery("select properties_json from events where event_name = ?"
                         + " order by occurred_at", new String[]{"ad_suppressed"})) {
                while (c.moveToNext()) {
                    reasons.add(new JSONObject(c.getString(0)).getString("reason"));
                }
            } catch (SQLiteException notYetWritten) {
                // The app's worker hasn't created the store yet.
            }
        }
        return reasons;
    }
}
