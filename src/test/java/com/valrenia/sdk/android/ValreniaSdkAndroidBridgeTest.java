/*
 * Runs the static storage and info calls of ValreniaSdkAndroidBridge against the app's real SQLite
 * file under Robolectric. It covers creating and reusing the device id, upserting key-value pairs,
 * the pending-message queue (order, payload and retry count) and the system-info JSON. Before each
 * test the bridge's static store field is nulled by reflection, so no test reuses a store object
 * from an earlier one.
 */
package com.valrenia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ValreniaSdkAndroidBridgeTest {
    /**
     * JUnit creates a new test instance for every test, so each test gets its own freshly set-up
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

    /** The bridge keeps its store in a static field; each test starts as a fresh process would. */
    @Before
    public void dropStoreOfEarlierTests() throws Exception {
        Field store = ValreniaSdkAndroidBridge.class.getDeclaredField("store");
        store.setAccessible(true);
        store.set(null, null);
    }

    @Test
    public void deviceIdIsAUuidKeptInAnalyticsDb() {
        String id = ValreniaSdkAndroidBridge.getOrCreateDeviceId(activity);
        // UUID.fromString throws on a malformed string, so this line is the format check; the next
        // line checks the id is reused.
        UUID.fromString(id);
        assertEquals(id, ValreniaSdkAndroidBridge.getOrCreateDeviceId(activity));

        // Opens the database file directly and read-only, apart from the bridge, to show the id
        // was written to the System table under key deviceId.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                activity.getDatabasePath("analytics.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT value FROM System WHERE key = ?", new String[]{"deviceId"})) {
            assertTrue(cursor.moveToFirst());
            assertEquals(id, cursor.getString(0));
        } finally {
            db.close();
        }
    }

    @Test
    public void storedValueUpsertsByKeyAndAMissingKeyReadsEmpty() {
        ValreniaSdkAndroidBridge.writeStoredValue(activity, "session", "first");
        ValreniaSdkAndroidBridge.writeStoredValue(activity, "session", "second");
        assertEquals("second", ValreniaSdkAndroidBridge.readStoredValue(activity, "session"));
        // A key that was never written reads as the empty string, not null.
        assertEquals("", ValreniaSdkAndroidBridge.readStoredValue(activity, "never-written"));
    }

    @Test
    public void pendingMessagesKeepOrderPayloadAndRetryCount() throws Exception {
        // The Java literal is the text {"a":"b\\c"}, a newline and line2, so it carries quotes, a
        // backslash and a control character that must survive the JSON round trip unchanged.
        String tricky = "{\"a\":\"b\\\\c\"}\nline2";
        ValreniaSdkAndroidBridge.savePendingMessage(activity, "m1", "event", 0, "q=1", "payload-1");
        ValreniaSdkAndroidBridge.savePendingMessage(activity, "m2", "event", 0, "q=2", tricky);
        ValreniaSdkAndroidBridge.savePendingMessage(activity, "m3", "event", 0, "q=3", "payload-3");
        // After m2's retry count is updated and m3 is removed, the queue must hold m1 then m2, in
        // save order, with m2 at 3 retries.
        ValreniaSdkAndroidBridge.updateRetryCount(activity, "m2", 3);
        ValreniaSdkAndroidBridge.removePendingMessage(activity, "m3");

        JSONArray messages = new JSONArray(ValreniaSdkAndroidBridge.getPendingMessages(activity));
        assertEquals(2, messages.length());
        JSONObject first = messages.getJSONObject(0);
        JSONObject second = messages.getJSONObject(1);
        assertEquals("m1", first.getString("key"));
        assertEquals("payload-1", first.getString("payload"));
        assertEquals(0, first.getInt("retryCount"));
        assertEquals("m2", second.getString("key"));
        assertEquals(tricky, second.getString("payload"));
        assertEquals(3, second.getInt("retryCount"));
    }

    @Test
    public void systemInfoSnapshotNamesThePackageVersionDisplayAndNetwork() throws Exception {
        JSONObject info = new JSONObject(ValreniaSdkAndroidBridge.getSystemInfoSnapshot(activity));
        // packageName, versionName and versionCode are compared with the constants of the build
        // under test.
        assertEquals("com.zensatix.projectsin.erolab", info.getString("packageName"));
        assertEquals("1.00", info.getString("versionName"));
        assertEquals(100, info.getLong("versionCode"));
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, info.getInt("width"));
        // The width must equal the display metrics exactly, while the height only has to be
        // positive.
        assertTrue(info.getInt("height") > 0);
        assertFalse(info.getString("network").isEmpty());
        // The snapshot's deviceId must match the id stored by getOrCreateDeviceId.
        assertEquals(ValreniaSdkAndroidBridge.getOrCreateDeviceId(activity), info.getString("deviceId"));
        assertTrue(ValreniaSdkAndroidBridge.supportsNativeSqlite());
        assertTrue(ValreniaSdkAndroidBridge.supportsNativeSystemInfo());
    }
}
