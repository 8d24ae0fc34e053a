/*
 * Gathers overlay, notification, permission, recording-setting and device-model facts into a
 * JSONObject, with each group in its own try so one failing lookup drops only its own keys.
 * collectJson turns that object into a string, or into null when nothing was gathered.
 * appOpsModeName is used by the snapshot and gives the overlay AppOps mode as a readable word.
 */
package com.brilelio.jjlp.common;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.brilelio.jjlp.floating.RecorderPanelService;
import com.brilelio.jjlp.record.RecordPrefs;
import com.brilelio.jjlp.record.RecordingStateBus;

import org.json.JSONObject;

/** Builds a small device-state snapshot. */
public final class DiagnosticsSnapshot {

    private DiagnosticsSnapshot() {
    }

    public static JSONObject collect(Context context) {
        JSONObject object = new JSONObject();
        // A null context yields an empty object, which collectJson turns into null.
        if (context == null) {
            return object;
        }
        Context appContext = context.getApplicationContext();
        try {
            object.put("overlaySettings", Settings.canDrawOverlays(appContext));
        } catch (Throwable ignored) {
        }
        try {
            object.put("overlayAppOps", appOpsModeName(appContext));
        } catch (Throwable ignored) {
        }
        try {
            // Reads the panel service's static flag, so it reflects that service in this process
            // only.
            object.put("panelShowing", RecorderPanelService.isShowing);
        } catch (Throwable ignored) {
        }
        try {
            NotificationManager manager = (NotificationManager)
                    appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                object.put("notifications", manager.areNotificationsEnabled());
            }
        } catch (Throwable ignored) {
        }
        // Both permissions share one try: if the camera check throws, the mic key is missing too.
        try {
            object.put("camera", ContextCompat.checkSelfPermission(
                    appContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
            object.put("mic", ContextCompat.checkSelfPermission(
                    appContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
        } catch (Throwable ignored) {
        }
        // Keys in this group are written in order, so a throw from any call skips every later key,
        // batteryIgnored included.
        try {
            object.put("audioSource", RecordPrefs.getAudioSource(appContext));
            object.put("voiceEffect", RecordPrefs.getVoiceEffectId(appContext));
            object.put("videoQuality", RecordPrefs.getVideoQuality(appContext));
            object.put("recording", RecordingStateBus.isRecording());
            object.put("screenOffStop", RecordPrefs.isScreenOffStopEnabled(appContext));
            PowerManager powerManager = (PowerManager)
                    appContext.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                // Asks whether this app's own package is exempt from battery optimization.
                object.put("batteryIgnored", powerManager.isIgnoringBatteryOptimizations(
                        appContext.getPackageName()));
            }
        } catch (Throwable ignored) {
        }
        try {
            object.put("brand", Build.BRAND);
            object.put("model", Build.MODEL);
            object.put("os", "Android " + Build.VERSION.RELEASE);
        } catch (Throwable ignored) {
        }
        return object;
    }

    public static String collectJson(Context context) {
        try {
            JSONObject snapshot = collect(context);
            // An empty object, whether from a null context or from every lookup failing, is
            // reported as null rather than "{}".
            if (snapshot.length() == 0) {
                return null;
            }
            return snapshot.toString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Any failure, including a null context, gives "unavailable" instead of throwing.
     */
    public static String appOpsModeName(Context context) {
        try {
            AppOpsManager appOps = (AppOpsManager)
                    context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOps == null) {
                return "unavailable";
            }
            int mode = appOps.checkOpNoThrow(
                    AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                    Process.myUid(),
                    context.getPackageName());
            switch (mode) {
                case AppOpsManager.MODE_ALLOWED:
                    return "allowed";
                case AppOpsManager.MODE_IGNORED:
                    return "ignored";
                case AppOpsManager.MODE_ERRORED:
                    return "errored";
                case AppOpsManager.MODE_DEFAULT:
                    return "default";
                default:
                    // Modes outside the four named ones keep their number, e.g. a mode of 7 gives
                    // "mode_7".
                    return "mode_" + mode;
            }
        } catch (Throwable t) {
            return "unavailable";
        }
    }
}
