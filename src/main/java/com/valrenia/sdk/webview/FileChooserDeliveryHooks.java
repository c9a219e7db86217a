package com.valrenia.sdk.webview;

import android.net.Uri;

/**
 * Optional observer notified whenever a file chooser result is delivered to the WebView.
 */
final class FileChooserDeliveryHooks {
    interface Listener {
        void onDelivered(Uri[] uris);
    }

    /**
     * volatile, so a listener set on one thread is visible to deliveries on another.
     */
    private static volatile Listener listener;

    private FileChooserDeliveryHooks() {
    }

    static void setListener(Listener value) {
        listener = value;
    }

    static void clearListener() {
        listener = null;
    }

    static void notifyDelivered(Uri[] uris) {
        // Read once into a local, so a concurrent clear cannot null it between the check and the
        // call.
        Listener current = listener;
        if (current != null) {
            current.onDelivered(uris);
        }
    }
}
