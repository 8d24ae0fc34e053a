/*
 * Builds the public Movies and Pictures subfolders named APP_DIR and the app-specific external
 * folders used before, and offers migration entry points that route into migrate. needsPermission
 * returns false in every case, so callers skip any storage-permission step. The move helpers chain
 * together: uniqueFile picks a free target name, migrateOne tries a rename first and otherwise
 * copies through a temporary file with copyFully. migrate has an empty body, so the two public
 * migrate methods do no file work in this version.
 */
package com.brilelio.jjlp.record;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * 旧版 Android 的公共媒体目录与迁移辅助类。
 *
 * <p>录像和截图的公共目录是系统 Movies / Pictures 下的 <b>极简录屏</b> 文件夹。
 * 此版本不再需要存储读写权限，迁移 API 保留供兼容调用。
 */
public final class LegacyMediaStorage {

    private static final String MIGRATION_PREFS = "legacy_media_migration";
    /**
     * Both public folders use this one subfolder name, so recordings and screenshots sit under
     * same-named folders in two different media roots.
     */
    private static final String APP_DIR = "极简录屏";

    private LegacyMediaStorage() {
    }

    /** @see #needsPermission(Context) */
    public static File recordingsDir() {
        // Only a File path is built and nothing is created, so a caller must call mkdirs before it
        // writes here.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), APP_DIR);
    }

    /** @see #needsPermission(Context) */
    public static File screenshotsDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), APP_DIR);
    }

    /** @return 旧版应用私有录像目录。 */
    public static File oldRecordingsDir(Context context) {
        // getExternalFilesDir can return null when external storage is unavailable, so callers
        // must handle a null folder.
        return context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
    }

    /** @return 旧版应用私有截图目录。 */
    public static File oldScreenshotsDir(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    /** 是否仍需要动态申请存储权限：新版本始终返回 false。 */
    public static boolean needsPermission(Context context) {
        // ProjectionRequestActivity branches on this value, and false sends it straight to the
        // microphone step without asking for storage permission.
        return false;
    }

    /** 录像迁移入口：来源为旧版应用私有目录，目标为公共“极简录屏”目录。 */
    public static void migrateOldRecordings(Context context) {
        // The extension, MIME type and video flag are passed on to migrate, whose empty body means
        // this call touches no files.
        migrate(context, oldRecordingsDir(context), recordingsDir(), ".mp4", "video/mp4", true);
    }

    /** 截图迁移入口：来源为旧版应用私有目录，目标为公共“极简录屏”目录。 */
    public static void migrateOldScreenshots(Context context) {
        migrate(context, oldScreenshotsDir(context), screenshotsDir(), ".png", "image/png", false);
    }

    private static boolean hasExtension(String extension, File dir, String name) {
        // Locale.ROOT keeps the match independent of the device language, so "CLIP.MP4" matches
        // ".mp4" even under a Turkish locale; only the name is inspected.
        return name.toLowerCase(Locale.ROOT).endsWith(extension);
    }

    /** 优先原子移动；跨文件系统降级复制，校验后删除源文件，任一步失败都不删除原始文件。 */
    private static File migrateOne(File src, File newDir) {
        // The final name is fixed before any move, so an existing file in newDir is never
        // replaced.
        final File dst = uniqueFile(newDir, src.getName());
        // renameTo fails across mount points, and in that case the code falls through to copy and
        // delete.
        if (src.renameTo(dst)) return dst;
        File temp = new File(newDir, dst.getName() + ".migrating");
        int n = 2;
        while (temp.exists()) temp = new File(newDir, dst.getName() + ".migrating" + n++);
        try {
            copyFully(src, temp);
            // The length comparison is the check on the copy, and the file gets its final name
            // only after it passes; on failure the temp file is removed and src is kept.
            if (temp.length() != src.length() || !temp.renameTo(dst)) {
                //noinspection ResultOfMethodCallIgnored
                temp.delete();
                return null;
            }
            //noinspection ResultOfMethodCallIgnored
            src.delete();
            return dst;
        } catch (IOException e) {
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
            // Null tells the caller the move failed and that src was left as it was.
            return null;
        }
    }

    private static void copyFully(File src, File dst) throws IOException {
        final byte[] buffer = new byte[64 * 1024];
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst)) {
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            out.flush();
            // The sync forces the bytes to disk before the length check and rename, so a crash
            // cannot leave a truncated file under the final name.
            out.getFD().sync();
        }
    }

    /** 文件名冲突时追加递增序号，不覆盖用户已有文件。 */
    static File uniqueFile(File dir, String name) {
        final File candidate = new File(dir, name);
        if (!candidate.exists()) return candidate;
        // dot > 0 treats names like ".nomedia" as having no extension; if "a.mp4" exists, the loop
        // tries "a_2.mp4", "a_3.mp4" and so on up to "a_9999.mp4", then falls back to a
        // millisecond timestamp.
        final int dot = name.lastIndexOf('.');
        final String stem = dot > 0 ? name.substring(0, dot) : name;
        final String suffix = dot > 0 ? name.substring(dot) : "";
        for (int i = 2; i < 10000; i++) {
            final File next = new File(dir, stem + "_" + i + suffix);
            if (!next.exists()) return next;
        }
        return new File(dir, stem + "_" + System.currentTimeMillis() + suffix);
    }

    /** 当前版本不执行任何迁移。 */
    private static void migrate(Context context, File oldDir, File newDir, String extension,
                                String mimeType, boolean isVideo) {
    }
}
