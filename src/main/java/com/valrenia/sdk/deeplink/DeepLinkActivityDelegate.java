/*
 * Keeps the deep link steps free of Activity so they work with two plain callbacks. Every non-null
 * payload is saved, and only onCreate then triggers the launcher, after the save has been done.
 */
package com.valrenia.sdk.deeplink;

final class DeepLinkActivityDelegate {

    private final PendingDeepLinkStore store;
    private final DeepLinkLauncher launcher;

    DeepLinkActivityDelegate(PendingDeepLinkStore store, DeepLinkLauncher launcher) {
        this.store = store;
        this.launcher = launcher;
    }

    void onCreate(String payload) {
        saveIfPresent(payload);
        launcher.launch();
    }

    void onNewIntent(String payload) {
        saveIfPresent(payload);
    }

    private void saveIfPresent(String payload) {
        if (payload != null) {
            store.save(payload);
        }
    }
}
