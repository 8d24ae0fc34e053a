/*
 * Wraps the destination of a trimmed video so the writer deals only with a FileDescriptor. create
 * inserts a pending MP4 row under a Movies subfolder in MediaStore and opens it for writing. The
 * caller writes through fileDescriptor(), then calls publish or discard. publish closes the
 * descriptor and clears IS_PENDING, or asks the media scanner to index a file target. discard
 * closes it and deletes the row or file.
 */
package com.brilelio.jjlp.trim;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

/**
 * 剪辑输出目标封装：MediaStore URI 或 File。统一 FileDescriptor 写入路径，
 * 上层（Muxer）无需关心平台差异。
 */
final class MediaOutput {

    // === 字段 ===
    private final Context context;
    /** MediaStore 输出时的 URI；否则为 null。 */
    private Uri uri;
    /** 文件输出时的 File；否则为 null。 */
    private File file;
    /** 持有 PFD 以获取 FileDescriptor。 */
    private ParcelFileDescriptor fd;
    /** 展示名。 */
    final String displayName;

    private static final String RELATIVE_DIR =
            Environment.DIRECTORY_MOVIES + "/极简录屏";

    private MediaOutput(Context context, String displayName) {
        this.context = context;
        this.displayName = displayName;
    }

    // === 静态工厂 ===

    /**
     * 创建一个待写入的视频输出目标。
     *
     * @throws IOException MediaStore 插入失败或无法打开文件描述符
     */
    static MediaOutput create(Context context, String displayName) throws IOException {
        MediaOutput out = new MediaOutput(context, displayName);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, RELATIVE_DIR);
        // IS_PENDING set to 1 keeps the new row hidden from other apps until publish sets it back
        // to 0.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        Uri inserted = context.getContentResolver().insert(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        if (inserted == null) throw new IOException("MediaStore insert failed");
        out.uri = inserted;

        // If openFileDescriptor throws, the finally block runs with fd still null, deletes the
        // row, and the exception propagates. If it returns null, the row is deleted and the check
        // below throws.
        try {
            out.fd = context.getContentResolver().openFileDescriptor(inserted, "w");
        } finally {
            // The caller gets no object to discard, so the row is deleted here.
            if (out.fd == null) out.discard();
        }
        if (out.fd == null) throw new IOException("openFileDescriptor failed");
        return out;
    }

    // === 访问器 ===

    FileDescriptor fileDescriptor() {
        return fd != null ? fd.getFileDescriptor() : null;
    }
    String filePath() {
        return file != null ? file.getAbsolutePath() : null;
    }
    boolean hasDescriptor() { return fd != null; }
    /** 返回可用于播放器打开的 Uri（content:// 或 file://）。 */
    Uri playbackUri() {
        if (uri != null) return uri;
        if (file != null) return Uri.fromFile(file);
        return null;
    }

    /** 标记剪辑成功：MediaStore 上清除 IS_PENDING 使相册可见，文件输出则通知媒体库扫描。 */
    void publish() {
        // The descriptor is closed before the row is made visible, so no write through this object
        // can follow the IS_PENDING change.
        closeFd();
        if (uri != null) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // A failed update is swallowed: the row stays pending and publish still returns
            // normally.
            try { context.getContentResolver().update(uri, v, null, null); }
            catch (Exception ignored) { /* 更新失败不阻断 */ }
        } else if (file != null) {
            // 通知媒体库刷新
            MediaScannerConnection.scanFile(context,
                    new String[]{file.getAbsolutePath()},
                    new String[]{"video/mp4"}, null);
        }
    }

    /** 标记剪辑失败/取消：清理目标文件。 */
    void discard() {
        closeFd();
        try {
            if (uri != null) {
                context.getContentResolver().delete(uri, null, null);
            } else if (file != null && file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        } catch (Exception ignored) {
            // 清理失败时忽略
        }
        // Clearing both targets makes playbackUri return null afterwards, and a repeated discard
        // then does nothing beyond closeFd.
        uri = null;
        file = null;
    }

    private void closeFd() {
        if (fd != null) {
            try { fd.close(); } catch (IOException ignored) {}
            // Setting fd to null lets closeFd run more than once and makes hasDescriptor false
            // after publish or discard.
            fd = null;
        }
    }
}
