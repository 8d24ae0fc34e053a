/*
 * Keeps a rolling list of app run records as one JSON array string in a private SharedPreferences
 * file. Each normal write reads the whole array through getAllLogs, puts the new entry first,
 * trims the oldest past MAX_LOGS and writes the array back through saveLogs, either asynchronously
 * or, on the crash paths, synchronously. ErrorLog is the entry record used here and by the list
 * screen.
 */
package com.brilelio.jjlp;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorLogManager {

    private static final String PREFS_NAME = "auto_click_error_logs";
    private static final String KEY_LOGS = "error_logs";
    /**
     * Newest entries sit at index 0, so trimming from the end drops the oldest: at 100 stored, one
     * more makes 101 and the last is removed.
     */
    private static final int MAX_LOGS = 100;

    private final SharedPreferences prefs;

    public ErrorLogManager(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void log(String tag, String message) {
        log(tag, message, "");
    }

    /**
     * Read-modify-write of the whole array, finished with apply, which updates memory at once and
     * writes to disk in the background.
     */
    public void log(String tag, String message, String detail) {
        // 普通日志：异步写入
        List<ErrorLog> logs = getAllLogs();
        ErrorLog newLog = new ErrorLog(System.currentTimeMillis(), tag, message, detail);
        logs.add(0, newLog);
        while (logs.size() > MAX_LOGS) {
            logs.remove(logs.size() - 1);
        }
        saveLogs(logs, false);
    }

    /**
     * 同步写入
     */
    public void logSync(String tag, String message, String detail) {
        // Same steps as log, but ends with commit, which blocks until the array is on disk, so the
        // record is kept if the process dies right after.
        List<ErrorLog> logs = getAllLogs();
        ErrorLog newLog = new ErrorLog(System.currentTimeMillis(), tag, message, detail);
        logs.add(0, newLog);
        while (logs.size() > MAX_LOGS) {
            logs.remove(logs.size() - 1);
        }
        saveLogs(logs, true);
    }

    /**
     * 崩溃记录：同步写入
     */
    public void logCrash(String tag, String message, String detail) {
        logSync(tag, message, detail);
    }

    /**
     * 最小写入：不读已有列表，只写入这一条
     */
    public void logCrashLite(String tag, String message, String detail) {
        // Skips reading the stored array, so the saved list is replaced by this one entry and
        // earlier records are dropped.
        List<ErrorLog> one = new ArrayList<>();
        one.add(new ErrorLog(System.currentTimeMillis(), tag, message, detail));
        saveLogs(one, true);
    }

    public List<ErrorLog> getAllLogs() {
        List<ErrorLog> logs = new ArrayList<>();
        // A missing key falls back to an empty array. Fields use opt defaults, so an entry without
        // a timestamp gets 0 and missing strings become empty. If parsing fails partway, entries
        // read before the bad element are still returned.
        String json = prefs.getString(KEY_LOGS, "[]");
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                ErrorLog log = new ErrorLog(
                        obj.optLong("timestamp", 0),
                        obj.optString("tag", ""),
                        obj.optString("message", ""),
                        obj.optString("detail", ""));
                logs.add(log);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return logs;
    }

    public void clearAll() {
        // Removes the key entirely; the next getAllLogs then yields an empty list through its
        // default.
        prefs.edit().remove(KEY_LOGS).apply();
    }

    public int getLogCount() {
        return getAllLogs().size();
    }

    private void saveLogs(List<ErrorLog> logs, boolean sync) {
        try {
            JSONArray array = new JSONArray();
            for (ErrorLog log : logs) {
                JSONObject obj = new JSONObject();
                obj.put("timestamp", log.timestamp);
                obj.put("tag", log.tag);
                obj.put("message", log.message);
                obj.put("detail", log.detail);
                array.put(obj);
            }
            // One editor call stores the whole array; sync chooses blocking commit over apply.
            SharedPreferences.Editor editor = prefs.edit().putString(KEY_LOGS, array.toString());
            if (sync) {
                editor.commit();
            } else {
                editor.apply();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static class ErrorLog {
        public long timestamp;
        public String tag;
        public String message;
        public String detail;

        public ErrorLog(long timestamp, String tag, String message, String detail) {
            this.timestamp = timestamp;
            this.tag = tag;
            this.message = message;
            this.detail = detail;
        }

        public String formatTime() {
            // Month-day and 24-hour time without a year, in the device's default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault());
            return sdf.format(new Date(timestamp));
        }
    }
}
