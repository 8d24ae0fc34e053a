/*
 * Keeps product analytics sessions and events in a local SQLite database until they are uploaded.
 * Callers open a session with startSession, close it with finishSession and record events with
 * addEvent. readBatch turns up to 50 finished, unsent sessions and the 100 oldest events into one
 * JSON payload. markUploaded then applies that batch in one transaction: it flags the sessions as
 * sent and deletes the events. Each insert calls trim to cap how many rows stay stored. The dirty
 * column is the shared state: 1 means a session still has to be sent, 0 means it was sent.
 */
package com.brilelio.jjlp.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AnalyticsStore extends SQLiteOpenHelper {
    private static final String DB_NAME = "product_analytics.db";
    private static final int DB_VERSION = 1;

    AnalyticsStore(Context context) {
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // dirty defaults to 1, so every new session starts as pending, and ended_at stays null
        // until finishSession fills it.
        database.execSQL("create table sessions (" +
                "id text primary key," +
                "started_at integer not null," +
                "ended_at integer," +
                "duration_seconds integer not null default 0," +
                "dirty integer not null default 1)");
        // Events are not tied to sessions by a foreign key, so session_id may be null or name a
        // session that is gone.
        database.execSQL("create table events (" +
                "id text primary key," +
                "session_id text," +
                "event_name text not null," +
                "event_category text not null," +
                "occurred_at integer not null," +
                "duration_ms integer," +
                "properties_json text)");
        // Both readBatch and trim order events by occurred_at, and this index serves both queries.
        database.execSQL("create index idx_events_occurred on events(occurred_at)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) { }

    void startSession(String id, long startedAt) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("started_at", startedAt);
        values.put("duration_seconds", 0);
        values.put("dirty", 1);
        // CONFLICT_IGNORE makes a repeated id keep the existing row and its started_at instead of
        // throwing.
        getWritableDatabase().insertWithOnConflict(
                "sessions", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        trim();
    }

    void finishSession(String id, long endedAt, long durationSeconds) {
        ContentValues values = new ContentValues();
        values.put("ended_at", endedAt);
        // A negative duration is stored as 0, for example -3 becomes 0.
        values.put("duration_seconds", Math.max(0, durationSeconds));
        // Setting dirty back to 1 makes readBatch pick the session up again, even if it was
        // already sent.
        values.put("dirty", 1);
        // An unknown id updates no rows, and no session is created.
        getWritableDatabase().update("sessions", values, "id = ?", new String[]{ id });
    }

    void addEvent(String id, String sessionId, String name, String category,
                  long occurredAt, Long durationMs, String propertiesJson) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("session_id", sessionId);
        values.put("event_name", name);
        values.put("event_category", category);
        values.put("occurred_at", occurredAt);
        // duration_ms stays SQL null rather than 0, so readBatch leaves durationMs out of the
        // event.
        if (durationMs == null) values.putNull("duration_ms");
        else values.put("duration_ms", durationMs);
        values.put("properties_json", propertiesJson);
        getWritableDatabase().insertWithOnConflict(
                "events", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        trim();
    }

    void clearAll() {
        SQLiteDatabase database = getWritableDatabase();
        database.delete("events", null, null);
        database.delete("sessions", null, null);
    }

    PendingBatch readBatch(JSONObject installation, JSONObject appTemplate) throws JSONException {
        JSONArray sessions = new JSONArray();
        JSONArray events = new JSONArray();
        List<String> sessionIds = new ArrayList<>();
        List<String> eventIds = new ArrayList<>();
        SQLiteDatabase database = getReadableDatabase();

        // Only ended sessions that are still dirty are read, oldest first, 50 at most. Open
        // sessions wait until finishSession sets ended_at.
        try (Cursor cursor = database.query(
                "sessions", null, "dirty = 1 and ended_at is not null", null, null, null,
                "started_at asc", "50")) {
            while (cursor.moveToNext()) {
                // Each session starts as a fresh copy of appTemplate, made by a round trip through
                // its JSON text, so the puts below never change the shared template.
                JSONObject session = new JSONObject(appTemplate.toString());
                String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                session.put("id", id);
                session.put("startedAt", iso(cursor.getLong(cursor.getColumnIndexOrThrow("started_at"))));
                int endedIndex = cursor.getColumnIndexOrThrow("ended_at");
                if (!cursor.isNull(endedIndex)) {
                    session.put("endedAt", iso(cursor.getLong(endedIndex)));
                }
                session.put("durationSeconds",
                        cursor.getLong(cursor.getColumnIndexOrThrow("duration_seconds")));
                sessions.put(session);
                sessionIds.add(id);
            }
        }

        // Events are read regardless of session state: the 100 with the oldest occurred_at.
        try (Cursor cursor = database.query(
                "events", null, null, null, null, null, "occurred_at asc", "100")) {
            while (cursor.moveToNext()) {
                JSONObject event = new JSONObject();
                String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                event.put("id", id);
                int sessionIndex = cursor.getColumnIndexOrThrow("session_id");
                if (!cursor.isNull(sessionIndex)) event.put("sessionId", cursor.getString(sessionIndex));
                event.put("name", cursor.getString(cursor.getColumnIndexOrThrow("event_name")));
                event.put("category", cursor.getString(cursor.getColumnIndexOrThrow("event_category")));
                event.put("occurredAt", iso(cursor.getLong(cursor.getColumnIndexOrThrow("occurred_at"))));
                int durationIndex = cursor.getColumnIndexOrThrow("duration_ms");
                if (!cursor.isNull(durationIndex)) event.put("durationMs", cursor.getLong(durationIndex));
                int propertiesIndex = cursor.getColumnIndexOrThrow("properties_json");
                if (!cursor.isNull(propertiesIndex)) {
                    // The stored text is parsed back into an object. Malformed JSON throws
                    // JSONException out of readBatch, and no batch is returned.
                    event.put("properties", new JSONObject(cursor.getString(propertiesIndex)));
                }
                events.put(event);
                eventIds.add(id);
            }
        }

        JSONObject payload = new JSONObject();
        payload.put("installation", installation);
        payload.put("sessions", sessions);
        payload.put("events", events);
        // The id lists record exactly the rows that were read, so markUploaded touches only those
        // and leaves rows added later untouched.
        return new PendingBatch(payload, sessionIds, eventIds);
    }

    /**
     * Sent sessions stay stored with dirty = 0, while sent events are deleted. An exception before
     * setTransactionSuccessful makes endTransaction roll back every change in the batch.
     */
    void markUploaded(PendingBatch batch) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            for (String id : batch.sessionIds) {
                ContentValues values = new ContentValues();
                values.put("dirty", 0);
                database.update("sessions", values, "id = ?", new String[]{ id });
            }
            for (String id : batch.eventIds) {
                database.delete("events", "id = ?", new String[]{ id });
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Keeps the newest 10000 events, the newest 2000 finished pending sessions and the newest 500
     * sent sessions. "limit -1 offset N" selects every row after the first N, so with 10003 events
     * the 3 oldest are deleted. Open sessions are never trimmed.
     */
    private void trim() {
        SQLiteDatabase database = getWritableDatabase();
        database.execSQL("delete from events where id in " +
                "(select id from events order by occurred_at desc limit -1 offset 10000)");
        database.execSQL("delete from sessions where dirty = 1 and ended_at is not null and id in " +
                "(select id from sessions where dirty = 1 and ended_at is not null " +
                "order by started_at desc limit -1 offset 2000)");
        database.execSQL("delete from sessions where dirty = 0 and id in " +
                "(select id from sessions where dirty = 0 order by started_at desc limit -1 offset 500)");
    }

    /**
     * A new formatter is made on each call because SimpleDateFormat instances are not thread-safe.
     * The output is UTC with milliseconds, for example 0 gives 1970-01-01T00:00:00.000Z.
     */
    private static String iso(long epochMillis) {
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(epochMillis));
    }

    static final class PendingBatch {
        final JSONObject payload;
        final List<String> sessionIds;
        final List<String> eventIds;

        PendingBatch(JSONObject payload, List<String> sessionIds, List<String> eventIds) {
            this.payload = payload;
            this.sessionIds = sessionIds;
            this.eventIds = eventIds;
        }

        /**
         * True only when neither query returned a row. The payload then still carries the
         * installation object with empty arrays.
         */
        boolean isEmpty() {
            return sessionIds.isEmpty() && eventIds.isEmpty();
        }
    }
}
