/*
 * Static entry points, each forwarding to one process-wide WebViewHost built with the system
 * clock. onActivityResult lets the host activity pass file chooser results on to the tagged
 * FileChooserBridgeFragment.
 */
package com.valrenia.sdk.webview;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

public final class WebViewBridge {
    /**
     * Created when the class is loaded and shared by every caller for the life of the process.
     */
    private static final WebViewHost HOST = new WebViewHost(new SystemAppClock());

    private WebViewBridge() {
    }

    public static boolean init(Activity activity, String unityObject, String callbackMethod) {
        return HOST.init(activity, unityObject, callbackMethod);
    }

    public static boolean isInitialized() {
        return HOST.isInitialized();
    }

    public static void openUrl(String url) {
        HOST.openUrl(url);
    }

    public static void close() {
        HOST.close();
    }

    public static void dispose() {
        HOST.dispose();
    }

    public static void setRect(int x, int y, int w, int h) {
        HOST.setRect(x, y, w, h);
    }

    public static void setEmbeddedWidthRatio(float widthRatio) {
        HOST.setEmbeddedWidthRatio(widthRatio);
    }

    public static void setZoom(float zoomFactor) {
        HOST.setZoom(zoomFactor);
    }

    public static void executeJs(String js) {
        HOST.executeJs(js);
    }

    public static void setDebugLogEnabled(boolean enabled) {
        HOST.setDebugLogEnabled(enabled);
    }

    /**
     * Forwards a file chooser activity result to the attached {@link FileChooserBridgeFragment}.
     * Returns true if the result was handled.
     */
    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (activity == null) {
            return false;
        }
        // Results with other request codes return false and are left to the caller.
        if (requestCode != FileChooserBridgeFragment.REQUEST_FILE_CHOOSER) {
            return false;
        }
        Fragment fragment = activity.getFragmentManager()
                .findFragmentByTag(FileChooserBridgeFragment.FRAGMENT_TAG);
        // The fragment clears its callback before answering, so a result that also reaches the
        // fragment directly is still delivered only once.
        if (fragment instanceof FileChooserBridgeFragment) {
            ((FileChooserBridgeFragment) fragment).onActivityResult(requestCode, resultCode, data);
            return true;
        }
        // Also false when no fragment is attached; the result then goes nowhere.
        return false;
    }
}
