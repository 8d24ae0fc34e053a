package com.brilelio.jjlp.record;

import android.content.Context;
import android.widget.Toast;

/** Tells users that a saved setting takes effect for the next recording. */
public final class NextRecordingNotice {

    private static final String MESSAGE = "已保存，对下一次录制生效";

    /** @return whether an active recording displayed the notice. */
    public static boolean notifyIfRecording(Context context) {
        // A null context or no active recording shows nothing and returns false.
        if (context == null || !RecordingStateBus.isRecording()) return false;
        // The application context keeps the toast from holding the caller's Activity.
        Toast.makeText(context.getApplicationContext(), MESSAGE, Toast.LENGTH_SHORT).show();
        return true;
    }

    private NextRecordingNotice() {
    }
}
