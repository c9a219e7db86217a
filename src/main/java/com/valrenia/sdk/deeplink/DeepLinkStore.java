/*
 * Keeps at most one pending deep link string under a fixed key in a private SharedPreferences
 * file, and each save overwrites the previous one. consume reads the value and then removes it,
 * while peek only reads. Both return the empty string when nothing is stored or the context is
 * null. The Context overloads wrap a fresh preferences adapter and call the overloads that take
 * the key-value interface, so the logic can run on any such store.
 */
package com.valrenia.sdk.deeplink;

import android.content.Context;

public final class DeepLinkStore {
    private static final String PREFS = "valrenia.sdk.deeplink";
    private static final String KEY = "pending";

    private DeepLinkStore() {
    }

    static void save(Context context, String payload) {
        if (context == null) {
            return;
        }
        save(openStore(context), payload);
    }

    static void save(DeepLinkKeyValueStore store, String payload) {
        store.putString(KEY, DeepLinkPayload.normalize(payload));
    }

    public static String consume(Context context) {
        if (context == null) {
            return "";
        }
        return consume(openStore(context));
    }

    public static String peek(Context context) {
        if (context == null) {
            return "";
        }
        return peek(openStore(context));
    }

    /**
     * Because of the removal, a second consume returns the empty string until the next save.
     */
    static String consume(DeepLinkKeyValueStore store) {
        String value = store.getString(KEY);
        store.remove(KEY);
        return DeepLinkPayload.normalize(value);
    }

    static String peek(DeepLinkKeyValueStore store) {
        return DeepLinkPayload.normalize(store.getString(KEY));
    }

    /**
     * A new adapter is built on each call, and no state is held between calls.
     */
    private static DeepLinkKeyValueStore openStore(Context context) {
        return new SharedPreferencesKeyValueStore(
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE));
    }
}
