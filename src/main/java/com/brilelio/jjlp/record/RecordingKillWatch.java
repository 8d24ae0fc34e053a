package com.brilelio.jjlp.record;

import android.content.Context;
import android.content.SharedPreferences;

import com.brilelio.jjlp.ErrorLogManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 录制中进程被杀的检测：录屏服务开录时留下标记，正常收尾时清除；
 * 应用启动时若标记还在，说明上次录制中途进程被结束，记入错误日志后清除。
 */
public final class RecordingKillWatch {

    private static final String PREFS = "recording_kill_watch";
    private static final String KEY_STARTED_AT = "started_at";

    private RecordingKillWatch() {
    }

    static void markStarted(Context context) {
        // commit, not apply: the marker must be on disk before the process can be killed.
        prefs(context).edit().putLong(KEY_STARTED_AT, System.currentTimeMillis()).commit();
    }

    static void clear(Context context) {
        prefs(context).edit().remove(KEY_STARTED_AT).apply();
    }

    /** 应用每次启动时调用；只读一个偏好值，任何异常都吞掉。 */
    public static void reportIfKilled(Context context) {
        try {
            SharedPreferences prefs = prefs(context);
            long startedAt = prefs.getLong(KEY_STARTED_AT, 0L);
            if (startedAt == 0L) return;
            prefs.edit().remove(KEY_STARTED_AT).apply();
            String when = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault())
                    .format(new Date(startedAt));
            new ErrorLogManager(context).log("SERVICE",
                    "录制中应用进程被结束，录像可能未保存", "录制开始于 " + when);
        } catch (Exception ignored) {
            // 启动流程不能因此失败。
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
