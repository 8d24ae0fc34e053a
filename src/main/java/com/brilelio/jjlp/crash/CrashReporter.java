package com.brilelio.jjlp.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.brilelio.jjlp.ErrorLogManager;
import com.brilelio.jjlp.analytics.AnalyticsClient;
import com.brilelio.jjlp.feedback.FeedbackClient;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Sends the crashes that JjlpApplication's crash handler logged through ErrorLogManager to the app
 * server. A crash is known by its log timestamp, which is remembered once the server answers 2xx,
 * so each crash goes out once and a failed one is tried again at the next start.
 */
public final class CrashReporter {
    private static final String BASE_URL = System.getProperty("jjlp.crash.url", "https://api.example:18443");
    private static final String CRASHES_PATH = "/api/public/apps/jjlp/crashes";
    /** The tag JjlpApplication's crash handler logs with. */
    private static final String CRASH_TAG = "CRASH";
    private static final String PREFS_NAME = "crash_reports";
    private static final String KEY_SENT = "sent_timestamps";

    /** One worker, so two starts in a row never send the same crash twice. */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private CrashReporter() {
    }

    public static void reportPendingAsync(Context context) {
        Context appContext = context.getApplicationContext();
        IO.execute(() -> {
            try {
                reportPending(appContext);
            } catch (Exception ignored) {
                // Crash reporting must never affect the host app.
            }
        });
    }

    /**
     * Stops at the first failed send; what is left goes out at a later start. Nothing is sent
     * without consent, since the reports carry the analytics install id.
     */
    private static void reportPending(Context context) throws Exception {
        String installId = AnalyticsClient.consentedInstallId();
        if (installId == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Set<String> sent = new HashSet<>(prefs.getStringSet(KEY_SENT, new HashSet<>()));
        String appVersion = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionName;
        for (ErrorLogManager.ErrorLog log : new ErrorLogManager(context).getAllLogs()) {
            String id = String.valueOf(log.timestamp);
            if (!CRASH_TAG.equals(log.tag) || sent.contains(id)) {
                continue;
            }
            JSONObject body = new JSONObject();
            body.put("installationId", installId);
            body.put("occurredAt", log.timestamp);
            body.put("message", log.message);
            body.put("detail", log.detail);
            body.put("appVersion", appVersion);
            body.put("deviceModel", Build.MANUFACTURER + " " + Build.MODEL);
            body.put("osVersion", "Android " + Build.VERSION.RELEASE);
            if (FeedbackClient.request("POST", BASE_URL + CRASHES_PATH, body.toString()) == null) {
                return;
            }
            sent.add(id);
            // A copy: a set handed to preferences must not change afterwards.
            prefs.edit().putStringSet(KEY_SENT, new HashSet<>(sent)).apply();
        }
    }
}
