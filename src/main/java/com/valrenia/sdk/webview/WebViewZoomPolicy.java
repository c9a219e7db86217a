/*
 * Converts a requested zoom factor into the percent that WebViewHost passes to setInitialScale.
 */
package com.valrenia.sdk.webview;

final class WebViewZoomPolicy {
    private WebViewZoomPolicy() {}

    /**
     * Zoom is not applied on Android; always returns 0 so callers skip setInitialScale.
     */
    static int toInitialScalePercent(float zoom) {
        return 0;
    }
}
