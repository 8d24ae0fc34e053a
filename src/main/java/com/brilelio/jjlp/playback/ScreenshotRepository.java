package com.brilelio.jjlp.playback;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.brilelio.jjlp.ErrorLogManager;
import com.brilelio.jjlp.record.LegacyMediaStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Loads and manages the app's screenshots.
 *
 * <p>Queries {@link MediaStore} for images under {@code Pictures/极简录屏/}.
 * A legacy directory listing (merging the current and old screenshot folders
 * after {@link LegacyMediaStorage#migrateOldScreenshots}) is also kept.
 *
 * <p>Callers run the heavy operations on a background thread.
 */
public final class ScreenshotRepository {

    private static final String RELATIVE_DIR = Environment.DIRECTORY_PICTURES + "/极简录屏";

    private final Context context;

    public ScreenshotRepository(Context context) {
        // Keeps the application context, so the repository can outlive the Activity or Fragment
        // that created it without holding on to it.
        this.context = context.getApplicationContext();
    }

    /**
     * All screenshots, newest first. Heavy — call on a background thread.
     */
    public List<RecordingItem> query() {
        return queryMediaStore();
    }

    private List<RecordingItem> queryMediaStore() {
        List<RecordingItem> out = new ArrayList<>();

        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATE_ADDED,
        };
        // Match the folder and anything below it.
        String selection = MediaStore.Images.Media.RELATIVE_PATH + " LIKE ?";
        String[] selectionArgs = {RELATIVE_DIR + "%"};
        // The provider sorts the results, so rows arrive newest first and the loop keeps that
        // order.
        String order = MediaStore.Images.Media.DATE_ADDED + " DESC";

        try (Cursor c = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, order)) {
            // A null cursor means the query gave nothing back, so the result is an empty list.
            if (c == null) return out;
            // The column indexes are looked up once, before the loop. If a column is missing, the
            // exception is caught below, logged, and the list comes back empty.
            int idCol = c.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int nameCol = c.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
            int sizeCol = c.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
            int dateCol = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
            while (c.moveToNext()) {
                Uri uri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(idCol));
                // DATE_ADDED is in seconds, and the item needs milliseconds: 1700000000 s becomes
                // 1700000000000 ms. MediaStore rows are addressed by URI, so the path is null.
                out.add(new RecordingItem(uri, null, c.getString(nameCol),
                        0L, c.getLong(sizeCol), c.getLong(dateCol) * 1000L, false));
            }
        } catch (Exception e) {
            // A provider failure gives an empty list, and is recorded in the error log.
            new ErrorLogManager(context).log("STORAGE", "读取截图列表失败", String.valueOf(e));
        }
        return out;
    }

    /**
     * Directory listing: the current screenshots dir and the old one together,
     * after migrating old screenshots.
     */
    private List<RecordingItem> queryLegacyDir() {
        List<RecordingItem> out = new ArrayList<>();
        // Migration runs before listing, so files it moves are picked up by the scans below.
        LegacyMediaStorage.migrateOldScreenshots(context);
        // Dedup by NAME:SIZE, not absolute path, so the same screenshot found
        // in both directories is listed once.
        Set<String> shown = new HashSet<>();
        // The current directory is scanned first. When the same NAME:SIZE appears in both
        // directories, the current-directory copy is the one listed.
        addLegacyFiles(out, shown, LegacyMediaStorage.screenshotsDir());
        addLegacyFiles(out, shown, LegacyMediaStorage.oldScreenshotsDir(context));
        // The merged listing has no order until this sort, which puts the most recently modified
        // files first.
        Collections.sort(out, Comparator.comparingLong((RecordingItem r) -> r.dateMillis).reversed());
        return out;
    }

    private static void addLegacyFiles(List<RecordingItem> out, Set<String> shown, File dir) {
        File[] files;
        try {
            // The extension match ignores case. Locale.ROOT keeps lowercasing independent of the
            // device locale. A null directory is skipped.
            files = dir == null ? null : dir.listFiles((d, name) -> name.toLowerCase(Locale.ROOT).endsWith(".png"));
        } catch (SecurityException e) {
            return;
        }
        // listFiles returns null when the directory is missing, is not a directory, or cannot be
        // read.
        if (files == null) return;
        for (File f : files) {
            // Set.add returns false for a key it already holds, such as "shot.png:2048", so the
            // duplicate file is not added.
            if (shown.add(f.getName() + ":" + f.length())) {
                out.add(new RecordingItem(null, f.getAbsolutePath(), f.getName(),
                        0L, f.length(), f.lastModified(), false));
            }
        }
    }

    /** Rename a screenshot; the {@code .png} extension is added if omitted. */
    public boolean rename(RecordingItem item, String newDisplayName) {
        // The suffix check is case-sensitive: "shot" becomes "shot.png", and "shot.PNG" becomes
        // "shot.PNG.png".
        if (!newDisplayName.endsWith(".png")) newDisplayName = newDisplayName + ".png";
        if (item.uri != null) {
            try {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Images.Media.DISPLAY_NAME, newDisplayName);
                // Returns true only if the provider reports at least one row changed. Any provider
                // exception becomes false.
                return context.getContentResolver().update(item.uri, cv, null, null) > 0;
            } catch (Exception e) {
                return false;
            }
        } else if (item.path != null) {
            File src = new File(item.path);
            File dst = new File(src.getParentFile(), newDisplayName);
            // Never overwrites an existing file; a name clash returns false.
            if (dst.exists()) return false;
            boolean ok = src.renameTo(dst);
            if (ok) {
                // Scans both the old and the new path, so the media index drops the old entry and
                // adds the renamed one.
                MediaScannerConnection.scanFile(context,
                        new String[]{item.path, dst.getAbsolutePath()},
                        new String[]{"image/png", "image/png"}, null);
            }
            return ok;
        }
        return false;
    }

    /** Delete a screenshot file. */
    public boolean delete(RecordingItem item) {
        if (item.uri != null) {
            try {
                return context.getContentResolver().delete(item.uri, null, null) > 0;
            } catch (Exception e) {
                return false;
            }
        } else if (item.path != null) {
            File f = new File(item.path);
            // A file that is already gone counts as deleted. The scan that follows lets the media
            // index drop any stale row for it.
            boolean ok = !f.exists() || f.delete();
            if (ok) {
                MediaScannerConnection.scanFile(context,
                        new String[]{item.path}, new String[]{"image/png"}, null);
            }
            return ok;
        }
        return false;
    }
}
