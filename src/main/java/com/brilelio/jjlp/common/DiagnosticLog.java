/*
 * Gates Log.d and Log.w behind one volatile flag, so a setEnabled call on any thread takes effect
 * without locking; while disabled, messages are dropped rather than kept.
 */
package com.brilelio.jjlp.common;

import android.util.Log;

/** Diagnostic log switch. Logs stay silent unless enabled. */
public final class DiagnosticLog {

    private static volatile boolean enabled;

    private DiagnosticLog() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static void d(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (enabled) {
            Log.w(tag, message);
        }
    }
}
