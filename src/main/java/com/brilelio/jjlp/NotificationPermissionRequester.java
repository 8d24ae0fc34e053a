/*
 * Requests the notification permission on Android 13 and above, but only after privacy consent and
 * only while it is not yet granted.
 */
package com.brilelio.jjlp;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.Nullable;

/** Android 13+ 通知权限请求。 */
final class NotificationPermissionRequester {

    private static final int REQUEST_CODE_POST_NOTIFICATIONS = 1001;

    private NotificationPermissionRequester() {
    }

    /**
     * Returns quietly on a null activity, an older platform, missing consent or an existing grant;
     * the request itself does not wait, its result goes to the activity's permission callback
     * under REQUEST_CODE_POST_NOTIFICATIONS, and any exception it throws is ignored.
     */
    static void requestIfNeeded(@Nullable Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        if (!AnalyticsConsentManager.hasConsent(activity)) {
            return;
        }
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            activity.requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_CODE_POST_NOTIFICATIONS);
        } catch (Exception ignored) {
            // 请求失败时忽略。
        }
    }
}
