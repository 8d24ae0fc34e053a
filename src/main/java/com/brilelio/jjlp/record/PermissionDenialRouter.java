/*
 * Routes a denied runtime permission to one of two outcomes, based on
 * shouldShowRequestPermissionRationale: a toast while the system can still ask again, or a dialog
 * that leads to this app's settings page. Each path ends by running onDone if it is given: at once
 * when activity is null or after the toast, and on dismissal when the dialog is shown.
 */
package com.brilelio.jjlp.record;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.brilelio.jjlp.R;

/**
 * 运行时权限被拒绝后的统一兜底路由。
 *
 * <pre>
 *   rationale == true  → 普通拒绝，Toast 提示
 *   rationale == false → 永久拒绝，系统不再弹出授权框，用对话框引导用户去应用详情页手动开启
 * </pre>
 */
public final class PermissionDenialRouter {

    private PermissionDenialRouter() { }

    /**
     * 系统权限弹窗被拒后由调用方在 {@code onRequestPermissionsResult} 里调用本方法。
     *
     * @param activity        当前前台 Activity；为 null 时只调用 onDone
     * @param permission      被拒的权限字符串，如 {@code Manifest.permission.POST_NOTIFICATIONS}
     * @param toastMessage    普通拒绝时 Toast 文案
     * @param dialogMessage   永久拒绝时对话框文案
     * @param onDone          流程结束时的回调（永久拒绝时在对话框关闭后调用）；可为 null
     */
    public static void handleDenied(@Nullable AppCompatActivity activity,
                                    @NonNull String permission,
                                    @NonNull String toastMessage,
                                    @NonNull String dialogMessage,
                                    @Nullable OnDone onDone) {
        if (activity == null) {
            if (onDone != null) {
                onDone.run();
            }
            return;
        }

        // True means the system will still show its prompt next time, so a short toast is enough.
        if (activity.shouldShowRequestPermissionRationale(permission)) {
            // 还能再问 → 普通拒绝，Toast 引导
            Toast.makeText(activity, toastMessage, Toast.LENGTH_SHORT).show();
            if (onDone != null) {
                onDone.run();
            }
            return;
        }

        // 永久拒绝 → 对话框引导跳应用详情
        new AlertDialog.Builder(activity, R.style.AppLightMaterialDialog)
                .setTitle("需要手动开启权限")
                .setMessage(dialogMessage)
                .setPositiveButton("去开启", (d, w) -> openAppDetails(activity))
                .setNegativeButton("暂不", null)
                .setOnDismissListener(d -> {
                    // The dismiss listener fires however the dialog closes, whether by either
                    // button, back, or a touch outside, so the caller's cleanup always runs.
                    if (onDone != null) {
                        onDone.run();
                    }
                })
                .show();
    }

    private static void openAppDetails(AppCompatActivity activity) {
        try {
            // The "package:" URI selects this app's own details page.
            Intent intent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName()));
            // The application context with NEW_TASK is used because the activity may be finishing,
            // since dismissal triggers onDone.
            activity.getApplicationContext().startActivity(
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignore) {
            // 老旧 ROM 可能连这个 action 都没有。提供 Toast 兜底告诉用户去系统设置找。
            Toast.makeText(activity,
                    "请在系统设置中找到「极简录屏」手动授权",
                    Toast.LENGTH_LONG).show();
        }
    }

    /** 权限处理流程结束后调用方自己的回调。 */
    public interface OnDone {
        void run();
    }
}
