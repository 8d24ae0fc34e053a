/*
 * Converts a per-recording time limit in minutes to picker labels and indices. It also computes
 * the remaining time, the reminder moment and the delay before the next check, which drive the
 * auto-stop. Every method first snaps its input to 0, 5, 10, 30, 60 or 120, where 0 means
 * unlimited, so an unknown value behaves like the 60 minute default.
 */
package com.brilelio.jjlp.record;

/** 单次录屏最长时长（分钟），0 表示不限制。用于达时自动停。 */
public final class RecordingTimeLimit {
    public static final int DEFAULT_MINUTES = 60;

    private static final int[] MINUTES = {0, 5, 10, 30, 60, 120};

    private RecordingTimeLimit() {
    }

    /**
     * Unsupported values fall back to the default; for example, 15 becomes 60.
     */
    public static int normalize(int minutes) {
        for (int v : MINUTES) {
            if (v == minutes) {
                return minutes;
            }
        }
        return DEFAULT_MINUTES;
    }

    /**
     * The labels follow the order of MINUTES, so a picker position maps through minutesAt and
     * indexOf.
     */
    public static String[] optionLabels() {
        return new String[]{
                "不限时（关闭）",
                "5 分钟",
                "10 分钟",
                "30 分钟",
                "60 分钟（默认）",
                "120 分钟",
        };
    }

    public static int indexOf(int minutes) {
        int safe = normalize(minutes);
        for (int i = 0; i < MINUTES.length; i++) {
            if (MINUTES[i] == safe) {
                return i;
            }
        }
        // This is unreachable while DEFAULT_MINUTES is one of the supported values.
        throw new AssertionError("Unsupported time limit");
    }

    public static int minutesAt(int index) {
        if (index < 0 || index >= MINUTES.length) {
            return DEFAULT_MINUTES;
        }
        return MINUTES[index];
    }

    /** @return 距时限尚有多少毫秒（不小于 0）；未设限返回 Long.MAX_VALUE */
    public static long remainingMillis(int minutesLimit, long elapsedRecordingMillis) {
        int limit = normalize(minutesLimit);
        if (limit == 0) {
            return Long.MAX_VALUE;
        }
        // Uses long arithmetic. A negative elapsed time counts as zero, and the result never goes
        // below zero.
        long limitMs = limit * 60_000L;
        long elapsed = Math.max(0L, elapsedRecordingMillis);
        return Math.max(0L, limitMs - elapsed);
    }

    /** @return 距时限剩余分钟（向上取整），用于提示；未设限返回 Long.MAX_VALUE */
    public static long remainingMinutes(int minutesLimit, long elapsedRecordingMillis) {
        long ms = remainingMillis(minutesLimit, elapsedRecordingMillis);
        if (ms == Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        // Rounds up: 61,000 ms left gives (61,000 + 59,999) / 60,000 = 2 minutes.
        return (ms + 59_999L) / 60_000L;
    }

    public static boolean shouldRemind(int minutesLimit, long elapsedRecordingMillis) {
        int limit = normalize(minutesLimit);
        long remainingMs = remainingMillis(limit, elapsedRecordingMillis);
        if (limit <= 0 || remainingMs <= 0L) {
            return false;
        }
        // 5 分钟限时剩约 1 分钟时提醒；其余限时剩约 5 分钟时提醒。
        long warningThresholdMs = limit == 5 ? 60_000L : 5 * 60_000L;
        return remainingMs <= warningThresholdMs;
    }

    /** 不用每秒轮询：用剩余毫秒动态决定下次检查窗口。 */
    public static long nextCheckDelayMillis(int minutesLimit, long elapsedRecordingMillis) {
        int limit = normalize(minutesLimit);
        long remainingMs = remainingMillis(limit, elapsedRecordingMillis);
        if (limit == 0) {
            return Long.MAX_VALUE;
        }
        long maxIntervalMs = 60_000L;
        // Waits until the reminder threshold, capped at one minute, then waits in steps of at most
        // a minute until the end. Example: with a 30 minute limit and 24.5 minutes elapsed, 5.5
        // minutes remain, which is 30 s before the 5 minute mark, so 30,000 is returned.
        long preReminderMs = remainingMs;
        if (limit == 5) {
            preReminderMs = remainingMs - 60_000L;
        } else {
            preReminderMs = remainingMs - 5 * 60_000L;
        }
        if (preReminderMs > 0L) {
            return Math.min(maxIntervalMs, preReminderMs);
        }
        return Math.min(maxIntervalMs, remainingMs);
    }

    public static String startHint(int minutesLimit) {
        int limit = normalize(minutesLimit);
        if (limit == 0) {
            return "不限时，请记得停止录制";
        }
        return "录满 " + limit + " 分钟自动停止并保存";
    }
}
