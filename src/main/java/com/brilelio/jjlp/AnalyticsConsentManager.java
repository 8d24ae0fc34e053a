/*
 * Keeps the user's privacy consent as one boolean in private preferences and gates analytics and
 * device-id reads on it. Granting writes the flag and then runs initialize, which starts the
 * consented components at most once per process. Revoking removes the flag and clears that
 * once-per-process guard.
 */
package com.brilelio.jjlp;

import android.content.Context;
import android.content.SharedPreferences;

import com.brilelio.jjlp.analytics.AnalyticsClient;
import com.brilelio.jjlp.analytics.OaidProvider;
import com.brilelio.jjlp.common.AndroidIdCache;

/**
 * 隐私同意状态。同意记录落盘；统计、ANDROID_ID 与 OAID 读取都要等同意后由 {@link #initialize} 启动。
 */
public final class AnalyticsConsentManager {

    private static final String PREFS = "privacy_consent";
    private static final String KEY_ACCEPTED = "accepted";

    /** 本进程是否已启动过同意后的组件。 */
    private static boolean initialized;

    private AnalyticsConsentManager() {}

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean hasConsent(Context context) {
        return prefs(context).getBoolean(KEY_ACCEPTED, false);
    }

    /** 用户点「同意」：先记录同意，再启动等待同意的组件。 */
    public static void grantConsentAndInitialize(Context context) {
        // apply() updates the in-memory preferences at once and writes to disk later, so the
        // hasConsent check inside initialize already sees true. Recording must come first, or
        // initialize would return without starting anything.
        prefs(context).edit().putBoolean(KEY_ACCEPTED, true).apply();
        initialize(context);
    }

    /**
     * 每次带着同意启动时调用，一个进程内只执行一次；未同意时什么也不启动。
     */
    public static synchronized void initialize(Context context) {
        if (initialized || !hasConsent(context)) return;
        initialized = true;
        Context app = context.getApplicationContext();
        AnalyticsClient.setEnabled(app, true);
        // Both may read device ids now that consent is stored.
        AndroidIdCache.prewarmOnInit(app);
        OaidProvider.prefetch(app);
    }

    /** 撤回同意：清除记录，下次启动重新询问。 */
    public static synchronized void revokeConsent(Context context) {
        prefs(context).edit().remove(KEY_ACCEPTED).apply();
        // A later grant in this same process starts everything again.
        initialized = false;
    }
}
