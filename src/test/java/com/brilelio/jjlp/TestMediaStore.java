/*
 * Plays the MediaStore provider for tests in an in-memory SQLite database. install registers it
 * under authority media. Each URI picks its table by the segment after the volume, and a URI
 * carrying an id narrows any call to that row. Queries never return rows whose is_pending is set.
 * Each row's bytes live in a cache-dir file keyed by table and id, which openFile, update and
 * delete share through file(uri).
 */
package com.brilelio.jjlp;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The system's MediaStore, played for the tests under authority {@code media}: a table per media
 * type (content://media/external/video/media/ID), a file per row, and pending rows hidden from
 * queries as the real one hides them.
 */
public class TestMediaStore extends ContentProvider {

    /**
     * In-memory database owned by this provider instance; its rows are gone once the instance is.
     */
    private SQLiteDatabase db;

    public static TestMediaStore install() {
        return Robolectric.setupContentProvider(TestMediaStore.class, "media");
    }

    @Override public boolean onCreate() {
        // A null path makes an in-memory database, so every install starts with empty tables.
        db = SQLiteDatabase.create(null);
        for (String table : new String[]{"video", "images"}) {
            // Both tables get one schema. Because is_pending defaults to 0, a row inserted without
            // it shows in queries at once.
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _display_name TEXT,"
                    + " mime_type TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0,"
                    + " date_added INTEGER, duration INTEGER DEFAULT 0, _size INTEGER DEFAULT 0)");
        }
        return true;
    }

    /** The file behind a row. */
    public File file(Uri uri) {
        File file = new File(getContext().getCacheDir(), "media/" + table(uri) + "/"
                + ContentUris.parseId(uri));
        // The directory is created first so that opening the file for writing can create it.
        file.getParentFile().mkdirs();
        return file;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    private static String where(Uri uri, String selection) {
        // A collection URI has three segments and keeps the caller's selection; an item URI has a
        // fourth, and the selection becomes "_id = 5" for id 5 in place of the caller's.
        return uri.getPathSegments().size() > 3
                ? "_id = " + ContentUris.parseId(uri) : selection;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        // Copies the values so that stamping date_added does not change the caller's object. The
        // stamp is in seconds.
        values = new ContentValues(values);
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        // The new row id is appended to the collection URI, which yields the item URI callers use
        // afterwards.
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                                  String order) {
        String where = where(uri, selection);
        // For item 5 this is "is_pending = 0 AND (_id = 5)", so querying a still-pending row by
        // its own URI finds nothing.
        String visible = "is_pending = 0" + (where == null ? "" : " AND (" + where + ")");
        return db.query(table(uri), projection, visible, args, null, null, order);
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Any update touching is_pending also records the file's current length as _size;
        // File.length gives 0 for a file that does not exist.
        if (values.containsKey(MediaStore.MediaColumns.IS_PENDING)) {
            values.put(MediaStore.MediaColumns.SIZE, file(uri).length());
        }
        return db.update(table(uri), values, where(uri, selection), args);
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        int rows = db.delete(table(uri), where(uri, selection), args);
        // The backing file is removed only when a row was really deleted.
        if (rows > 0) file(uri).delete();
        return rows;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // parseMode turns mode strings such as "r" or "rw" into open flags; a write mode creates
        // the file if needed.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) {
        return null;
    }
}
