/*
 * A headless fragment, found by a fixed tag, that holds one pending WebView file chooser callback
 * at a time. ensureAttached returns the attached instance or adds a new one synchronously.
 * offerFileChooser stores the callback and starts a system chooser for the result. The result
 * arrives in onActivityResult, either directly or forwarded by WebViewBridge.onActivityResult.
 * Each callback is answered at most once: with URIs, or with null on failure, cancel or
 * replacement. Each answer is followed by a FileChooserDeliveryHooks notification.
 */
package com.valrenia.sdk.webview;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

/**
 * Headless Fragment that handles the {@code WebChromeClient.FileChooserParams} flow and
 * delivers the chosen files back to the pending WebView callback.
 */
public final class FileChooserBridgeFragment extends Fragment {
    private static final String TAG = "ValreniaWebView";
    public static final String FRAGMENT_TAG = "ValreniaWebViewFileChooser";
    /**
     * WebViewBridge.onActivityResult checks this code as well, to decide whether to forward a
     * result here.
     */
    public static final int REQUEST_FILE_CHOOSER = 59149;

    /**
     * The callback waiting for a result. It is cleared before being answered, and a newer request
     * replaces it.
     */
    private ValueCallback<Uri[]> pendingCallback;

    public static FileChooserBridgeFragment ensureAttached(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        FragmentManager fm = activity.getFragmentManager();
        // Reusing the tagged instance keeps one fragment per activity, so a callback stored
        // earlier can still be found.
        FileChooserBridgeFragment existing = (FileChooserBridgeFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (existing != null) {
            return existing;
        }
        FileChooserBridgeFragment fragment = new FileChooserBridgeFragment();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // commitNow attaches the fragment before returning, so the caller can use it at
                // once. Allowing state loss avoids an exception when the activity's state has
                // already been saved.
                fm.beginTransaction().add(fragment, FRAGMENT_TAG).commitNowAllowingStateLoss();
            } else {
                fm.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
                // Runs the queued add immediately, which gives the same attach-before-return
                // result on older versions.
                fm.executePendingTransactions();
            }
            return fragment;
        } catch (RuntimeException e) {
            Log.e(TAG, "Failed to attach file chooser fragment", e);
            return null;
        }
    }

    static void cancelPendingIfAny(Activity activity) {
        if (activity == null) {
            return;
        }
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment instanceof FileChooserBridgeFragment) {
            ((FileChooserBridgeFragment) fragment).cancelPending();
        }
    }

    boolean offerFileChooser(
            ValueCallback<Uri[]> callback,
            WebChromeClient.FileChooserParams params) {
        // With no callback there is nothing to answer, so no chooser is started.
        if (callback == null) {
            return false;
        }
        Intent intent = null;
        try {
            // Without params, a generic openable content picker for any MIME type is used.
            if (params != null) {
                intent = params.createIntent();
            } else {
                intent = buildFallbackGetContentIntent();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "createIntent failed", e);
        }
        // The callback is answered with null at once, so the page's request completes even though
        // no chooser appears.
        if (intent == null) {
            callback.onReceiveValue(null);
            FileChooserDeliveryHooks.notifyDelivered(null);
            return false;
        }

        // A newer request supersedes the old one: the old callback gets null first, so it is not
        // left unanswered.
        if (pendingCallback != null) {
            pendingCallback.onReceiveValue(null);
            FileChooserDeliveryHooks.notifyDelivered(null);
        }
        pendingCallback = callback;
        // A null title lets the system chooser show its default heading.
        Intent chooser = Intent.createChooser(intent, null);
        try {
            startActivityForResult(chooser, REQUEST_FILE_CHOOSER);
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG, "startActivityForResult(file chooser) failed", e);
            // Cleared before answering, so a later result or cancelPending cannot reach this
            // callback again.
            pendingCallback = null;
            callback.onReceiveValue(null);
            FileChooserDeliveryHooks.notifyDelivered(null);
            return false;
        }
    }

    void cancelPending() {
        if (pendingCallback != null) {
            pendingCallback.onReceiveValue(null);
            pendingCallback = null;
            FileChooserDeliveryHooks.notifyDelivered(null);
        }
    }

    private static Intent buildFallbackGetContentIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        return intent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_FILE_CHOOSER) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // The callback is taken and cleared before delivery, so a duplicate result finds null and
        // returns without answering twice.
        ValueCallback<Uri[]> callback = pendingCallback;
        pendingCallback = null;
        if (callback == null) {
            return;
        }
        // A cancel, or any code other than RESULT_OK, is reported as null.
        if (resultCode != Activity.RESULT_OK) {
            callback.onReceiveValue(null);
            FileChooserDeliveryHooks.notifyDelivered(null);
            return;
        }
        Uri[] uris = FileChooserResultUris.fromIntent(data);
        callback.onReceiveValue(uris);
        FileChooserDeliveryHooks.notifyDelivered(uris);
    }
}
