/*
 * Static entry points that a host calls with its current activity to reach native storage and
 * device information. Each call first goes through requireStore, which lazily builds one
 * ValreniaSQLiteStore that every later call shares for the rest of the process. The call is then
 * delegated to that store. Pending messages come back as a JSON array string and the device
 * snapshot as a JSON object string.
 */
package com.valrenia.sdk.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.valrenia.sdk.android.internal.device.AndroidSystemInfoReader;
import com.valrenia.sdk.android.internal.store.ValreniaPendingMessage;
import com.valrenia.sdk.android.internal.store.ValreniaSQLiteStore;

import java.util.List;

public final class ValreniaSdkAndroidBridge {
    /**
     * Holds this class's own fully qualified name as a string.
     */
    public static final String PLUGIN_NAME = "com.valrenia.sdk.android.ValreniaSdkAndroidBridge";
    private static final String TAG = "VALRENIA SDK";
    private static ValreniaSQLiteStore store;

    private ValreniaSdkAndroidBridge() {
    }

    public static String getOrCreateDeviceId(Activity activity) {
        Log.i(TAG, "[VALRENIA SDK] analytics getOrCreateDeviceId begin");
        return requireStore(activity).getOrCreateDeviceId();
    }

    public static String readStoredValue(Activity activity, String key) {
        return requireStore(activity).readValue(key);
    }

    public static void writeStoredValue(Activity activity, String key, String value) {
        requireStore(activity).writeValue(key, value);
    }

    /**
     * Parameters arrive as id, type, retry, query params, payload, but the message constructor
     * takes id, payload, retry, type, query params. The arguments are therefore passed in a
     * different order, and both sides must be kept in step.
     */
    public static void savePendingMessage(
            Activity activity,
            String messageId,
            String type,
            int retry,
            String queryParams,
            String payload) {
        requireStore(activity).savePendingMessage(new ValreniaPendingMessage(
                messageId,
                payload,
                retry,
                type,
                queryParams));
    }

    public static void updateRetryCount(Activity activity, String messageId, int retry) {
        requireStore(activity).updateRetryCount(messageId, retry);
    }

    public static void removePendingMessage(Activity activity, String messageId) {
        requireStore(activity).removePendingMessage(messageId);
    }

    /**
     * Joins each message's toJson output with commas inside brackets, so two messages give [a,b]
     * and an empty store gives [].
     */
    public static String getPendingMessages(Activity activity) {
        List<ValreniaPendingMessage> messages = requireStore(activity).getPendingMessages();
        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < messages.size(); i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(messages.get(i).toJson());
        }
        builder.append(']');
        return builder.toString();
    }

    public static String getSystemInfoSnapshot(Activity activity) {
        Log.i(TAG, "[VALRENIA SDK] analytics getSystemInfoSnapshot begin");
        ValreniaSQLiteStore readyStore = requireStore(activity);
        Log.i(TAG, "[VALRENIA SDK] analytics getSystemInfoSnapshot store ready");
        // The snapshot reads its device id from this same store, the one getOrCreateDeviceId uses.
        String json = AndroidSystemInfoReader.read(activity, readyStore).toJson();
        Log.i(TAG, "[VALRENIA SDK] analytics getSystemInfoSnapshot success");
        return json;
    }

    public static boolean supportsNativeSqlite() {
        return true;
    }

    public static boolean supportsNativeSystemInfo() {
        return true;
    }

    /**
     * Synchronized so concurrent first calls create a single store. Only the first caller's
     * application context is kept, so the store never holds an activity, and contexts passed later
     * are ignored.
     */
    private static synchronized ValreniaSQLiteStore requireStore(Context context) {
        if (store == null) {
            Log.i(TAG, "[VALRENIA SDK] analytics creating sqlite store");
            store = new ValreniaSQLiteStore(context.getApplicationContext());
        }
        return store;
    }
}
