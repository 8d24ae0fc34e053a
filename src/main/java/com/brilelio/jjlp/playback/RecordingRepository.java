package com.brilelio.jjlp.playback;

import android.content.ContentResolver;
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
import com.brilelio.jjlp.record.RecordPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class RecordingRepository {

    /**
     * Matched as a prefix of RELATIVE_PATH, so any path that starts with it, subfolders included,
     * is listed.
     */
    private static final String RELATIVE_DIR =
            Environment.DIRECTORY_MOVIES + "/极简录屏";

    private final Context context;

    public RecordingRepository(Context context) {
        // Holds only the application context, so a repository kept past an Activity's life does
        // not keep that Activity alive.
        this.context = context.getApplicationContext();
    }

    public List<RecordingItem> query() {
        return queryMediaStore();
    }

    private List<RecordingItem> queryMediaStore() {
        List<RecordingItem> list = new ArrayList<>();
        String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DATE_ADDED
        };
        String selection = MediaStore.Video.Media.RELATIVE_PATH + " LIKE ?";
        String[] args = {RELATIVE_DIR + "%"};
        String sort = MediaStore.Video.Media.DATE_ADDED + " DESC";
        // Try-with-resources closes the cursor on the early return and on exceptions too.
        try (Cursor cursor = resolver(context).query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                args,
                sort)) {
            // A null cursor means the provider could not run the query; an empty list is returned.
            if (cursor == null) {
                return list;
            }
            int idCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
            int nameCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
            int durationCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
            int sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
            int dateCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(idCol);
                Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                // DATE_ADDED is in seconds and is multiplied by 1000 for the millisecond dates the
                // adapter formats; the silent flag is read with the same "id:" key that delete
                // clears.
                list.add(new RecordingItem(
                        uri,
                        null,
                        cursor.getString(nameCol),
                        cursor.getLong(durationCol),
                        cursor.getLong(sizeCol),
                        cursor.getLong(dateCol) * 1000L,
                        RecordPrefs.isSilentRecording(context, "id:" + id)));
            }
        } catch (Exception e) {
            // Any failure, including a missing column, is logged, and the rows read so far are
            // returned instead of an exception.
            new ErrorLogManager(context).log("STORAGE", "读取录像列表失败", String.valueOf(e));
        }
        return list;
    }

    private List<RecordingItem> queryLegacyDir() {
        List<RecordingItem> list = new ArrayList<>();
        LegacyMediaStorage.migrateOldRecordings(context);
        Set<String> seen = new HashSet<>();
        addLegacyFiles(list, seen, LegacyMediaStorage.recordingsDir());
        addLegacyFiles(list, seen, LegacyMediaStorage.oldRecordingsDir(context));
        Collections.sort(list, Comparator.comparingLong((RecordingItem item) -> item.dateMillis).reversed());
        return list;
    }

    private void addLegacyFiles(List<RecordingItem> list, Set<String> seen, File dir) {
        File[] files = null;
        try {
            files = dir == null ? null : dir.listFiles((d, name) -> name.toLowerCase(Locale.ROOT).endsWith(".mp4"));
        } catch (SecurityException ignored) {
            return;
        }
        if (files == null) {
            return;
        }
        for (File f : files) {
            String key = f.getName() + ":" + f.length();
            if (!seen.add(key)) {
                continue;
            }
            list.add(new RecordingItem(
                    null,
                    f.getAbsolutePath(),
                    f.getName(),
                    0,
                    f.length(),
                    f.lastModified(),
                    RecordPrefs.isSilentRecording(context, "name:" + f.getName())));
        }
    }

    /**
     * Runs the full MediaStore query just to count the rows.
     */
    public int count() {
        return query().size();
    }

    /**
     * Appends ".mp4" when it is missing, so "clip" becomes "clip.mp4" and "clip.mp4" stays as it
     * is; the check is case-sensitive.
     */
    public boolean rename(RecordingItem item, String newName) {
        if (!newName.endsWith(".mp4")) {
            newName = newName + ".mp4";
        }
        if (item.uri != null) {
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DISPLAY_NAME, newName);
                // Success means the provider changed at least one row. The row id stays the same,
                // so the "id:" silent key needs no move.
                int updated = resolver(context).update(item.uri, values, null, null);
                return updated > 0;
            } catch (Exception ignored) {
                return false;
            }
        }
        if (item.path != null) {
            File oldFile = new File(item.path);
            File newFile = new File(oldFile.getParentFile(), newName);
            // Refuses to overwrite an existing file with the target name.
            if (newFile.exists()) {
                return false;
            }
            boolean renamed = oldFile.renameTo(newFile);
            if (renamed) {
                RecordPrefs.renameSilentRecording(
                        context,
                        "name:" + oldFile.getName(),
                        "name:" + newFile.getName());
                // Both paths are scanned so the media index drops the old entry and picks up the
                // new one.
                MediaScannerConnection.scanFile(context, new String[]{item.path, newFile.getAbsolutePath()},
                        new String[]{"video/mp4", "video/mp4"}, null);
            }
            return renamed;
        }
        return false;
    }

    public boolean delete(RecordingItem item) {
        if (item.uri != null) {
            try {
                int deleted = resolver(context).delete(item.uri, null, null);
                boolean ok = deleted > 0;
                if (ok) {
                    // parseId reads the trailing row id from the URI, which rebuilds the key that
                    // query used.
                    RecordPrefs.unmarkSilentRecording(
                            context,
                            "id:" + ContentUris.parseId(item.uri));
                }
                return ok;
            } catch (Exception ignored) {
                return false;
            }
        }
        if (item.path != null) {
            File file = new File(item.path);
            // A file that is already gone counts as deleted, so its silent flag and index entry
            // are still cleaned up.
            boolean deleted = !file.exists() || file.delete();
            if (deleted) {
                RecordPrefs.unmarkSilentRecording(context, "name:" + file.getName());
                MediaScannerConnection.scanFile(context, new String[]{item.path},
                        new String[]{"video/mp4"}, null);
            }
            return deleted;
        }
        return false;
    }

    /**
     * All queries, updates and deletes here go through this accessor.
     */
    static ContentResolver resolver(Context context) {
        return context.getContentResolver();
    }
}
