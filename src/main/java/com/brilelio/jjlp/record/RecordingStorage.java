/*
 * Creates a pending MediaStore video row for one recording, hands the recorder a writable file
 * descriptor, and later either publishes or deletes that row. Calls go in the order create, then
 * fileDescriptor for the writer, then publish or discard, and both of those close the descriptor
 * before touching the row. Static helpers check free space against two thresholds: a higher one to
 * start a recording and a lower one to keep it going.
 */
package com.brilelio.jjlp.record;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 录屏文件落盘：MediaStore，录制时 IS_PENDING，第三方文件管理器不可见「空的半截文件」。
 */
final class RecordingStorage {

    /** 开始录制前要求的最少可用空间。 */
    static final long MIN_START_AVAILABLE_BYTES = 500L * 1024 * 1024;
    /** 录制中要求的最少可用空间。 */
    static final long MIN_CONTINUE_AVAILABLE_BYTES = 200L * 1024 * 1024;

    /** Movies/极简录屏/ */
    static final String RELATIVE_DIR = Environment.DIRECTORY_MOVIES + "/极简录屏";

    final String displayName;

    private final Context context;

    /**
     * The MediaStore row of this recording. discard clears it, so later key and Uri lookups return
     * null.
     */
    private Uri uri;
    /**
     * This object owns the write handle until closeFd closes it and sets it to null.
     */
    private ParcelFileDescriptor pfd;
    private File file;

    private RecordingStorage(Context context, String displayName) {
        this.context = context.getApplicationContext();
        this.displayName = displayName;
    }

    /**
     * At least 500 MiB (524,288,000 bytes) must be free. A failed measurement passes, because
     * availableBytes then reports Long.MAX_VALUE.
     */
    static boolean hasEnoughSpaceToStart(Context context) {
        return availableBytes(context) >= MIN_START_AVAILABLE_BYTES;
    }

    static boolean hasEnoughSpaceToContinue(Context context) {
        return availableBytes(context) >= MIN_CONTINUE_AVAILABLE_BYTES;
    }

    /**
     * Measures the volume that holds the app's external files directory, or the shared external
     * storage root when that directory is null. Any exception returns Long.MAX_VALUE, so both
     * space checks pass instead of blocking recording.
     */
    static long availableBytes(Context context) {
        try {
            File dir = context.getExternalFilesDir(null);
            if (dir == null) {
                dir = Environment.getExternalStorageDirectory();
            }
            StatFs fs = new StatFs(dir.getAbsolutePath());
            return fs.getAvailableBytes();
        } catch (Exception e) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * The name joins a fixed prefix with a yyyyMMdd_HHmmss stamp. IS_PENDING=1 keeps the row
     * hidden from other apps while it is being written.
     */
    static RecordingStorage create(Context context) throws IOException {
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String displayName = "极简录屏_" + stamp + ".mp4";
        RecordingStorage storage = new RecordingStorage(context, displayName);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, RELATIVE_DIR);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        storage.uri = resolver(context).insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        if (storage.uri == null) {
            throw new IOException("MediaStore insert failed");
        }
        // This covers both failure modes: openFileDescriptor returning null or throwing. Either
        // way the row just inserted is removed before the IOException or the original exception
        // reaches the caller.
        try {
            storage.pfd = resolver(context).openFileDescriptor(storage.uri, "w");
        } finally {
            // The caller gets no object to discard, so the row is deleted here.
            if (storage.pfd == null) storage.discard();
        }
        if (storage.pfd == null) {
            throw new IOException("openFileDescriptor failed");
        }
        return storage;
    }

    FileDescriptor fileDescriptor() {
        return pfd != null ? pfd.getFileDescriptor() : null;
    }

    /** 会话文件标记用的键。 */
    String markerKey() {
        // The MediaStore row id wins over the file. For example, a Uri ending in /42 gives id:42.
        if (uri != null) {
            return "id:" + ContentUris.parseId(uri);
        }
        if (file != null) {
            return "name:" + file.getName();
        }
        return null;
    }

    String filePath() {
        return file != null ? file.getAbsolutePath() : null;
    }

    /** 回放用的 Uri：优先 MediaStore 的 content://，否则为文件 Uri。 */
    Uri playbackUri() {
        if (uri != null) {
            return uri;
        }
        return file != null ? Uri.fromFile(file) : null;
    }

    /**
     * 释放句柄并发布：MediaStore 行取消 IS_PENDING；普通文件交给媒体扫描。
     */
    void publish() {
        // The descriptor is closed before the row becomes visible. If the IS_PENDING update
        // throws, the error is swallowed and the row stays pending.
        closeFd();
        if (uri == null) {
            if (file != null) {
                MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()},
                        new String[]{"video/mp4"}, null);
            }
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        try {
            resolver(context).update(uri, values, null, null);
        } catch (Exception ignored) {
        }
    }

    void discard() {
        closeFd();
        try {
            if (uri != null) {
                resolver(context).delete(uri, null, null);
            } else if (file != null && file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        } catch (Exception ignored) {
        }
        // With both references cleared, a later publish or discard only closes nothing, and
        // markerKey and playbackUri return null.
        uri = null;
        file = null;
    }

    private void closeFd() {
        if (pfd != null) {
            try {
                pfd.close();
            } catch (IOException ignored) {
            }
            pfd = null;
        }
    }

    static ContentResolver resolver(Context context) {
        return context.getContentResolver();
    }
}
