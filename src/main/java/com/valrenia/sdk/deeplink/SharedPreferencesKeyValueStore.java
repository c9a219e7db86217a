/*
 * Adapts SharedPreferences to DeepLinkKeyValueStore and returns null for a missing key. Each write
 * or removal uses its own editor and is committed with apply, which updates the in-memory values
 * at once and writes them to disk in the background.
 */
package com.valrenia.sdk.deeplink;

import android.content.SharedPreferences;

final class SharedPreferencesKeyValueStore implements DeepLinkKeyValueStore {

    private final SharedPreferences preferences;

    SharedPreferencesKeyValueStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    @Override
    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    @Override
    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
