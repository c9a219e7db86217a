/*
 * Millisecond time source; WebViewBridge builds its host with SystemAppClock as this source.
 */
package com.valrenia.sdk.webview;

interface AppClock {
    long nowMs();
}
