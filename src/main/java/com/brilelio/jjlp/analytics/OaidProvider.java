/*
 * Holds the OAID in two cache levels: a static field and SharedPreferences. peek reads memory
 * first, then preferences, and never blocks. When nothing is known yet, prefetch asks
 * UMConfigure.getOaid for it. Its callback stores only valid values in both levels, so later peek
 * calls, including in other processes reading the preferences, find it.
 */
package com.brilelio.jjlp.analytics;

import android.content.Context;

import com.umeng.commonsdk.UMConfigure;

/**
 * OAID 缓存：内存与 SharedPreferences 两级，用作稳定设备标识的来源。
 */
public final class OaidProvider {
    private static final String PREFS = "device_identity";
    private static final String KEY_OAID = "oaid";
    private static volatile String cached;

    private OaidProvider() { }

    /** 当前已知的 OAID（内存→SharedPreferences），没有返回 null。不触发回调，不阻塞。 */
    public static String peek(Context context) {
        // An empty cached value is reported as null, the same as no value.
        if (cached != null) return cached.isEmpty() ? null : cached;
        try {
            if (context == null) return null;
            Context app = context.getApplicationContext();
            String stored = app.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS)
                    .getString(KEY_OAID, null);
            // A blank stored value is neither cached nor returned, so the next call reads the
            // preferences again.
            if (stored != null && !stored.trim().isEmpty()) {
                cached = stored;
                return stored;
            }
        } catch (Throwable ignored) { }
        return null;
    }

    /**
     * 尚无 OAID 时通过 UMConfigure.getOaid 异步获取；忽略空值和全零值，有效值写入两级缓存。
     */
    public static void prefetch(Context context) {
        if (context == null || peek(context) != null) return;
        try {
            Context app = context.getApplicationContext();
            // The callback may run later. Until then peek keeps returning null, and repeated
            // prefetch calls each start a new request.
            UMConfigure.getOaid(app, oaid -> {
                try {
                    if (oaid == null || oaid.trim().isEmpty()) return;
                    // A value made only of '0' and '-' characters becomes empty here and is
                    // dropped.
                    String clean = oaid.replace("-", "").replace("0", "").trim();
                    if (clean.isEmpty()) return;
                    // The value is stored as received, dashes included, not in its stripped form.
                    cached = oaid;
                    app.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS).edit()
                            .putString(KEY_OAID, oaid).apply();
                } catch (Throwable ignored) { }
            });
        } catch (Throwable ignored) { }
    }
}
