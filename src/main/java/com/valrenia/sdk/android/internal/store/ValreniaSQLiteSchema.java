/*
 * Holds the two CREATE TABLE statements the store runs: System maps a text key to a non-null text
 * value, and Message adds an integer retry column that defaults to 0.
 */
package com.valrenia.sdk.android.internal.store;

final class ValreniaSQLiteSchema {

    static final String CREATE_SYSTEM_TABLE = "CREATE TABLE IF NOT EXISTS "
            + "System"
            + " ("
            + "key TEXT PRIMARY KEY,"
            + "value TEXT NOT NULL"
            + ");";

    /**
     * IF NOT EXISTS lets the store run this again on upgrade without failing.
     */
    static final String CREATE_MESSAGE_TABLE = "CREATE TABLE IF NOT EXISTS "
            + "Message"
            + " ("
            + "key TEXT PRIMARY KEY,"
            + "value TEXT NOT NULL,"
            + "number INTEGER NOT NULL DEFAULT 0"
            + ");";

    private ValreniaSQLiteSchema() {
    }
}
