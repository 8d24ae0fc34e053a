/*
 * Fetches a remote JSON config once per instance and, when the config names a newer or
 * minimum-required version for this package, shows a dialog that sends the user to an app market.
 * check() runs fetchUpdateInfo on a single background thread, where readFully and UpdateInfo.from
 * turn the response into fields. shouldShowUpdate then compares those fields with the installed
 * version code, and only a positive result posts showUpdateDialog to the UI thread. The started
 * and released flags are shared by these paths. After release(), no dialog is shown and the worker
 * is interrupted.
 */
package com.brilelio.jjlp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class UpdateChecker {

    private static final String TAG = "UpdateChecker";
    /**
     * The base can be replaced through the jjlp.update.url system property, and the fixed path is
     * appended in either case.
     */
    private static final String CONFIG_URL = System.getProperty("jjlp.update.url", "https://updates.example") + "/jjlp/ldyconfig.txt";
    /**
     * Connect and read limits in milliseconds, so a stalled server ends the background task with
     * an exception that check() logs.
     */
    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 8000;

    private final AppCompatActivity activity;
    /**
     * A single worker thread keeps the network request off the UI thread, and shutdownNow in
     * release() interrupts it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Set by the first check(), so each instance fetches at most once. The released flag blocks
     * both later checks and dialog display.
     */
    private boolean started;
    private boolean released;
    /**
     * Held so release() can dismiss it and showUpdateDialog can skip opening a second one.
     */
    private AlertDialog updateDialog;

    UpdateChecker(AppCompatActivity activity) {
        this.activity = activity;
    }

    void check() {
        if (isBlank(CONFIG_URL) || started || released) {
            return;
        }
        started = true;
        // Fetching, parsing and the version comparison all run off the UI thread. A non-2xx
        // status, malformed JSON or any other failure ends in the log, and the user sees nothing.
        executor.execute(() -> {
            try {
                UpdateInfo updateInfo = fetchUpdateInfo();
                if (!shouldShowUpdate(updateInfo)) {
                    return;
                }
                // The dialog is built on the UI thread. showUpdateDialog checks the activity state
                // again because release() may run while this task is queued.
                activity.runOnUiThread(() -> showUpdateDialog(updateInfo));
            } catch (Exception e) {
                Log.w(TAG, "Update check failed", e);
            }
        });
    }

    void release() {
        // Set before dismissing so that a dialog the worker has already posted is refused through
        // canUseActivity.
        released = true;
        if (updateDialog != null) {
            updateDialog.dismiss();
            updateDialog = null;
        }
        // Interrupts a fetch still in progress and rejects any further tasks.
        executor.shutdownNow();
    }

    private UpdateInfo fetchUpdateInfo() throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(CONFIG_URL).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // Caching is turned off so each check reads the current config rather than a stored
            // copy.
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json,text/plain,*/*");

            int responseCode = connection.getResponseCode();
            // Only 2xx responses are accepted; a 304 or a 404, for example, throws and no dialog
            // appears.
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("Unexpected response code: " + responseCode);
            }

            String body = readFully(connection.getInputStream());
            // A body that is not a JSON object makes this constructor throw a JSONException, which
            // check() logs.
            return UpdateInfo.from(new JSONObject(body));
        } finally {
            // Disconnects on both success and failure so the connection is released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readFully(InputStream inputStream) throws IOException {
        StringBuilder result = new StringBuilder();
        // Decodes the stream as UTF-8 in chunks of 4096 chars. Try-with-resources closes the
        // reader and the stream beneath it.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                result.append(buffer, 0, count);
            }
        }
        return result.toString();
    }

    private boolean shouldShowUpdate(@Nullable UpdateInfo updateInfo) {
        if (updateInfo == null || !updateInfo.enabled) {
            return false;
        }
        // A blank packageName applies the config to any package; otherwise it must match this
        // app's package exactly.
        if (!isBlank(updateInfo.packageName)
                && !activity.getPackageName().equals(updateInfo.packageName)) {
            return false;
        }

        // With the installed code at 10, a latest code of 12 shows the dialog. Latest 10 with
        // minimum 11 also shows it, because the app is below the minimum. A minimum of 0 turns
        // that second test off. If the installed code cannot be read it counts as 0, so any
        // positive latest code shows the dialog.
        long currentVersionCode = getCurrentVersionCode();
        boolean hasNewVersion = updateInfo.latestVersionCode > currentVersionCode;
        boolean forceByMinVersion = updateInfo.minSupportedVersionCode > 0
                && currentVersionCode < updateInfo.minSupportedVersionCode;
        return hasNewVersion || forceByMinVersion;
    }

    private void showUpdateDialog(UpdateInfo updateInfo) {
        if (!canUseActivity()) {
            return;
        }
        if (updateDialog != null && updateDialog.isShowing()) {
            return;
        }

        // The update is forced when the config says so or when the installed version is below the
        // minimum, the same test shouldShowUpdate applies.
        long currentVersionCode = getCurrentVersionCode();
        boolean forceUpdate = updateInfo.forceUpdate
                || (updateInfo.minSupportedVersionCode > 0
                && currentVersionCode < updateInfo.minSupportedVersionCode);
        String message = buildDialogMessage(updateInfo);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(
                activity, R.style.AppLightMaterialDialog)
                .setTitle(defaultIfBlank(updateInfo.updateTitle, "发现新版本"))
                .setMessage(message)
                .setPositiveButton("立即更新", null);
        // A forced dialog gets no dismiss button, and the lines below also make it ignore back
        // presses and outside touches.
        if (!forceUpdate) {
            builder.setNegativeButton("稍后再说", null);
        }

        updateDialog = builder.create();
        updateDialog.setCancelable(!forceUpdate);
        updateDialog.setCanceledOnTouchOutside(!forceUpdate);
        // The positive button was created with a null listener and gets its real handler once the
        // dialog is shown. A listener passed to setPositiveButton would dismiss the dialog on
        // every click, which a forced update must not allow.
        updateDialog.setOnShowListener(dialog -> updateDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    openMarket(updateInfo);
                    // A forced dialog stays open after the market is launched, so returning to the
                    // app still blocks it.
                    if (!forceUpdate) {
                        updateDialog.dismiss();
                    }
                }));
        updateDialog.show();
    }

    private String buildDialogMessage(UpdateInfo updateInfo) {
        StringBuilder message = new StringBuilder();
        message.append(defaultIfBlank(updateInfo.updateMessage,
                "新版本已发布，请前往应用市场更新后继续使用。"));
        if (!isBlank(updateInfo.latestVersionName)) {
            message.append("\n\n最新版本：").append(updateInfo.latestVersionName);
        }
        if (!updateInfo.releaseNotes.isEmpty()) {
            message.append("\n\n更新内容：");
            for (String note : updateInfo.releaseNotes) {
                if (!isBlank(note)) {
                    message.append("\n• ").append(note);
                }
            }
        }
        return message.toString();
    }

    private void openMarket(UpdateInfo updateInfo) {
        String primaryUri = defaultIfBlank(updateInfo.marketUri,
                "market://details?id=" + activity.getPackageName());
        if (openUri(primaryUri)) {
            return;
        }
        if (!isBlank(updateInfo.fallbackUrl) && openUri(updateInfo.fallbackUrl)) {
            return;
        }
        Toast.makeText(activity, "未找到可用的应用市场", Toast.LENGTH_SHORT).show();
    }

    private boolean openUri(String uriText) {
        if (isBlank(uriText) || !canUseActivity()) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriText));
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        } catch (Exception e) {
            Log.w(TAG, "Unable to open update uri: " + uriText, e);
            return false;
        }
    }

    private boolean canUseActivity() {
        // Guards UI work that might run after release() or after the activity has begun finishing.
        return !released && !activity.isFinishing() && !activity.isDestroyed();
    }

    private long getCurrentVersionCode() {
        try {
            PackageInfo packageInfo = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            return packageInfo.getLongVersionCode();
        } catch (Exception e) {
            Log.w(TAG, "Unable to read current version code", e);
            return 0L;
        }
    }

    private static boolean isBlank(String value) {
        // A whitespace-only string such as "  " counts as blank.
        return value == null || value.trim().isEmpty();
    }

    private static String defaultIfBlank(String value, String fallback) {
        return isBlank(value) ? fallback : value;
    }

    /**
     * Immutable snapshot of one config response, built only through from().
     */
    private static final class UpdateInfo {
        final boolean enabled;
        final String packageName;
        final long latestVersionCode;
        final String latestVersionName;
        final long minSupportedVersionCode;
        final boolean forceUpdate;
        final String updateTitle;
        final String updateMessage;
        final String marketUri;
        final String fallbackUrl;
        final List<String> releaseNotes;

        private UpdateInfo(boolean enabled,
                           String packageName,
                           long latestVersionCode,
                           String latestVersionName,
                           long minSupportedVersionCode,
                           boolean forceUpdate,
                           String updateTitle,
                           String updateMessage,
                           String marketUri,
                           String fallbackUrl,
                           List<String> releaseNotes) {
            this.enabled = enabled;
            this.packageName = packageName;
            this.latestVersionCode = latestVersionCode;
            this.latestVersionName = latestVersionName;
            this.minSupportedVersionCode = minSupportedVersionCode;
            this.forceUpdate = forceUpdate;
            this.updateTitle = updateTitle;
            this.updateMessage = updateMessage;
            this.marketUri = marketUri;
            this.fallbackUrl = fallbackUrl;
            this.releaseNotes = releaseNotes;
        }

        /**
         * Missing keys fall back to defaults. A config without enabled set to true never shows a
         * dialog, and absent version codes read as 0.
         */
        static UpdateInfo from(JSONObject json) {
            List<String> releaseNotes = new ArrayList<>();
            // releaseNotes is optional. A missing or non-array value leaves the list empty rather
            // than null, and blank entries are dropped.
            JSONArray notesArray = json.optJSONArray("releaseNotes");
            if (notesArray != null) {
                for (int i = 0; i < notesArray.length(); i++) {
                    String note = notesArray.optString(i, "");
                    if (!isBlank(note)) {
                        releaseNotes.add(note);
                    }
                }
            }

            return new UpdateInfo(
                    json.optBoolean("enabled", false),
                    json.optString("packageName", ""),
                    json.optLong("latestVersionCode", 0L),
                    json.optString("latestVersionName", ""),
                    json.optLong("minSupportedVersionCode", 0L),
                    json.optBoolean("forceUpdate", false),
                    json.optString("updateTitle", ""),
                    json.optString("updateMessage", ""),
                    json.optString("marketUri", ""),
                    json.optString("fallbackUrl", ""),
                    releaseNotes
            );
        }
    }
}
