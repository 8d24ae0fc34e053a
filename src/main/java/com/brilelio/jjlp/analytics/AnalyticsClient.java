/*
 * Collects app analytics events in a local store and uploads them in batches over HTTP, but only
 * while consent is enabled. Lifecycle callbacks registered by install count started activities,
 * opening a session on the first start and closing it on the last stop; each open and close queues
 * an event and flushes at once. All store writes and uploads run on one low-priority single-thread
 * scheduled executor, so they run in submission order, while caller threads only capture state
 * under the class lock. A consent epoch, bumped on every opt-out, lets queued work see that
 * consent was withdrawn after it was scheduled and drop itself. Other uploads are throttled to one
 * per 30 seconds, with one delayed flush scheduled for events that arrive sooner.
 */
package com.brilelio.jjlp.analytics;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;

import com.brilelio.jjlp.record.RecordPrefs;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class AnalyticsClient {
    /**
     * Read once at class load from a system property; when it is empty, flushThrottled and
     * flushInternal return without uploading anything.
     */
    private static final String BASE_URL = System.getProperty("jjlp.analytics.url", "https://api.example:18443");
    private static final String BATCH_PATH = "/api/public/apps/jjlp/analytics/batches";
    private static final String ID_PREFS = "self_analytics";
    private static final String KEY_INSTALL_ID = "install_id";
    /**
     * Minimum gap between flushes started through flushThrottled, measured on the elapsedRealtime
     * clock.
     */
    private static final long FLUSH_THROTTLE_MS = 30_000L;
    /**
     * Serves as the milliseconds-per-day divisor in usageSnapshot and, divided by 1000 (86,400
     * seconds), as the cap on a stored session duration.
     */
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;
    /**
     * Applied separately to connecting and to reading the response, so one request can take up to
     * about twice this long.
     */
    private static final int TIMEOUT_MS = 8_000;

    /**
     * One thread means store access and the pendingFlush and lastFlushElapsed updates made by
     * worker tasks never overlap, and scheduled flushes run on the same thread as queued events.
     */
    private static final ScheduledExecutorService IO = Executors.newSingleThreadScheduledExecutor(
            runnable -> {
                Thread thread = new Thread(runnable, "self-analytics");
                // Lowest priority so analytics work yields CPU to the host app's own threads.
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            }
    );

    /**
     * Set once, by install or setEnabled, whichever runs first, under the class lock; worker tasks
     * read appContext and store afterwards without locking.
     */
    private static Context appContext;
    private static AnalyticsStore store;
    private static volatile boolean enabled;
    /**
     * Incremented on every opt-out. Tasks capture it when queued and compare before writing; for
     * example, a track queued at epoch 3 followed by setEnabled(false) then setEnabled(true)
     * leaves the epoch at 4, so the task returns even though enabled is true again.
     */
    private static volatile long consentEpoch;
    /**
     * Touched only from tasks on the IO thread: setEnabled's cleanup task, flushThrottled and
     * flushInternal.
     */
    private static ScheduledFuture<?> pendingFlush;
    /**
     * Zero means no flush has happened in this process, which makes flushThrottled flush
     * immediately.
     */
    private static volatile long lastFlushElapsed;
    /**
     * The started-activity count and the active session fields are read and written only under the
     * class lock, from the lifecycle callbacks, setEnabled and track.
     */
    private static int startedActivities;
    private static String activeSessionId;
    private static long activeSessionStartedElapsed;
    /**
     * Keeps repeated install calls from registering the callbacks twice, which would double the
     * activity count and the screen events.
     */
    private static boolean lifecycleInstalled;

    private AnalyticsClient() {
    }

    /**
     * Does not enable tracking: enabled stays false until setEnabled(true), so sessions and events
     * are dropped until then. The context and store are created here only if setEnabled has not
     * already done it.
     */
    public static synchronized void install(Application application) {
        if (appContext == null) {
            appContext = application.getApplicationContext();
            store = new AnalyticsStore(appContext);
        }
        if (lifecycleInstalled) {
            return;
        }
        lifecycleInstalled = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                synchronized (AnalyticsClient.class) {
                    // Post-increment compares the old value, so only the transition from 0 to 1
                    // opens a session; a second activity started on top of the first just raises
                    // the count to 2.
                    if (startedActivities++ == 0) {
                        startSession();
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Fires on every resume, including a return from another activity, so one activity
                // can produce many screen_view events in a session; trackScreen drops them while
                // disabled.
                trackScreen(activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                synchronized (AnalyticsClient.class) {
                    // Clamped at zero so an unmatched stop, such as one for an activity started
                    // before install, can't drive the count negative and stop the next start from
                    // opening a session. An activity recreated for a configuration change keeps
                    // the session: startSession does nothing while one is open.
                    if (--startedActivities <= 0) {
                        startedActivities = 0;
                        if (!activity.isChangingConfigurations()) {
                            endSession();
                        }
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * State changes happen under the class lock and cleanup runs later on the IO thread. Opting in
     * while an activity is already started opens a session at once, because no start callback will
     * arrive for it. Opting out forgets the session id without writing an end event.
     */
    public static void setEnabled(Context context, boolean value) {
        synchronized (AnalyticsClient.class) {
            if (appContext == null && context != null) {
                appContext = context.getApplicationContext();
                store = new AnalyticsStore(appContext);
            }
            boolean previous = enabled;
            enabled = value;
            if (!value) {
                // Bumping the epoch invalidates every task already queued, even if consent is
                // turned back on before those tasks run.
                consentEpoch++;
                activeSessionId = null;
            }
            // Requires the previous value to be false, so a repeated setEnabled(true) opens no
            // extra session.
            if (value && !previous && startedActivities > 0) {
                startSession();
            }
        }
        if (!value) {
            // Queued behind any earlier tasks, which see the new epoch and return before this
            // clear runs. cancel(false) does not interrupt a flush already running; flushInternal
            // checks the epoch again before each round.
            IO.execute(() -> {
                try {
                    if (pendingFlush != null) {
                        pendingFlush.cancel(false);
                    }
                    pendingFlush = null;
                    AnalyticsStore localStore = store;
                    if (localStore != null) {
                        localStore.clearAll();
                    }
                } catch (Exception ignored) {
                    // Analytics must never affect the host app.
                }
            });
        }
    }

    /**
     * Drops the event when disabled, not yet set up, or when eventType or category is null. The
     * wall-clock time is taken on the caller's thread so queue delay does not shift it, and the
     * session id may be null when no session is open. After storing, a throttled flush is
     * requested.
     */
    public static void track(
            String eventType,
            String category,
            Map<String, Object> properties
    ) {
        // Fast check without the lock; enabled is volatile, so a value set by setEnabled is seen
        // here.
        if (!enabled || appContext == null || eventType == null || category == null) {
            return;
        }
        final String sessionId;
        final long capturedConsentEpoch;
        synchronized (AnalyticsClient.class) {
            // Re-check under the same lock that guards opt-out before capturing session id.
            if (!enabled) {
                return;
            }
            sessionId = activeSessionId;
            capturedConsentEpoch = consentEpoch;
        }
        final long createdAt = System.currentTimeMillis();
        // Copy so later changes by the caller don't affect the queued event.
        final Map<String, Object> safeProperties =
                properties == null ? null : new HashMap<>(properties);
        IO.execute(() -> {
            // Check consent again on the worker: a batch scheduled before opt-out must not be
            // written into a store that setEnabled(false) just cleared.
            if (!enabled || capturedConsentEpoch != consentEpoch) {
                return;
            }
            try {
                // The JSON is built on the worker, from the copied map, so the caller's thread
                // does not pay for serialization.
                JSONObject json = safeProperties == null ? null : new JSONObject(safeProperties);
                store.addEvent(
                        UUID.randomUUID().toString(),
                        sessionId,
                        eventType,
                        category,
                        createdAt,
                        null,
                        json == null ? null : json.toString()
                );
            } catch (Exception ignored) {
                // Analytics must never affect the host app.
            }
            // Outside the try, so a flush is still requested even when storing this event threw;
            // earlier unsent events can then go out.
            flushThrottled();
        });
    }

    /**
     * Runs on the IO thread. Example: last flush at 100,000 ms elapsed and now 112,000 ms gives a
     * gap of 12,000, below 30,000, so a flush is scheduled 18,000 ms later; while it is pending,
     * further events just wait for it.
     */
    private static void flushThrottled() {
        if (!enabled || BASE_URL.isEmpty() || store == null) {
            return;
        }
        // Monotonic clock: wall-clock math (System.currentTimeMillis) breaks under
        // manual time changes; elapsedRealtime is unaffected and survives device sleep.
        long now = SystemClock.elapsedRealtime();
        if (lastFlushElapsed == 0 || now - lastFlushElapsed >= FLUSH_THROTTLE_MS) {
            flushInternal();
            return;
        }
        if (pendingFlush == null || pendingFlush.isDone()) {
            pendingFlush = IO.schedule(() -> {
                // Cleared before flushing so a later call can schedule anew; flushInternal would
                // also clear it.
                pendingFlush = null;
                flushInternal();
            }, FLUSH_THROTTLE_MS - (now - lastFlushElapsed), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Builds the single screen property and goes through track, so the same consent and null
     * checks apply.
     */
    public static void trackScreen(String screenName) {
        if (!enabled || screenName == null) {
            return;
        }
        Map<String, Object> properties = new HashMap<>();
        properties.put("screen", screenName);
        track("screen_view", "navigation", properties);
    }

    /**
     * Null arguments become "unknown" in each tracker below, so every property key is always
     * present in the stored JSON.
     */
    public static void trackRecordingStarted(String audioSource, String quality) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("audioSource", audioSource == null ? "unknown" : audioSource);
        properties.put("quality", quality == null ? "unknown" : quality);
        track("recording_start", "recording", properties);
    }

    public static void trackRecordingFinished(
            long durationSeconds,
            String stopReason,
            boolean succeeded
    ) {
        Map<String, Object> properties = new HashMap<>();
        // Negative durations are sent as 0.
        properties.put("durationSeconds", Math.max(0L, durationSeconds));
        properties.put("stopReason", stopReason == null ? "unknown" : stopReason);
        properties.put("succeeded", succeeded);
        track("recording_finish", "recording", properties);
    }

    public static void trackPermissionRequest(String type, String origin) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("type", type == null ? "unknown" : type);
        // The origin argument is stored under the key "entry".
        properties.put("entry", origin == null ? "unknown" : origin);
        track("permission_request", "permission", properties);
    }

    public static void trackPermissionResult(String type, boolean granted) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("type", type == null ? "unknown" : type);
        properties.put("granted", granted);
        track("permission_result", "permission", properties);
    }

    public static void trackCameraPip(boolean on) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("on", on);
        track("camera_pip_toggle", "feature", properties);
    }

    public static void trackAvatarPick(String picked) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("avatar", picked == null ? "unknown" : picked);
        track("avatar_pick", "feature", properties);
    }

    public static void trackDoodle(boolean on) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("on", on);
        track("doodle_toggle", "feature", properties);
    }

    public static void trackVoicePick(String voice) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("preset", voice == null ? "unknown" : voice);
        track("voice_pick", "feature", properties);
    }

    public static void trackAspectPick(String aspect) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("ratio", aspect == null ? "unknown" : aspect);
        track("aspect_pick", "feature", properties);
    }

    public static void trackVoicePreview(String mode) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("mode", mode == null ? "unknown" : mode);
        track("voice_preview", "feature", properties);
    }

    public static void trackAudioSourcePick(String source) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("source", source == null ? "unknown" : source);
        track("audio_source_pick", "feature", properties);
    }

    public static void trackTrimSave(String speed, boolean voiceChanged) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("speed", speed == null ? "unknown" : speed);
        properties.put("voiceChanged", voiceChanged);
        track("trim_save", "feature", properties);
    }

    public static void trackFrameExtract() {
        // An empty map rather than null, so the stored properties are an empty JSON object instead
        // of none.
        track("frame_extract", "feature", new HashMap<>());
    }

    public static void trackSettingsOverlayOpen() {
        track("settings_overlay_open", "feature", new HashMap<>());
    }

    public static void trackFeedbackSubmit(boolean succeeded, boolean hasContact) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("succeeded", succeeded);
        properties.put("withContact", hasContact);
        track("feedback_submit", "feature", properties);
    }

    public static void trackFeedbackEmail(String action) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("action", action == null ? "unknown" : action);
        track("feedback_email", "feature", properties);
    }

    // Records what Settings and AppOps report when adding an overlay window failed.
    public static void trackOverlayAddFailed(String surface) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("surface", surface == null ? "unknown" : surface);
        // Any Throwable while probing leaves the probe keys out, but the event is still tracked
        // with at least the surface.
        try {
            if (appContext != null) {
                properties.put("settingsSaysGranted",
                        Settings.canDrawOverlays(appContext));
                AppOpsManager ops = (AppOpsManager)
                        appContext.getSystemService(Context.APP_OPS_SERVICE);
                if (ops != null) {
                    int mode = ops.checkOpNoThrow(
                            AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                            android.os.Process.myUid(),
                            appContext.getPackageName());
                    // True only for MODE_ALLOWED, so a default or ignored mode is reported as
                    // false even when Settings says granted.
                    properties.put("appOpsAllowed",
                            mode == AppOpsManager.MODE_ALLOWED);
                }
            }
        } catch (Throwable ignored) {
        }
        track("overlay_add_failed", "stability", properties);
    }

    public static void trackTtsUnavailable() {
        track("tts_unavailable", "stability", new HashMap<>());
    }

    public static void trackInternalAudioSilent(boolean micActive) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("withMic", micActive);
        track("internal_audio_silent", "stability", properties);
    }

    /**
     * Caller holds the class lock. The id is set synchronously so events tracked right after it
     * carry the session id, while the store writes happen on the IO thread. Returning when a
     * session is open is what lets an activity recreated for a configuration change keep its
     * session.
     */
    private static void startSession() {
        if (!enabled || appContext == null || activeSessionId != null) {
            return;
        }
        activeSessionId = UUID.randomUUID().toString();
        activeSessionStartedElapsed = SystemClock.elapsedRealtime();
        String id = activeSessionId;
        long wallClock = System.currentTimeMillis();
        long capturedConsentEpoch = consentEpoch;
        IO.execute(() -> {
            if (!enabled || capturedConsentEpoch != consentEpoch) {
                return;
            }
            try {
                store.startSession(id, wallClock);
                Map<String, Object> properties = NetworkSnapshot.properties(appContext);
                JSONObject payload = new JSONObject(properties);
                store.addEvent(
                        UUID.randomUUID().toString(),
                        id,
                        "app_open",
                        "session",
                        wallClock,
                        null,
                        payload.toString()
                );
                // Calls flushInternal directly, so opening a session uploads at once regardless of
                // the throttle, and also restarts the throttle window.
                flushInternal();
            } catch (Exception ignored) {
                // Analytics must never affect the host app.
            }
        });
    }

    /**
     * Caller holds the class lock. The duration is in whole seconds from the monotonic clock: a
     * session started at 50,000 ms elapsed and ended at 125,500 ms gives 75 seconds.
     */
    private static void endSession() {
        if (appContext == null || activeSessionId == null) {
            return;
        }
        String id = activeSessionId;
        long wallClock = System.currentTimeMillis();
        long duration = Math.max(
                0L,
                (SystemClock.elapsedRealtime() - activeSessionStartedElapsed) / 1000L
        );
        // Cleared before the enabled check, so even when disabled the next start opens a fresh
        // session instead of reusing this id.
        activeSessionId = null;
        if (!enabled) {
            return;
        }
        long capturedConsentEpoch = consentEpoch;
        IO.execute(() -> {
            if (!enabled || capturedConsentEpoch != consentEpoch) {
                return;
            }
            try {
                // Cap absurd sessions so a bad clock state can't produce a multi-year value.
                long capped = Math.min(duration, DAY_MILLIS / 1000L);
                store.finishSession(id, wallClock, capped);
                Map<String, Object> properties = new HashMap<>();
                // Usage values go in first, so a key that the network properties also contain
                // takes the network value.
                properties.putAll(usageSnapshot());
                properties.putAll(NetworkSnapshot.properties(appContext));
                JSONObject payload = new JSONObject(properties);
                store.addEvent(
                        UUID.randomUUID().toString(),
                        id,
                        "usage_snapshot",
                        "engagement",
                        wallClock,
                        null,
                        payload.toString()
                );
                flushInternal();
            } catch (Exception ignored) {
                // Analytics must never affect the host app.
            }
        });
    }

    /**
     * Reads counters kept in RecordPrefs. daysSinceFirstUse counts whole days, so a first use 3.5
     * days ago gives 3, and it is left out when first_use_time is missing or 0. Any failure
     * returns whatever was gathered so far.
     */
    private static Map<String, Object> usageSnapshot() {
        Map<String, Object> properties = new HashMap<>();
        try {
            SharedPreferences prefs = RecordPrefs.get(appContext);
            properties.put("totalRecordings", prefs.getLong("total_recordings", 0L));
            long firstUse = prefs.getLong("first_use_time", 0L);
            if (firstUse > 0L) {
                properties.put(
                        "daysSinceFirstUse",
                        Math.max(0L, (System.currentTimeMillis() - firstUse) / DAY_MILLIS)
                );
            }
        } catch (Exception ignored) {
            // Keep snapshot best-effort.
        }
        return properties;
    }

    /**
     * Runs on the IO thread. Sends up to five batches per call and stops on an empty batch, a
     * failed POST, opt-out or an epoch change. A batch is marked uploaded only after a 2xx reply,
     * so a failed batch stays in the store for the next flush.
     */
    private static void flushInternal() {
        // Same consent guard as track(): IO work already queued before setEnabled(false) must not
        // POST install metadata, usage snapshots, or queued events to the server.
        if (!enabled || BASE_URL.isEmpty()) {
            return;
        }
        if (pendingFlush != null) {
            pendingFlush.cancel(false);
        }
        pendingFlush = null;
        long capturedConsentEpoch = consentEpoch;
        // Set before sending, so a failed attempt also starts a new 30-second throttle window.
        lastFlushElapsed = SystemClock.elapsedRealtime();
        try {
            // The round limit bounds how long one call can hold the single IO thread when many
            // events are queued.
            for (int round = 0; round < 5; round++) {
                if (!enabled || capturedConsentEpoch != consentEpoch) {
                    return;
                }
                // The installation object is rebuilt every round; on the first call ever,
                // installId creates and saves the id here.
                AnalyticsStore.PendingBatch batch = store.readBatch(
                        installation(),
                        deviceDefaults()
                );
                // Checked again after reading, since consent can change while the batch is being
                // built.
                if (batch.isEmpty() || !enabled || capturedConsentEpoch != consentEpoch) {
                    return;
                }
                if (!post(batch.payload.toString())) {
                    return;
                }
                store.markUploaded(batch);
            }
        } catch (Exception ignored) {
            // Events stay local and are retried on the next flush.
        }
    }

    /**
     * Returns true only for a 2xx status; any exception, timeout included, returns false so the
     * caller keeps the batch. The connection is disconnected in all cases.
     */
    private static boolean post(String body) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(BASE_URL + BATCH_PATH);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The length is the UTF-8 byte count, not the character count; a non-ASCII character
            // takes more than one byte, and fixed-length mode needs the exact byte total.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(bytes);
            }
            int code = connection.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Built fresh for each batch. The two identity fields are added only when non-null.
     * deviceModel here is Build.MODEL alone, while deviceDefaults combines manufacturer and model.
     */
    private static JSONObject installation() throws Exception {
        JSONObject object = new JSONObject();
        object.put("id", installId());
        object.put("appVersion", versionName());
        object.put("channel", "yyb");
        String matrixUserId = DeviceIdentity.matrixUserId(appContext);
        if (matrixUserId != null) {
            object.put("matrixUserId", matrixUserId);
        }
        String deviceKey = DeviceIdentity.deviceKey(appContext);
        if (deviceKey != null) {
            object.put("deviceKey", deviceKey);
        }
        object.put("appPackage", appContext.getPackageName());
        object.put("versionCode", versionCode());
        object.put("deviceBrand", Build.BRAND);
        object.put("deviceModel", Build.MODEL);
        object.put("osVersion", "Android " + Build.VERSION.RELEASE);
        object.put("localeTag", Locale.getDefault().toLanguageTag());
        object.put("timeZoneId", TimeZone.getDefault().getID());
        return object;
    }

    /**
     * A smaller set of device fields, passed to readBatch next to the installation object.
     */
    private static JSONObject deviceDefaults() throws Exception {
        JSONObject object = new JSONObject();
        object.put("appVersion", versionName());
        object.put("channel", "yyb");
        object.put("osVersion", "Android " + Build.VERSION.RELEASE);
        object.put("deviceModel", Build.MANUFACTURER + " " + Build.MODEL);
        return object;
    }

    /**
     * Returns the consent-gated install id, or null when analytics is off. It never creates an
     * id when consent is off.
     */
    public static String consentedInstallId() {
        // Checking consent first means no id is generated or written to preferences while
        // analytics is off or before a context exists.
        if (!enabled || appContext == null) {
            return null;
        }
        try {
            return installId();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Needs appContext to be set. The first call generates a random UUID and saves it with apply,
     * which writes asynchronously; a stored value that is blank or only whitespace is replaced the
     * same way.
     */
    private static String installId() {
        SharedPreferences preferences = appContext.getSharedPreferences(ID_PREFS, Context.MODE_PRIVATE);
        String existing = preferences.getString(KEY_INSTALL_ID, null);
        if (existing != null && !existing.trim().isEmpty()) {
            return existing;
        }
        String generated = UUID.randomUUID().toString();
        preferences.edit().putString(KEY_INSTALL_ID, generated).apply();
        return generated;
    }

    /**
     * Falls back to "unknown" when the package has no version name or the lookup throws.
     */
    private static String versionName() {
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            return info.versionName == null ? "unknown" : info.versionName;
        } catch (Exception ignored) {
            return "unknown";
        }
    }

    /**
     * Falls back to 1 when the lookup throws.
     */
    private static long versionCode() {
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            return info.getLongVersionCode();
        } catch (Exception ignored) {
            return 1L;
        }
    }
}
