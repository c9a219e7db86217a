/*
 * Keeps SDK state in a local SQLite database through SQLiteOpenHelper: a System key/value table,
 * which holds a generated device id among other entries, and a Message table of pending messages
 * keyed by message key with a retry count. Every public method is synchronized on the store
 * instance, so read-then-write steps such as getOrCreateDeviceId cannot interleave with other
 * calls on the same instance. Messages enter through savePendingMessage, come back in rowid order
 * from getPendingMessages, have their count changed by updateRetryCount and leave through
 * removePendingMessage.
 */
package com.valrenia.sdk.android.internal.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class ValreniaSQLiteStore extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "analytics.db";
    private static final int DATABASE_VERSION = 4;
    private static final String DEVICE_ID_KEY = "deviceId";

    public ValreniaSQLiteStore(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(ValreniaSQLiteSchema.CREATE_SYSTEM_TABLE);
        database.execSQL(ValreniaSQLiteSchema.CREATE_MESSAGE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // A version bump only re-runs the IF NOT EXISTS statements, so missing tables are created
        // while existing tables and their rows stay unchanged.
        onCreate(database);
    }

    public synchronized String getOrCreateDeviceId() {
        String deviceId = readValue(DEVICE_ID_KEY);
        // readValue returns "" both for a missing row and for a stored empty value, so either case
        // makes a new id.
        if (!deviceId.isEmpty()) {
            return deviceId;
        }

        // The new id is written before it is returned, so later calls read back the same value.
        String newDeviceId = UUID.randomUUID().toString();
        writeValue(DEVICE_ID_KEY, newDeviceId);
        return newDeviceId;
    }

    public synchronized String readValue(String key) {
        Cursor cursor = getReadableDatabase().query(
                "System",
                new String[]{"value"},
                "key = ?",
                new String[]{key},
                null,
                null,
                null,
                "1"
        );

        try {
            // No row for the key yields "", never null.
            if (!cursor.moveToFirst()) {
                return "";
            }
            return cursor.getString(0) == null ? "" : cursor.getString(0);
        } finally {
            cursor.close();
        }
    }

    public synchronized void writeValue(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value == null ? "" : value);

        // CONFLICT_REPLACE makes a write to an existing key overwrite its value instead of
        // failing.
        getWritableDatabase().insertWithOnConflict(
                "System",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
        );
    }

    public synchronized List<ValreniaPendingMessage> getPendingMessages() {
        List<ValreniaPendingMessage> messages = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(
                "Message",
                new String[]{"key", "value", "number"},
                null,
                null,
                null,
                null,
                "rowid ASC"
        );

        try {
            while (cursor.moveToNext()) {
                // Stored rows carry no message type or correlation id, so fromLegacyRow fills both
                // with "".
                messages.add(fromLegacyRow(cursor.getString(0), cursor.getString(1), cursor.getInt(2)));
            }
        } finally {
            cursor.close();
        }

        return messages;
    }

    /**
     * Only key, payload and retry count are stored, so type and correlation id are lost on a round
     * trip; saving an existing key replaces that row.
     */
    public synchronized void savePendingMessage(ValreniaPendingMessage message) {
        ContentValues values = new ContentValues();
        values.put("key", message.getKey());
        values.put("value", message.getPayload());
        values.put("number", message.getRetryCount());

        getWritableDatabase().insertWithOnConflict(
                "Message",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
        );
    }

    /**
     * If no row has this key, zero rows change and none is created.
     */
    public synchronized void updateRetryCount(String key, int retryCount) {
        ContentValues values = new ContentValues();
        values.put("number", retryCount);

        getWritableDatabase().update(
                "Message",
                values,
                "key = ?",
                new String[]{key}
        );
    }

    public synchronized void removePendingMessage(String key) {
        getWritableDatabase().delete(
                "Message",
                "key = ?",
                new String[]{key}
        );
    }

    /**
     * Builds a message from the three stored columns, with empty message type and correlation id.
     */
    static ValreniaPendingMessage fromLegacyRow(String key, String payload, int retryCount) {
        return new ValreniaPendingMessage(key, payload, retryCount, "", "");
    }
}
