/*
 * Decides whether the app may draw overlay windows by trying, in order, Settings.canDrawOverlays,
 * the recorder panel already being shown, the AppOps mode for SYSTEM_ALERT_WINDOW, and finally a
 * live test window. The first positive answer returns true, so the costlier checks run only when
 * the cheaper ones say no.
 */
package com.brilelio.jjlp.common;

import android.app.AppOpsManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.brilelio.jjlp.floating.RecorderPanelService;

/** Overlay permission check with AppOps and live-window fallbacks. */
public final class OverlayPermissionState {

    private OverlayPermissionState() {
    }

    public static boolean canDrawOverlays(Context context) {
        if (context == null) {
            return false;
        }
        if (Settings.canDrawOverlays(context)) {
            return true;
        }
        // A panel already on screen is taken as proof that the permission works, even if the
        // settings check said no.
        if (RecorderPanelService.isShowing) {
            return true;
        }
        try {
            AppOpsManager appOps = (AppOpsManager)
                    context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOps != null && appOps.checkOpNoThrow(
                    AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                    Process.myUid(),
                    context.getPackageName()) == AppOpsManager.MODE_ALLOWED) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return probeByAddingWindow(context);
    }

    /** Live probe by adding a tiny invisible overlay window. Main thread only. */
    private static boolean probeByAddingWindow(Context context) {
        // Off the main thread the probe is skipped and the answer is false, even if permission
        // exists.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return false;
        }
        WindowManager manager = (WindowManager)
                context.getSystemService(Context.WINDOW_SERVICE);
        if (manager == null) {
            return false;
        }
        View view = new View(context);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                1,
                1,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSPARENT);
        // A 1x1, fully transparent, non-focusable, non-touchable window, so the probe is not seen
        // and takes no input.
        params.alpha = 0f;
        try {
            manager.addView(view, params);
        } catch (Throwable ignored) {
            return false;
        }
        try {
            // A removal failure is ignored, because the successful add already answered the
            // question.
            manager.removeViewImmediate(view);
        } catch (Throwable ignored) {
        }
        return true;
    }
}
