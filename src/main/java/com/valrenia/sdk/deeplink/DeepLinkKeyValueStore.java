/*
 * Minimal string key-value storage through which DeepLinkStore reads, writes and clears the
 * payload.
 */
package com.valrenia.sdk.deeplink;

interface DeepLinkKeyValueStore {
    String getString(String key);

    void putString(String key, String value);

    void remove(String key);
}
