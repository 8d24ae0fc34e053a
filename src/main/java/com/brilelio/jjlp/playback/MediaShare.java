/*
 * Opens the system share chooser for one image or video URI and reports each stage under a fresh
 * random id: requested, then chooser_opened or launch_failed. A one-shot broadcast PendingIntent
 * to ShareTargetChosenReceiver carries the same id, entry and media type, so the target the user
 * picks can be reported. If any step fails, that PendingIntent is cancelled and the user sees a
 * short toast.
 */
package com.brilelio.jjlp.playback;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.brilelio.jjlp.analytics.MediaAnalytics;

import java.util.UUID;

public final class MediaShare {
    private MediaShare() { }

    public static void open(Context context, Uri uri, String title, String entry, boolean image) {
        String shareId = UUID.randomUUID().toString();
        String kind = image ? "image" : "video";
        MediaAnalytics.share(shareId, entry, kind, "requested");
        PendingIntent selections = null;
        try {
            // A missing URI is thrown into the catch below so it follows the same failure path and
            // reporting.
            if (uri == null) throw new IllegalArgumentException("Missing media");
            // Intent matching for PendingIntents ignores extras. With request code 0 always used,
            // the per-share data URI is what keeps each share's PendingIntent distinct.
            Intent selection = new Intent(context, ShareTargetChosenReceiver.class)
                    .setData(Uri.parse("jjlp-share:" + shareId))
                    .putExtra("operationId", shareId)
                    .putExtra("entry", entry)
                    .putExtra("mediaType", kind);
            selections = PendingIntent.getBroadcast(context, 0, selection,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            Intent send = new Intent(Intent.ACTION_SEND)
                    .setType(image ? "image/png" : "video/mp4")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Putting the URI in ClipData as well as EXTRA_STREAM lets the read-grant flag reach
            // the receiving app through the chooser.
            send.setClipData(ClipData.newRawUri("media", uri));
            if (title != null && !title.isEmpty()) send.putExtra(Intent.EXTRA_SUBJECT, title);
            Intent chooser = Intent.createChooser(send, image ? "分享截图" : "分享录像");
            chooser.putExtra(Intent.EXTRA_CHOSEN_COMPONENT_INTENT_SENDER,
                    selections.getIntentSender());
            context.startActivity(chooser);
            MediaAnalytics.share(shareId, entry, kind, "chooser_opened");
        } catch (Exception e) {
            if (selections != null) selections.cancel();
            MediaAnalytics.share(shareId, entry, kind, "launch_failed");
            Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
        }
    }
}
