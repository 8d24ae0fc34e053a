/*
 * Keeps the device's ANDROID_ID in a volatile field backed by a private SharedPreferences file,
 * with all updates made under the class monitor. prewarmOnInit either moves a stored value into
 * memory or, when analytics consent is given, starts one daemon thread that reads Settings.Secure
 * and stores the result. get only looks at memory and disk, so it returns an empty string until
 * that read or an earlier run has stored something.
 */
package com.brilelio.jjlp.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.brilelio.jjlp.AnalyticsConsentManager;

/**
 * 缓存 ANDROID_ID。
 *
 * 本类保证：
 *   - 已落盘的值下次直接返回
 *   - Settings.Secure("android_id") 只在后台线程读取
 *
 * 典型用法：
 *   Application.onCreate 里调一次 {@link #prewarmOnInit(Context)}，
 *   之后任何线程调 {@link #get(Context)} 取值。
 */
public final class AndroidIdCache {

    private static final String FILE = "android_id_cache";
    private static final String KEY = "android_id";

    private AndroidIdCache() {
    }

    /** 已读到的值（来自磁盘缓存或 SettingsProvider）。 */
    private static volatile String cached;
    /** 预热线程是否已调度，防止重复触发。 */
    private static volatile boolean readScheduled;

    /**
     * 在 Application.onCreate 中调用。
     * 磁盘已有缓存时直接载入内存；否则在已获同意时于后台线程读取一次
     * ANDROID_ID 并落盘。未获同意时不读取。
     */
    public static void prewarmOnInit(final Context context) {
        if (context == null) return;
        if (cached != null) return;
        final Context app = context.getApplicationContext();
        synchronized (AndroidIdCache.class) {
            // Rechecked under the lock so two concurrent callers schedule at most one read.
            // readScheduled is never cleared, so calls made after a read is scheduled do nothing.
            if (cached != null || readScheduled) return;
            String disk = app.getSharedPreferences(FILE, Context.MODE_PRIVATE)
                    .getString(KEY, null);
            if (disk != null) {
                cached = disk;
                return;
            }
            // Without consent readScheduled stays false, so a later call made after consent is
            // given can still schedule the read.
            if (!AnalyticsConsentManager.hasConsent(app)) return;
            readScheduled = true;
        }
        Thread t = new Thread(() -> doReadAndPersist(app), "android-id-prewarm");
        t.setDaemon(true);
        t.start();
    }

    private static void doReadAndPersist(Context app) {
        synchronized (AndroidIdCache.class) {
            if (cached != null) return;
            SharedPreferences sp =
                    app.getSharedPreferences(FILE, Context.MODE_PRIVATE);
            String disk = sp.getString(KEY, null);
            if (disk != null) {
                cached = disk;
                return;
            }
            String raw = Settings.Secure.getString(
                    app.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A null id is stored as an empty string, so it is never read from Settings again and
            // get returns "" for it.
            String value = raw == null ? "" : raw;
            sp.edit().putString(KEY, value).apply();
            cached = value;
        }
    }

    /**
     * 返回缓存后的 ANDROID_ID。
     * 内存态直接返回；磁盘命中也会晋升到内存；都未命中时返回空串。
     */
    public static String get(Context context) {
        if (context == null) return "";
        String v = cached;
        if (v != null) return v;
        synchronized (AndroidIdCache.class) {
            if (cached != null) return cached;
            Context app = context.getApplicationContext();
            String disk = app.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY, null);
            if (disk != null) {
                cached = disk;
                return disk;
            }
            // A miss is not cached, so a value stored later by the prewarm thread is picked up on
            // the next call.
            return "";
        }
    }
}
