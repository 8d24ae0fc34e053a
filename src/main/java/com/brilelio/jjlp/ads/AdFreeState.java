/*
 * Reads a locally stored ad-free flag from private preferences, defaulting to false when it was
 * never written. refreshAsync can warm the preference file on a daemon thread before isAdFree is
 * read.
 */
package com.brilelio.jjlp.ads;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 免广告状态：本地落盘的标记，未写过即为 false。应用内没有购买流程，不会写入它。
 */
public final class AdFreeState {

    private static final String PREFS = "ad_free_state";
    private static final String KEY_AD_FREE = "ad_free";

    private AdFreeState() {}

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 在后台线程预读标记，之后主线程上的 {@link #isAdFree} 不必等磁盘。 */
    public static void refreshAsync(Context context) {
        Context app = context.getApplicationContext();
        // The read result is discarded: loading the preferences file into memory is the point, so
        // later reads find it cached.
        Thread t = new Thread(() -> prefs(app).getBoolean(KEY_AD_FREE, false), "ad-free-refresh");
        t.setDaemon(true);
        t.start();
    }

    public static boolean isAdFree(Context context) {
        return prefs(context).getBoolean(KEY_AD_FREE, false);
    }
}
