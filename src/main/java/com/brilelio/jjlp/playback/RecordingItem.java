/*
 * An immutable list entry, identified by a content URI or, failing that, a file path; code reading
 * it checks uri first. dateMillis is epoch milliseconds, and a durationMs of 0 hides the duration.
 */
package com.brilelio.jjlp.playback;

import android.net.Uri;

public final class RecordingItem {
    public final Uri uri;
    public final String path;
    public final String displayName;
    public final long durationMs;
    public final long sizeBytes;
    public final long dateMillis;
    public final boolean silent;

    public RecordingItem(
            Uri uri,
            String path,
            String displayName,
            long durationMs,
            long sizeBytes,
            long dateMillis,
            boolean silent) {
        this.uri = uri;
        this.path = path;
        this.displayName = displayName;
        this.durationMs = durationMs;
        this.sizeBytes = sizeBytes;
        this.dateMillis = dateMillis;
        this.silent = silent;
    }
}
