/*
 * Mutable diagnostic fields serialized by WebViewEventCodec.diagnostics. The zero timestamps are
 * values that PageLoadInitGate treats as unset.
 */
package com.valrenia.sdk.webview;

final class WebViewDiagnostics {
    String category = "non-external";
    String url = "";
    String bridgeInstallMode = "page-finished";
    int webViewErrorCode = 0;
    int httpStatus = 0;
    boolean bridgeFeatureSupported = false;
    boolean commandBuffered = false;
    long pageLoadedTs = 0L;
    long initTs = 0L;
    long nativeReadyTs = 0L;
    long elapsedMsFromPageLoaded = -1L;
}
