package com.brilelio.jjlp.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brilelio.jjlp.analytics.MediaAnalytics;

/**
 * Receives the target picked in the system share chooser and reports it as a
 * user-selected target.
 */
public final class ShareTargetChosenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reporting needs all three extras. If any one is missing, the choice is dropped without a
        // report.
        if (intent == null) return;
        String operationId = intent.getStringExtra("operationId");
        String entry = intent.getStringExtra("entry");
        String mediaType = intent.getStringExtra("mediaType");
        if (operationId != null && entry != null && mediaType != null) {
            MediaAnalytics.share(operationId, entry, mediaType, "target_selected");
        }
    }
}
